/*
 * Ties the episode player to the exercise flow through Rx subjects. The player side pushes status,
 * speech and video-end events into them, and subscribePublishers routes each one to a handler; it
 * is wired up in onCreate before any fragment exists. The fetched exercises reach the player and
 * the end screens through lattuPreferenceManager rather than through arguments. End exercises are
 * shown by index: each fragment's own subjects are subscribed in subscribeToFragment, and each
 * completion posts its status and moves the index on until the list is used up. TextToSpeech and
 * the SpeechRecognizer live here so all exercises share them, and onDestroy frees both.
 */
package com.belvavik.android.media

import android.os.Bundle
import android.os.Handler
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View


import com.google.gson.Gson
import com.belvavik.android.R
import com.belvavik.android.common.Activities
import com.belvavik.android.common.ActivityStatus
import com.belvavik.android.common.BaseActivity
import com.belvavik.android.common.Episode
import com.belvavik.android.common.FinalActivities
import com.belvavik.android.common.PendingActivities
import com.belvavik.android.common.ResourceData
import com.belvavik.android.common.UpdateStatus
import com.belvavik.android.course.english.EndInteractionFactory
import com.belvavik.android.course.english.EndInteractionParent
import com.belvavik.android.course.english.recogniseSpeechFor
import com.belvavik.android.utils.Constants
import com.belvavik.android.utils.isFreeVideoIndex

import io.reactivex.subjects.PublishSubject

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Plays one episode: fetches the episode's exercises, hosts VideoPlayerFragment (which pauses for
 * the in-video exercises), then shows the end-of-video exercises one after another and returns to
 * the episode list. Every exercise status is posted to the server as it arrives.
 */
class VideoActivity : BaseActivity(), VideoNavigateProvider, EndInteractionEventListener {

    /**
     * The three private subjects are handed out through the provider functions below; whoever
     * holds this activity as a VideoNavigateProvider pushes into them, and subscribePublishers
     * decides what each event does.
     */
    private val pendingActivitiesPublisher: PublishSubject<ActivityStatus> = PublishSubject.create()
    private val sentencePublisher: PublishSubject<String> = PublishSubject.create()
    private val urlRecordingPublisher: PublishSubject<String> = PublishSubject.create()
    override val endInteractionCompletePublisher: PublishSubject<ActivityStatus> = PublishSubject.create()
    override val wrongAttemptPublishSubject: PublishSubject<Unit> = PublishSubject.create()
    override val videoEndedPublisher: PublishSubject<Unit> = PublishSubject.create()
    override val questionAnswerPublisher: PublishSubject<Map<Int, Int>> = PublishSubject.create()

    override fun updatePendingActivitiesPublisher(): PublishSubject<ActivityStatus> = pendingActivitiesPublisher
    override fun speakSentencePublisher(): PublishSubject<String> = sentencePublisher
    override fun speakUrlRecordingPublisher(): PublishSubject<String> = urlRecordingPublisher

    private var showName: String? = ""
    private var showId: Int = 0
    private var episodes: ArrayList<ResourceData<Episode>>? = null
    private lateinit var currentEpisode: Episode
    /**
     * Each entry is one end exercise kept as JSON text; it is filled only when
     * renderEndInteractionFragment runs.
     */
    private var endActivities: List<String> = ArrayList()
    /**
     * Index of the next end exercise to show, not of the one on screen; showEndInteractionFragment
     * moves it on before building the fragment.
     */
    private var currentEndActivityIndex = 0
    // Set once the end exercises have started, so closing the player after the video ended does
    // not start them a second time.
    private var endInteractionStarted = false
    var endInteractionFragment: EndInteractionParent? = null
    var tts: TextToSpeech? = null
    var speechRecognizer: SpeechRecognizer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        val bundle = intent.extras
        showName = bundle?.getString(Constants.SHOW_NAME)
        // getInt already yields 0 for a missing key; the elvis covers an intent with no extras at
        // all.
        showId = bundle?.getInt(Constants.SHOW_ID) ?: 0
        @Suppress("UNCHECKED_CAST")
        episodes = bundle?.getSerializable(Constants.MAP_KEY_SHOW_EPISODES) as? ArrayList<ResourceData<Episode>>
        // The selected episode is required: without it the cast throws and the activity cannot
        // start.
        currentEpisode = bundle?.getSerializable(Constants.SELECTED_EPISODE) as Episode
        // The engine starts asynchronously; the Hindi language tag is applied only once it reports
        // success, and speakSentence relies on tts having been created here.
        tts = TextToSpeech(this) { status ->
            if (status != TextToSpeech.ERROR) {
                tts!!.language = Locale.forLanguageTag("hi")
            }
        }
        // A PublishSubject drops events sent before it has a subscriber, so the handlers are
        // attached before any fragment or request can emit.
        subscribePublishers()

        // A trial user never plays a locked episode: the list gets 5000 back and shows the trial
        // prompt instead.
        val episodeIndex = episodes?.indexOfFirst { it.get().id == currentEpisode.id } ?: -1
        if (!lattuPreferenceManager.isAccountActive && !episodeIndex.isFreeVideoIndex) {
            setResult(5000)
            finish()
            return
        }
        fetchActivities()
    }

    private fun subscribePublishers() {
        pendingActivitiesPublisher.subscribe { activityStatus ->
            updateActivityStatus(activityStatus)
        }
        sentencePublisher.subscribe { sentence ->
            speakSentence(sentence)
        }
        urlRecordingPublisher.subscribe { url ->
            speakUrlRecording(url, this)
        }
        videoEndedPublisher.subscribe {
            renderEndInteractionFragment()
        }
        endInteractionCompletePublisher.subscribe { activityStatus ->
            Handler().postDelayed({ endInteractionCompleted(activityStatus) }, 1500)
        }
    }

    /**
     * The exercises are stored before the player is shown, because VideoPlayerFragment reads them
     * from preferences when it schedules the in-video ones. Without them the episode still plays.
     */
    private fun fetchActivities() {
        // Clearing the stored list first means a failed or empty fetch never lets this episode
        // read the previous episode's exercises.
        lattuPreferenceManager.setActivitiesList("{}")
        progressBar.visibility = View.VISIBLE
        lattuApiRepository.fetchActivity(lattuPreferenceManager.currentChildId.toString(), currentEpisode.id, showId)
                .enqueue(object : Callback<String> {
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        progressBar.visibility = View.GONE
                        // A network failure still plays the episode, just without exercises.
                        showVideoFragment()
                    }

                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        progressBar.visibility = View.GONE
                        val body = response.body()
                        // An error status or an empty body keeps the "{}" stored above.
                        if (response.isSuccessful && body != null) {
                            storeActivities(body)
                        }
                        showVideoFragment()
                    }
                })
    }

    /**
     * Stores data.midActivities (in-video) and data.endActivities (end-of-video) as
     * FinalActivities, each entry kept as its JSON text.
     */
    private fun storeActivities(activitiesData: String) {
        val responseObject = JSONObject(activitiesData)
        // A reply without "data" leaves the "{}" stored before the request.
        if (!responseObject.has("data")) return
        val data = responseObject.getJSONObject("data")
        val finalActivities = FinalActivities()
        finalActivities.midActivities = jsonTexts(data.getJSONArray("midActivities"))
        finalActivities.endActivities = jsonTexts(data.getJSONArray("endActivities"))
        lattuPreferenceManager.setActivitiesList(Gson().toJson(finalActivities))
    }

    /**
     * Turns each array element back into its own JSON string; for example, an array of two objects
     * gives a list of two strings in the same order.
     */
    private fun jsonTexts(activities: JSONArray): List<String> =
            (0 until activities.length()).map { activities.getJSONObject(it).toString() }

    /**
     * Prefers the display name, then the plain name, then an empty string.
     */
    private fun episodeName(): String = currentEpisode.displayName ?: currentEpisode.name ?: ""

    private fun showVideoFragment() {
        // The reply can arrive after the activity is gone, when a fragment transaction could no
        // longer be committed.
        if (isDestroyed) return
        val videoPlayerFragment = VideoPlayerFragment()
        val arguments = Bundle()
        arguments.putSerializable(Constants.SELECTED_EPISODE, currentEpisode)
        arguments.putString(Constants.SHOW_NAME, showName)
        arguments.putString(Constants.EPISODE_NAME, episodeName())
        arguments.putInt(Constants.COURSE_ID, lattuPreferenceManager.courseId)
        arguments.putBoolean(Constants.IS_PLAYER_PLAYING, true)
        videoPlayerFragment.arguments = arguments
        try {
            // A commit after the activity's state is saved throws; the catch drops this
            // transaction instead of crashing.
            fragmentManager.beginTransaction().replace(R.id.frame, videoPlayerFragment).commit()
        } catch (e: RuntimeException) {
        }
    }

    override fun renderEndInteractionFragment() {
        if (endInteractionStarted) return
        endInteractionStarted = true
        // The list is read back from preferences here, so it holds whatever fetchActivities
        // stored, or the "{}" it reset to.
        endActivities = Gson().fromJson(lattuPreferenceManager.activitiesList ?: "{}",
                FinalActivities::class.java).endActivities
        // Starts again from the first end exercise.
        currentEndActivityIndex = 0
        showEndInteractionFragment()
    }

    /**
     * Shows the next end exercise; after the last one the screen closes and the episode list is
     * back.
     */
    private fun showEndInteractionFragment() {
        if (isDestroyed) return
        // Worked case with two end exercises: index 0 shows the first and becomes 1, the next
        // completion shows the second and makes it 2, and the one after that finds 2 >= 2 and
        // finishes; an empty list finishes at once.
        if (currentEndActivityIndex >= endActivities.size) {
            finish()
            return
        }
        val activityJson = JSONObject(endActivities[currentEndActivityIndex])
        // The index moves on before the factory runs, so when an exercise is skipped below, the
        // recursive call shows the next one instead of trying the same one forever.
        currentEndActivityIndex++
        val fragment = try {
            EndInteractionFactory().getActivity(activityJson, this)
        } catch (e: RuntimeException) {
            // An exercise type the factory does not know is passed over.
            showEndInteractionFragment()
            return
        }
        endInteractionFragment = fragment
        // The end exercises read the episode as its id, not as the Episode the player reads.
        val arguments = Bundle()
        arguments.putInt(Constants.SELECTED_EPISODE, currentEpisode.id)
        arguments.putInt(Constants.COURSE_ID, lattuPreferenceManager.courseId)
        arguments.putString(Constants.EPISODE_NAME, episodeName())
        arguments.putString(Constants.SHOW_NAME, showName)
        fragment.arguments = arguments
        // The subjects are subscribed before the commit, so nothing the fragment emits once it is
        // shown is lost.
        subscribeToFragment(fragment)
        try {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.animator.enter_from_right,
                            R.animator.exit_to_left, R.animator.enter_from_left,
                            R.animator.exit_to_right)
                    .replace(R.id.frame, fragment).commit()
        } catch (e: RuntimeException) {
        }
    }

    private fun subscribeToFragment(fragment: EndInteractionParent) {
        // A right answer stays on screen a little before the next exercise; a skip moves on at
        // once.
        fragment.getEndInteractioncompletePublisher().subscribe { activityStatus ->
            Handler().postDelayed({ endInteractionCompleted(activityStatus) }, 1500)
        }
        fragment.skipQuestionPublisher.subscribe { activityStatus ->
            endInteractionCompleted(activityStatus)
        }
        fragment.getspeakSentenceRecordingPublisher().subscribe { sentence ->
            speakSentence(sentence)
        }
        fragment.getspeakUrlRecordingPublisher().subscribe { url ->
            speakUrlRecording(url, this)
        }
        // One signal silences every audio source this activity owns: queued speech, a playing
        // recording, and a listening recogniser.
        fragment.getStopListeningToAudioPublisher().subscribe {
            tts?.stop()
            stopUrlRecording(this)
            speechRecognizer?.stopListening()
        }
        fragment.getInitialiseSpeechRecordingPublisher().subscribe {
            startSpeechRecognition(fragment)
        }
        fragment.analyticsEventPublisher.subscribe { event ->
            logEvents(event.first, event.second)
        }
    }

    private fun endInteractionCompleted(activityStatus: ActivityStatus) {
        updateActivityStatus(activityStatus)
        showEndInteractionFragment()
    }

    /**
     * The previous recogniser is destroyed before a new one is made, so only one is ever
     * listening.
     */
    private fun startSpeechRecognition(fragment: EndInteractionParent) {
        speechRecognizer?.destroy()
        speechRecognizer = recogniseSpeechFor(fragment)
    }

    /**
     * Posts one exercise status (CORRECT / INCORRECT / SKIPPED actions) for the current child.
     */
    private fun updateActivityStatus(activityStatus: ActivityStatus) {
        val childId = lattuPreferenceManager.currentChildId
        // Each status is sent on its own, wrapped as a one-element list for the current child.
        val pendingActivities = PendingActivities(Activities(childId, listOf(activityStatus)))
        lattuApiRepository.updateActivity(childId.toString(), pendingActivities).enqueue(object : Callback<UpdateStatus> {
            override fun onFailure(call: Call<UpdateStatus>, t: Throwable) {
                // Failures after the activity is gone are not shown; no request is retried.
                if (!isDestroyed) showErrorMsg(t)
            }

            override fun onResponse(call: Call<UpdateStatus>, response: Response<UpdateStatus>) {
                // A successful reply needs no further action, and an HTTP error is not reported
                // either.
                if (!response.isSuccessful) return
            }
        })
    }

    fun speakSentence(sentence: String) {
        val map: HashMap<String, String> = HashMap()
        // Full volume, slightly slower speech, and QUEUE_ADD, so a new sentence waits for the
        // current one instead of cutting it off.
        map[TextToSpeech.Engine.KEY_PARAM_VOLUME] = "1.0"
        tts!!.setSpeechRate(.9F)
        tts!!.speak(sentence, TextToSpeech.QUEUE_ADD, map)
    }

    override fun onDestroy() {
        // The recogniser and the speech engine are freed before the activity itself is torn down.
        speechRecognizer?.destroy()
        tts?.shutdown()
        super.onDestroy()
    }
}
