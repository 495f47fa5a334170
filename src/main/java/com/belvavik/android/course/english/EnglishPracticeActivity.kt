/*
 * Runs a child's English practice session once the account check passes. Exercises come either
 * from the topic API or from the help JSON in the intent, are stored as JSON strings in
 * preferences, and are shown one at a time as EndInteractionFactory fragments. Each fragment
 * reports back through publishers: a correct answer raises the score, and a finished or skipped
 * exercise posts its status and moves on. After the last exercise a score screen plays a random
 * sound and animation. For topic practice a fresh fetch then decides whether to offer more
 * practice or close. currentActivityIndex, totalCorrectCount and the stored list are the shared
 * state, and each is reset when a round starts.
 */
package com.belvavik.android.course.english

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView
import com.google.gson.Gson
import com.belvavik.android.R
import com.belvavik.android.common.ActivityStatus
import com.belvavik.android.common.BaseActivity
import com.belvavik.android.common.LearnByPracticeActivities
import com.belvavik.android.common.LearnbyPracticeActivitiesNew
import com.belvavik.android.common.LearnbyPracticeActivityStatus
import com.belvavik.android.common.PendingLearnbyPracticeActivities
import com.belvavik.android.common.UpdateStatus
import com.belvavik.android.config.App
import com.belvavik.android.subscription.SubscriptionActivity
import com.belvavik.android.utils.Constants

import java.util.Locale

import kotterknife.bindView

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Learn by practice for English: runs a topic's exercises (practice) or the help exercises handed
 * over by the child report (help) one after another, posts each result and ends on the score.
 */
class EnglishPracticeActivity : BaseActivity() {

    /**
     * Size of the stored list at the last showPracticeFragment call; it is the denominator of the
     * score.
     */
    private var totalQuestionCount: Int = 0
    /**
     * Read only when the session ends: false opens the end dialog, and true just closes the
     * screen.
     */
    private var practiceMorePressed = false
    private val gratificationScreen: ConstraintLayout by bindView(R.id.gratificationScreen)
    private val lottieAnimation: LottieAnimationView by bindView(R.id.lottieAnimation)
    private val tvCorrectQuestionCount: TextView by bindView(R.id.tv_current_question_count)
    private val answersCorrected: TextView by bindView(R.id.answersCorrected)
    private val skipPractice: ImageView by bindView(R.id.skipPractice)
    private val progressHorizontal: ProgressBar by bindView(R.id.progressHorizontal)
    private val continuePractice: Button by bindView(R.id.continuePractice)
    private var topicId: Int? = null
    private var topicName: String? = null
    private var practiceType: String? = null
    private var interactionData: String? = null
    /**
     * Position of the next exercise in the stored list; it is reset to 0 when a round starts and
     * when it ends.
     */
    private var currentActivityIndex = 0
    /**
     * The last exercise shown, removed from the frame when the score screen appears.
     */
    var endInteractionFragment: EndInteractionParent? = null
    var tts: TextToSpeech? = null
    var speechRecognizer: SpeechRecognizer? = null
    var totalCorrectCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_english_practice)
        progressHorizontal.progress = 0
        progressHorizontal.max = 100
        // The engine is created at once; the Hindi language tag is set only when its init callback
        // reports a status other than ERROR.
        tts = TextToSpeech(this) { status ->
            if (status != TextToSpeech.ERROR) {
                tts!!.language = Locale.forLanguageTag("hi")
            }
        }
        // Home's topic list passes "practice" (its older entry passes only the topic id); the
        // child report passes "help" with the activities themselves.
        practiceType = intent.extras?.getString(Constants.LEARN_BY_PRACTICE_TYPE)
        // getInt gives 0 when the extra is absent, so a help launch still has a topicId, though
        // only practice uses it.
        topicId = intent.extras?.getInt(Constants.TOPIC_ID)
        topicName = intent.extras?.getString(Constants.TOPIC_NAME)
        interactionData = intent.extras?.getString(Constants.INTERACTION_DATA)

        gratificationScreen.visibility = View.GONE
        skipPractice.visibility = View.VISIBLE
        continuePractice.visibility = View.VISIBLE
        skipPractice.setOnClickListener {
            skipPractice.visibility = View.GONE
            continuePractice.visibility = View.GONE
            finish()
        }
        continuePractice.setOnClickListener {
            skipPractice.visibility = View.GONE
            continuePractice.visibility = View.GONE
            fetchPracticeActivities()
        }

        // An inactive account never fetches exercises; it only logs the prompt event and shows the
        // subscribe dialog.
        if (lattuPreferenceManager.isAccountActive) {
            fetchPracticeActivities()
        } else {
            logEvent("Trial_Expired_Prompt")
            val trialText = lattuPreferenceManager.trialText ?: ""
            showDialog(trialText)
        }
    }

    private fun isHelpPractice(): Boolean = practiceType == Constants.HELP

    private fun showDialog(trialText: String) {
        // The count comes from remote config, and one more than it is written to this user's
        // playstoreReview node, keyed by mobile number.
        val trialExpiredPromptCount: Long = App.remoteConfig.trialExpiredPromptCount
        App.playstoreReviewNode.child(lattuPreferenceManager.registeredMobileNumber.toString())
                .child("trialExpiredPromptCount")
                .setValue(trialExpiredPromptCount + 1)
        var customDialogLayout = R.layout.custom_subscribe_dialog_old
        // More than 14 earlier prompts switches to the newer layout; for example, 15 shows
        // custom_subscribe_dialog and 14 shows the old one.
        if (trialExpiredPromptCount > 14) {
            customDialogLayout = R.layout.custom_subscribe_dialog
        }

        // The dialog is skipped once the activity is destroyed, since it needs a live window to
        // attach to.
        if (!isDestroyed) {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(customDialogLayout)

            dialog.findViewById<TextView>(R.id.skip_now).setOnClickListener({
                if (trialExpiredPromptCount > 14) {
                    // Past 14 prompts, skipping also emits on navToWhatsapp before the screen
                    // closes.
                    navToWhatsapp.onNext(Unit)
                }
                finish()
                dialog.dismiss()
            })

            dialog.findViewById<Button>(R.id.subscribe).setOnClickListener({
                launchParentMenu()
                finish()
                dialog.dismiss()
            })

            dialog.show()
        }
    }

    internal fun launchParentMenu() {
        val inParent = Intent(this, SubscriptionActivity::class.java)
        startActivity(inParent)
    }

    /**
     * Practice fetches the topic's exercises; help runs the activities it was started with.
     */
    private fun fetchPracticeActivities() {
        // The score starts over for each round, including one started by continuePractice.
        totalCorrectCount = 0
        if (isHelpPractice()) {
            // Help runs its intent JSON directly; absent data reads as an empty array, which leads
            // to the no-questions dialog.
            storeActivities(JSONArray(interactionData ?: "[]"))
            return
        }
        // Practice fetches asynchronously, and storeActivities runs from the network callback.
        fetchTopicActivities(::storeActivities)
    }

    /**
     * Fetches the topic's exercises for the current child and hands their childActivities to
     * onActivities; a failed fetch clears the stored list.
     */
    private fun fetchTopicActivities(onActivities: (JSONArray) -> Unit) {
        progressBar.visibility = View.VISIBLE
        lattuApiRepository.fetchLearnByPracticeActivity(lattuPreferenceManager.currentChildId.toString(),
                topicId.toString())
                .enqueue(object : Callback<String> {
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        progressBar.visibility = View.GONE
                        showErrorMsg(t)
                        // A failed fetch stores "{}" and calls nothing back, so the screen shows
                        // only the error.
                        lattuPreferenceManager.setLearnByPracticeActivitiesList("{}")
                    }

                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        progressBar.visibility = View.GONE
                        if (response.isSuccessful) {
                            val body = response.body()
                            if (body != null) {
                                // The body arrives as a raw String and is parsed here; a body
                                // without "data" does nothing beyond hiding the progress bar.
                                val responseObject = JSONObject(body)
                                if (responseObject.has("data")) {
                                    onActivities(responseObject.getJSONObject("data")
                                            .getJSONArray("childActivities"))
                                }
                            }
                        } else {
                            lattuPreferenceManager.setLearnByPracticeActivitiesList("{}")
                        }
                    }
                })
    }

    private fun storeActivities(activities: JSONArray) {
        val activitiesList = LearnByPracticeActivities()
        (0 until activities.length()).forEach {
            // Each exercise is kept as its own JSON string so it can later be turned back into a
            // JSONObject for the factory.
            activitiesList.endActivities.add(activities.getJSONObject(it).toString())
        }
        // Preferences hold the list, and showPracticeFragment rereads it on every call instead of
        // keeping it in memory.
        lattuPreferenceManager.setLearnByPracticeActivitiesList(Gson().toJson(activitiesList))
        currentActivityIndex = 0
        if (activitiesList.endActivities.size > 0) {
            showPracticeFragment()
        } else {
            // An empty list opens the no-questions dialog instead of an exercise.
            showQuestionsEndDialog()
        }
    }

    private fun showQuestionsEndDialog() {
        if (!isDestroyed) {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.item_math_question_end_dialog)

            val closeDialog = dialog.findViewById<ImageView>(R.id.closeDialog)
            closeDialog.setOnClickListener {
                dialog.dismiss()
                finish()
            }
            dialog.show()
        }
    }

    private fun showPracticeFragment() {
        gratificationScreen.visibility = View.GONE
        // For example, with 3 stored exercises, indexes 0 to 2 show one each, and the fourth call
        // goes to the score screen.
        val endActivities = Gson().fromJson(lattuPreferenceManager.learnByPracticeActivitiesList,
                LearnByPracticeActivities::class.java).endActivities
        totalQuestionCount = endActivities.size
        if (currentActivityIndex < endActivities.size) {
            val activityJson = JSONObject(endActivities[currentActivityIndex])
            // The index is advanced now, so the next completion shows the following entry.
            currentActivityIndex++
            val fragment = EndInteractionFactory().getActivity(activityJson, this)
            endInteractionFragment = fragment
            val bundle = Bundle()
            // These are the argument keys the exercise fragments read; practice has no episode, so
            // the name and index are empty and 0, and the topic name stands in as show name.
            bundle.putString("com.belvavik.android_episode_name", "")
            bundle.putString("com.belvavik.android_show_name", topicName ?: "")
            bundle.putInt("com.belvavik.android_selected_episode", 0)
            bundle.putInt("com.belvavik.android_course_id", lattuPreferenceManager.courseId)
            fragment.arguments = bundle
            // The publishers are subscribed before the commit, so the host is listening by the
            // time the fragment starts.
            subscribeToFragment(fragment)
            // A RuntimeException from the commit, such as IllegalStateException once state is
            // saved, is swallowed, and that exercise is not shown.
            try {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.animator.enter_from_right,
                                R.animator.exit_to_left, R.animator.enter_from_left,
                                R.animator.exit_to_right)
                        .replace(R.id.frame, fragment).commit()
            } catch (e: RuntimeException) {
            }
        } else {
            // The index is reset for the next round, and the score screen follows 2000 ms later.
            currentActivityIndex = 0
            Handler().postDelayed({ checkIfActivityExist() }, 2000)
        }
    }

    private fun subscribeToFragment(fragment: EndInteractionParent) {
        // A right answer counts towards the score; the delay keeps it on screen before the next.
        fragment.getEndInteractioncompletePublisher().subscribe { activityStatus ->
            totalCorrectCount++
            Handler().postDelayed({ endInteractionCompleted(activityStatus, fragment) }, 1500)
        }
        // A skip posts its status at once, without raising the score or waiting.
        fragment.skipQuestionPublisher.subscribe { activityStatus ->
            endInteractionCompleted(activityStatus, fragment)
        }
        // Fragments ask the host to speak text or play a URL, so audio playback stays with the
        // activity.
        fragment.getspeakSentenceRecordingPublisher().subscribe { sentence ->
            speakSentence(sentence)
        }
        fragment.getspeakUrlRecordingPublisher().subscribe { url ->
            speakUrlRecording(url, this)
        }
        // Stops every audio source the host runs: speech, URL playback and the recogniser.
        fragment.getStopListeningToAudioPublisher().subscribe {
            tts?.stop()
            stopUrlRecording(this)
            speechRecognizer?.stopListening()
        }
        // Each request replaces the previous recogniser, which startSpeechRecognition destroys
        // first so only one listens at a time.
        fragment.getInitialiseSpeechRecordingPublisher().subscribe {
            startSpeechRecognition(fragment)
        }
        // Each event arrives as a name and map pair, logged through the host's logEvents.
        fragment.analyticsEventPublisher.subscribe { event ->
            logEvents(event.first, event.second)
        }
    }

    private fun startSpeechRecognition(fragment: EndInteractionParent) {
        speechRecognizer?.destroy()
        // Null when the microphone permission is missing; the later stop and destroy calls are
        // then skipped.
        speechRecognizer = recogniseSpeechFor(fragment)
    }

    private fun checkIfActivityExist() {
        // For example, 3 correct of 4 gives 3*100/4 = 75; the float keeps the fraction until toInt
        // truncates, so 2 of 3 gives 66.
        val progress = (totalCorrectCount.toFloat() * 100 / totalQuestionCount).toInt()
        progressHorizontal.progress = progress
        skipPractice.visibility = View.GONE
        continuePractice.visibility = View.GONE
        gratificationScreen.visibility = View.VISIBLE
        val correctAnswerCount = "$totalCorrectCount/$totalQuestionCount"

        val answerText = resources.getString(R.string.correct_ans_answered)
        answersCorrected.text = String.format(answerText, correctAnswerCount)
        tvCorrectQuestionCount.text = correctAnswerCount

        // An Int from 0 to 3 inclusive picks one of the four remote config sounds.
        val p = (0..3).random()
        val sounds = listOf(App.remoteConfig.learnByPracticeSound1, App.remoteConfig.learnByPracticeSound2,
                App.remoteConfig.learnByPracticeSound3, App.remoteConfig.learnByPracticeSound4)
        speakUrlRecording(sounds[p], this)
        lottieAnimation.visibility = View.VISIBLE
        lottieAnimation.setAnimation("end_interaction_gratification_1.json")
        lottieAnimation.playAnimation()
        // The animation loops until the screen changes.
        lottieAnimation.loop(true)

        // Help practice has nothing more to fetch; a topic is fetched again to see whether
        // exercises remain, which chooses between offering more practice and ending.
        if (isHelpPractice()) {
            showGratification(1)
            return
        }
        fetchTopicActivities(::checkIfInteractionAvailable)
    }

    @Throws(JSONException::class)
    fun checkIfInteractionAvailable(obj: JSONArray) {
        // Any exercise still returned for the topic means more practice is offered.
        if (obj.length() > 0) {
            showGratification(0)
        } else {
            showGratification(1)
        }
    }

    fun showGratification(num: Int) {
        if (endInteractionFragment != null) {
            try {
                // An error from removing the fragment after state is saved is swallowed, like the
                // commit in showPracticeFragment.
                fragmentManager.beginTransaction().remove(endInteractionFragment).commit()
            } catch (e: RuntimeException) {
            }
        }

        // num 0 means more exercises exist, so the child picks skip or continue; any other value
        // ends the session after 3000 ms.
        if (num == 0) {
            skipPractice.visibility = View.VISIBLE
            continuePractice.visibility = View.VISIBLE
        } else {
            // The end waits 3000 ms so the score screen stays visible.
            Handler().postDelayed({
                if (!practiceMorePressed) {
                    showQuestionsEndDialog()
                } else {
                    finish()
                }
            }, 3000)
        }
    }

    fun endInteractionCompleted(activityStatus: ActivityStatus, fragment: EndInteractionParent) {
        // Only the first action is sent, as for maths practice.
        if (activityStatus.actions!!.size > 0) {
            // Each status pairs the fragment's activityId and its English practice id (0 when
            // absent) with the attempt time and the first action.
            val activityStatusList: MutableList<LearnbyPracticeActivityStatus> =
                mutableListOf(
                    LearnbyPracticeActivityStatus(
                        activityStatus.activityId,
                        fragment.setPlayerData!!.activityReponse.englishPracticeActivityId ?: 0,
                        activityStatus.lastAttemptedAt,
                        activityStatus.actions!![0]
                    )
                )
            val practiceActivities = LearnbyPracticeActivitiesNew(
                lattuPreferenceManager.currentChildId,
                activityStatusList
            )
            // The status is wrapped for the update API, and this call also shows the next
            // exercise.
            updateActivityStatus(PendingLearnbyPracticeActivities(practiceActivities))
        }
    }

    private fun updateActivityStatus(actvityStatus: PendingLearnbyPracticeActivities) {
        // The next exercise is shown at once; a failed update only shows an error message.
        showPracticeFragment()
        // Posted for the current child; a non-successful response is ignored.
        lattuApiRepository.updateLearnByPracticeActivity(lattuPreferenceManager.currentChildId.toString(), actvityStatus).enqueue(object : Callback<UpdateStatus> {
            override fun onFailure(call: Call<UpdateStatus>, t: Throwable) {
                showErrorMsg(t)
            }

            override fun onResponse(call: Call<UpdateStatus>, response: Response<UpdateStatus>) {
                if (!response.isSuccessful) return
            }
        })
    }

    fun speakSentence(sentence: String) {
        val map: HashMap<String, String> = HashMap()
        // Volume 1.0 is full loudness; a rate of 0.9 is slightly slower than normal; QUEUE_ADD
        // plays after anything already queued rather than cutting it off.
        map[TextToSpeech.Engine.KEY_PARAM_VOLUME] = "1.0"
        tts!!.setSpeechRate(.9F)
        tts!!.speak(sentence, TextToSpeech.QUEUE_ADD, map)
    }

    override fun onDestroy() {
        // Releases the recogniser and the text-to-speech engine before the activity goes.
        speechRecognizer?.destroy()
        tts?.shutdown()
        super.onDestroy()
    }
}
