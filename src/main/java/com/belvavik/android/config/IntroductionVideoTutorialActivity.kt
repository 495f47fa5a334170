/*
 * Plays an onboarding video from a raw resource as soon as the screen opens and then moves on to
 * AuthActivity. The Hindi file is picked when the stored language is "hi", and the English file
 * otherwise. This activity registers itself as the player's listener, and the ended state starts
 * AuthActivity and finishes the screen. Skip starts AuthActivity without finishing. The close
 * button goes back. Pause and resume toggle playback, and onDestroy releases the player.
 */
package com.belvavik.android.config

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.android.exoplayer2.util.Util
import com.belvavik.android.R
import com.belvavik.android.auth.AuthActivity
import com.belvavik.android.common.BaseActivity
import com.belvavik.android.utils.applyLanguage

import kotterknife.bindView

open class IntroductionVideoTutorialActivity : BaseActivity(), Player.EventListener {
    var player: ExoPlayer?=null
    var videoPlayerView: PlayerView? = null
    /**
     * kotterknife binds lazily, so the view is looked up on first access in initVideoPlayer, after
     * setContentView has run.
     */
    private val ib_exoClose: ImageButton by bindView(R.id.exo_close)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logEvent("Onboarding_Video_play")
        setContentView(R.layout.activity_intorduction_video_tutorial)

        applyLanguage((lattuPreferenceManager.selectedLanguage)!!,baseContext)

        initVideoPlayer()
    }

    private fun initVideoPlayer() {
        videoPlayerView = findViewById(R.id.video_player_view)
        // The player is created once per activity instance and released only in onDestroy; onPause
        // and onResume reuse it.
        player = SimpleExoPlayer.Builder(this@IntroductionVideoTutorialActivity).build()
        videoPlayerView!!.player=player
        val dataSourceFactory = DefaultDataSourceFactory(this@IntroductionVideoTutorialActivity, Util.getUserAgent(this@IntroductionVideoTutorialActivity, "BelvaVik"))

        applyLanguage((lattuPreferenceManager.selectedLanguage)!!,baseContext)
        val source: ProgressiveMediaSource

        // Only the exact code "hi" selects the Hindi video; every other value, null included,
        // falls back to the English one.
        if (lattuPreferenceManager.selectedLanguage == "hi") {

            source = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(RawResourceDataSource.buildRawResourceUri(R.raw.onboardingvideo_hindi))
        }
        else{
            source = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(RawResourceDataSource.buildRawResourceUri(R.raw.onboardingvideo_english))
        }

        // playWhenReady is set before prepare, so playback starts on its own once the source has
        // buffered.
        player!!.playWhenReady = true
        player!!.prepare(source)
        // Registering this activity is what lets onPlayerStateChanged react to the end of the
        // video.
        player!!.addListener(this)

        videoPlayerView?.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL)
        val tv_Skip:TextView=findViewById(R.id.skip)
        tv_Skip.text=resources.getString(R.string.skip)
        ib_exoClose.setOnClickListener{
            onBackPressed()
        }
        // Skip does not finish this activity, so Back from AuthActivity returns here, and onResume
        // restarts playback.
        tv_Skip.setOnClickListener {
            startAuthActivity()
        }

    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Reaching the end starts AuthActivity and finishes this screen, so, unlike skip, the
        // video is not kept on the back stack.
        if (playbackState == com.google.android.exoplayer2.Player.STATE_ENDED) {
            startActivity(Intent(this@IntroductionVideoTutorialActivity, AuthActivity::class.java))

            finish()

        }
    }


    private fun startAuthActivity() {
        startActivity(
            Intent(this@IntroductionVideoTutorialActivity, AuthActivity::class.java)

        )
    }
    override fun onDestroy() {
        super.onDestroy()
        if (player !=null){
            player!!.release()
        }

    }

    /**
     * Pausing only clears playWhenReady, so the player keeps its position, and onResume continues
     * from the same point.
     */
    override fun onPause() {
        super.onPause()
        if (player !=null){
            player!!.playWhenReady = false
        }
    }

    override fun onResume() {
        super.onResume()
        if (player !=null){
            player!!.playWhenReady = true
        }
    }
}
