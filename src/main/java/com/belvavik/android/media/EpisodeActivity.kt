/*
 * Shows a horizontal strip of episodes for the show passed in the intent, loads them through the
 * API repository, and feeds them to an ExoPlayerRecyclerView backed by a MediaRecyclerAdapter.
 * onCreate reads the show, colours the header, starts music and a TextToSpeech engine, then
 * fetchEpisodes fills the shared episodes list and initGridData sets up the adapter, a delayed
 * auto-play and item clicks. A tap either opens VideoActivity for a result or, for an inactive
 * account on a position that is not a free index, shows a subscription dialog. Lifecycle methods
 * cancel pending auto-play, pause music and release the player, and playMusic is called on
 * touches, back presses and clicks.
 */
package com.belvavik.android.media

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belvavik.android.R
import com.belvavik.android.common.BaseActivity
import com.belvavik.android.common.Episode
import com.belvavik.android.common.EpisodeData
import com.belvavik.android.common.HomeData
import com.belvavik.android.common.ResourceData
import com.belvavik.android.config.App
import com.belvavik.android.network.HttpResponseHandler
import com.belvavik.android.subscription.SubscriptionActivity
import com.belvavik.android.utils.CommonUtils
import com.belvavik.android.utils.isFreeVideoIndex

import io.reactivex.disposables.Disposable

import java.util.Locale

import kotterknife.bindView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EpisodeActivity : BaseActivity(), View.OnTouchListener{

    private var disposable: Disposable? = null
    /**
     * Filled only by a successful fetch, using addAll. The same list goes to the grid's media
     * objects and, as an extra, to VideoActivity.
     */
    private val episodes = ArrayList<ResourceData<Episode>>()
    private lateinit var currentShow: HomeData
    private val titleTextView: TextView by bindView(R.id.title)
    private val gridView: ExoPlayerRecyclerView by bindView(R.id.gridViewRV)
    private val backButton: ImageView by bindView(R.id.backButton)
    /**
     * Request code shared by launchVideo and onActivityResult, so the two must use the same value.
     */
    private val FREE_USER_AUTO_PLAY = 1000
    /**
     * Created in onCreate. playMusic dereferences it with !!, so it must not run before onCreate.
     */
    var tts: TextToSpeech? = null
    /**
     * Stays true until the auto-play runnable has run. onResume reposts that runnable only while
     * this is true.
     */
    private var firstTime = true
    private val autoPlayHandler = Handler()
    private var autoPlayRunnable: Runnable? = null
    private val toolBar: LinearLayout by bindView(R.id.toolbar)
    /**
     * Returns true, so every touch handled by this listener is consumed after the speech flush and
     * music restart.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        playMusic()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_episode)
        if(lattuPreferenceManager.musicStatus){
            CommonUtils.playMusic(applicationContext, R.raw.sound, true)
        }

        val bundle = intent.extras
        // The cast throws if the extra is missing or is not a HomeData, so every caller must
        // supply it under this key.
        currentShow = bundle?.getSerializable("com.belvavik.android_selected_episode") as HomeData
        // Color.parseColor throws IllegalArgumentException unless titleBgColor is a colour string
        // it accepts, such as "#RRGGBB".
        window.statusBarColor = Color.parseColor(currentShow.titleBgColor)
        titleTextView.text = currentShow.name
        toolBar.setBackgroundColor(Color.parseColor(currentShow.titleBgColor))
        backButton.setOnClickListener {
            onBackPressed()
        }
        // The language is set to the "hi" tag only when the init status is not ERROR. If init
        // fails, the engine keeps its default language.
        tts = TextToSpeech(this, TextToSpeech.OnInitListener {
            if (it != TextToSpeech.ERROR) {
                tts!!.setLanguage(Locale.forLanguageTag("hi"))
            }

        })
        val metaData = hashMapOf<String, Any>()
        metaData.put("show_name", currentShow.name)
        logEvents("Episode_Screen", metaData)
        fetchEpisodes()
    }

    private fun fetchEpisodes() {
        // selectedLanguage!! throws if no language is stored. The request runs asynchronously, and
        // its results arrive in the callbacks below.
        lattuApiRepository.fetchEpisodeForTitleId(currentShow.id, lattuPreferenceManager.selectedLanguage!!).enqueue(object:
            Callback<EpisodeData> {
            override fun onFailure(call: Call<EpisodeData>?, t: Throwable?) {
                HttpResponseHandler.handleClientNetworkException(t, this@EpisodeActivity)

            }
            override fun onResponse(call: Call<EpisodeData>?, response: Response<EpisodeData>) {
                if (response.isSuccessful) {
                    var episodeData = response.body()
                    // A successful response with a null body or null data leaves the list empty,
                    // and the grid is never set up.
                    if(episodeData != null && episodeData!!.data != null){
                        episodes.addAll(episodeData!!.data!!)
                        initGridData(episodes)
                    }

                } else {
                    HttpResponseHandler.handleHttpNetworkResponse(response, true, this@EpisodeActivity, null)
                }
            }
        })
    }

    private fun initGridData(episodes: ArrayList<ResourceData<Episode>>) {
        gridView.setMediaObjects(episodes)
        gridView.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
        // The adapter gets a separate read-only copy, while the grid and the click handler keep
        // using the mutable episodes list.
        val mediaList = episodes.toList()
        var mediaRecyclerAdapter  = MediaRecyclerAdapter(mediaList, currentShow.titleBgColor)
        gridView.setAdapter(mediaRecyclerAdapter)
        // The delayed auto-play is scheduled once; firstTime is cleared inside the runnable, so a
        // second call before the delay ends schedules another. onPause removes it and onResume
        // schedules it again while it has not run.
        if( firstTime) {
            autoPlayRunnable = Runnable {

                // If Wi-Fi is off or the remote flag is false, nothing plays, but firstTime is
                // still cleared, so auto-play is not retried on resume.
                if(App.isWifiOn()) {
                    val autoPlay = App.remoteConfig.autoPlayStart;
                    if (autoPlay) {
                        gridView.playVideo(false)
                    }
                }

                firstTime = false
            }
            // The delay comes from remote config in milliseconds. For example, a value of 3000
            // starts playback three seconds after the episodes load.
            autoPlayHandler.postDelayed(autoPlayRunnable!!, App.remoteConfig.autoPlayStartTime)

        }
        gridView.setHasFixedSize(true)
        // Keeps up to 20 off-screen item views without rebinding, on top of the recycled pool.
        gridView.setItemViewCacheSize(20)

        // Add OnItemClickListener so we can get notified on item clicked
        addOnItemClickListener(gridView, object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {
                // Stops the inline preview before either the dialog or the video screen takes
                // over.
                gridView.releasePlayer()
                if (!lattuPreferenceManager.isAccountActive && !position.isFreeVideoIndex) {
                    logEvent("Trial_Expired_Prompt")
                    showDialog(lattuPreferenceManager.trialText!!)
                    fileExists(App.remoteConfig.trialExpiredVoiceOver, this@EpisodeActivity as Activity)
                } else {
                    playMusic()
                    // ResourceData.get() unwraps the tapped Episode, which is sent along with the
                    // whole list.
                    launchVideo(episodes, episodes.get(position).get())
                }
            }
        })
    }

    private fun launchVideo(episodes: ArrayList<ResourceData<Episode>>, episode: Episode){
        val videoActivityIntent = Intent(this, VideoActivity::class.java)
        videoActivityIntent.putExtra("com.belvavik.android_show_name", currentShow.name)
        videoActivityIntent.putExtra("com.belvavik.android_show_id", currentShow.id)
        videoActivityIntent.putExtra("episodes", episodes)
        videoActivityIntent.putExtra("com.belvavik.android_selected_episode", episode)
        startActivityForResult(videoActivityIntent, FREE_USER_AUTO_PLAY)
    }

    private fun showDialog(text: String) {
        // The count read from remote config decides the layout, and that count plus one is written
        // under the user's registered number.
        val count = App.remoteConfig.trialExpiredPromptCount
        App.playstoreReviewNode.child(lattuPreferenceManager.registeredMobileNumber.toString()).child("trialExpiredPromptCount").setValue(count + 1)

        var layout = R.layout.custom_subscribe_dialog_old
        // A count of 15 or more selects the newer layout. At 14 or below the old one is used, and
        // the skip button does not emit on navToWhatsapp.
        if(count > 14) {
            layout = R.layout.custom_subscribe_dialog
        }
        val dialog = Dialog(this)
        dialog.requestWindowFeature(1)
        dialog.setContentView(layout)
        val webUrl = dialog.findViewById<TextView>(R.id.skip_now)
        // The skip button stops recording, logs the event and dismisses the dialog. Only the newer
        // layout's path also emits Unit on navToWhatsapp.
        webUrl.setOnClickListener {
            stopUrlRecording(this)
            logEvent("WhatsApp_trial")
            if (count > 14) {
                navToWhatsapp.onNext(Unit)
            }
            dialog.dismiss()
        }
        val subscribe = dialog.findViewById<Button>(R.id.subscribe)
        // Subscribing restarts music, opens SubscriptionActivity and then closes the dialog.
        subscribe.setOnClickListener {
            playMusic()
            launchParentMenu()
            dialog.dismiss()
        }

        dialog.show()

    }

    internal fun launchParentMenu() {
        val intent = Intent(this, SubscriptionActivity::class.java)
        startActivity(intent)
    }

    override fun onPause() {
        super.onPause()
        // Passing null clears every pending callback on this handler, including a not-yet-run
        // auto-play, so playback cannot start while paused.
        autoPlayHandler.removeCallbacksAndMessages(null)
        stopUrlRecording(this)
        // From API 24 the activity can stay visible while paused in multi-window mode. So on those
        // versions the player is released in onStop instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            gridView?.let {
                gridView.releasePlayer()
            }
        }

        CommonUtils.pauseMusic()
    }

    override fun onResume() {
        super.onResume()
        if (firstTime) {
            // autoPlayRunnable is null until the episodes have loaded, so a resume before that
            // schedules nothing.
            autoPlayRunnable?.let { autoPlayHandler.postDelayed(it, App.remoteConfig.autoPlayStartTime) }
        }
        if(lattuPreferenceManager.musicStatus) {
            CommonUtils.playMusic(applicationContext, R.raw.sound, true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopUrlRecording(this)
        if (disposable != null && disposable?.isDisposed == false) {
            disposable?.dispose()
        }
        // Frees the speech engine. After this, playMusic would still call speak on the shut-down
        // instance.
        if (tts != null) {
            tts!!.shutdown()
        }

    }

    override fun onStop() {
        super.onStop()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gridView?.let {
                gridView.releasePlayer()
            }
        }
    }

    internal fun playMusic() {
        var params = hashMapOf<String, String>()
        // Speaking an empty string with QUEUE_FLUSH cuts off any speech in progress.
        tts!!.speak("", TextToSpeech.QUEUE_FLUSH, params)
        if(lattuPreferenceManager.musicStatus) {
            CommonUtils.playMusic(getApplicationContext(), R.raw.sound, true)
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super.onBackPressed runs first and finishes the activity, and music and speech handling
        // follow. The toolbar back button comes through here too.
        playMusic()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The dialog appears only when VideoActivity returns result code 5000 for the
        // FREE_USER_AUTO_PLAY request. Any other result is ignored.
        if (requestCode == FREE_USER_AUTO_PLAY && resultCode == 5000) {
            showDialog(lattuPreferenceManager.trialText!!)
        }
    }
    /**
     * Callback used by addOnItemClickListener. It receives the adapter position and the tapped
     * item view.
     */
    interface OnItemClickListener {
        fun onItemClicked(position: Int, view: View)
    }


    /**
     * A click listener is set each time a child is attached and cleared on detach, so recycled
     * views never carry a listener while off screen.
     */
    private fun addOnItemClickListener(recyclerView: RecyclerView, onClickListener: OnItemClickListener) {
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                view.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        // adapterPosition is read at click time and is
                        // RecyclerView.NO_POSITION (-1) while the layout is changing; such a tap
                        // is ignored.
                        val holder = recyclerView.getChildViewHolder(view)
                        if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                            onClickListener.onItemClicked(holder.adapterPosition, view)
                        }
                    }
                })
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                view.setOnClickListener(null)
            }
        })
    }
}
