/*
 * Runs a practice session of math questions for one chapter. If the account is active it fetches
 * the chapter's questions, keeps only the "objectSelect" ones, and stores them as JSON in
 * preferences with a string index set to "0"; otherwise it shows a subscribe prompt.
 * showMathPracticeFragment then shows one question fragment at a time, and each fragment's
 * completion or skip event reports the result and calls it again for the next question. Once the
 * index passes the list size, a score screen appears and the chapter is fetched again to choose
 * between offering more practice and showing the end dialog.
 */
package com.belvavik.android.course.maths

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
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
import com.belvavik.android.common.LearnbyPracticeActivitiesNew
import com.belvavik.android.common.LearnbyPracticeActivityStatus
import com.belvavik.android.common.MathQuestionsActivities
import com.belvavik.android.common.PendingLearnbyPracticeActivities
import com.belvavik.android.common.UpdateStatus
import com.belvavik.android.config.App
import com.belvavik.android.config.LattuPreferenceManager
import com.belvavik.android.subscription.SubscriptionActivity

import java.util.Locale

import kotterknife.bindView

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MathPracticeActivity : BaseActivity() {

    /**
     * Set from the stored list size in showMathPracticeFragment and used as the divisor for the
     * score percentage.
     */
    private var totalQuestionCount: Int = 0
    /**
     * Only read in showGratification, where false leads to the end dialog and true to finishing.
     */
    private var practiceMorePressed = false
    private val gratificationScreen: ConstraintLayout by bindView(R.id.gratificationScreen)
    private val lottieAnimation: LottieAnimationView by bindView(R.id.lottieAnimation)
    private val tvCorrectQuestionCount: TextView by bindView(R.id.tv_current_question_count)
    private val answersCorrected: TextView by bindView(R.id.answersCorrected)
    private val skipPractice: ImageView by bindView(R.id.skipPractice)
    private val progressHorizontal: ProgressBar by bindView(R.id.progressHorizontal)
    private val continuePractice: Button by bindView(R.id.continuePractice)
    /**
     * Null when the intent has no extras, and later dereferenced with !!; Bundle.getInt gives 0
     * when extras exist but the key is missing.
     */
    private var chapterId: Int? = null
    private var chapterName: String? = null
    /**
     * Assigned only in storeActivities; showMathPracticeFragment dereferences it with !!, so
     * questions must be stored first.
     */
    private var prefManager: LattuPreferenceManager? = null
    /**
     * The question fragment currently shown; its publishers drive the move to the next question.
     */
    var endInteractionFragment: MathQuestionParent? = null
    var tts: TextToSpeech? = null
    /**
     * Reset on every fetch and incremented once per completion event, but not on skips.
     */
    var totalCorrectCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_math_practice)
        // The bar holds a percentage, matching the 0 to 100 value computed in
        // checkIfActivityExist.
        progressHorizontal.progress = 0
        progressHorizontal.max = 100
        // Initialisation is asynchronous, and Hindi is set only when it does not report ERROR;
        // speakSentence assumes tts is non-null.
        tts = TextToSpeech(this) { status ->
            if (status != TextToSpeech.ERROR) {
                tts!!.language = Locale.forLanguageTag("hi")
            }
        }
        chapterId = intent.extras?.getInt("com.belvavik.android_chapter_id")
        chapterName = intent.extras?.getString("com.belvavik.android_chapter_name")

        // At start both the skip and continue buttons are visible while the first fetch runs.
        gratificationScreen.visibility = View.GONE
        skipPractice.visibility = View.VISIBLE
        continuePractice.visibility = View.VISIBLE
        skipPractice.setOnClickListener {
            skipPractice.visibility = View.GONE
            continuePractice.visibility = View.GONE
            finish()
        }
        // Continue fetches the same chapter again, which also resets totalCorrectCount.
        continuePractice.setOnClickListener {
            skipPractice.visibility = View.GONE
            continuePractice.visibility = View.GONE
            fetchMathQuestions(chapterId!!)
        }


        // Inactive accounts never fetch questions and only see the subscribe dialog.
        if (lattuPreferenceManager.isAccountActive) {
            fetchMathQuestions(chapterId!!)
        } else {
            logEvent("Trial_Expired_Prompt")
            val trialText = lattuPreferenceManager.trialText ?: ""
            showDialog(trialText)
        }
    }

    /**
     * Reads the prompt count from remote config and writes count + 1 under a child keyed by the
     * registered number. Counts above 14 pick custom_subscribe_dialog: for example, 15 uses the
     * newer layout and makes skip emit navToWhatsapp, while 14 uses the old one.
     */
    private fun showDialog(trialText: String) {

        val trialExpiredPromptCount: Long = App.remoteConfig.trialExpiredPromptCount
        App.playstoreReviewNode.child(lattuPreferenceManager.registeredMobileNumber.toString())
                .child("trialExpiredPromptCount")
                .setValue(trialExpiredPromptCount + 1)
        var customDialogLayout = R.layout.custom_subscribe_dialog_old
        if (trialExpiredPromptCount > 14) {
            customDialogLayout = R.layout.custom_subscribe_dialog
        }

        // A dialog cannot be shown on a destroyed activity, so nothing is built once it is gone.
        if (!isDestroyed) {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(customDialogLayout)

            dialog.findViewById<TextView>(R.id.skip_now).setOnClickListener({
                if (trialExpiredPromptCount > 14) {
                    navToWhatsapp.onNext(Unit)
                }
                finish()
                dialog.dismiss()
            })

            // Finishing after starting SubscriptionActivity keeps Back from returning to this
            // locked screen.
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
     * Queries by course id, chapter id and child id. A failure shows the error and stores "{}" as
     * the activities list, as does an unsuccessful response. A successful response with a null
     * body only hides the spinner.
     */
    private fun fetchMathQuestions(chapterId: Int) {
        progressBar.visibility = View.VISIBLE
        totalCorrectCount = 0
        lattuApiRepository.getMathChapterQuestions(lattuPreferenceManager.mathCourseId.toString(),
                chapterId.toString(), lattuPreferenceManager.currentChildId)
                .enqueue(object : Callback<String> {
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        progressBar.visibility = View.GONE
                        showErrorMsg(t as Exception)
                        lattuPreferenceManager.setActivitiesList("{}")
                    }

                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        progressBar.visibility = View.GONE
                        if (response.isSuccessful) {
                            val endInteractionData = response.body()
                            if (endInteractionData != null)
                                storeActivities(endInteractionData)
                        } else {
                            lattuPreferenceManager.setActivitiesList("{}")
                        }
                    }
                })
    }

    /**
     * Parses the response. Without a "data" key nothing is shown at all, and a missing
     * "childQuestions" throws JSONException. Only "objectSelect" entries are kept, as raw JSON
     * strings: five questions with three objectSelect give a list of three. The list is saved
     * through Gson, the index is reset to "0", and then either the first question or the end
     * dialog is shown.
     */
    private fun storeActivities(endInteractionData: String) {
        val responseObject: JSONObject
        val eiObject: JSONObject
        val questions: JSONArray
        var questionObj: JSONObject
        var endQuestions: List<String>
        val gson: Gson
        var questionType: String

        responseObject = JSONObject(endInteractionData)
        if (responseObject.has("data")) {
            eiObject = responseObject.getJSONObject("data")
            questions = eiObject.getJSONArray("childQuestions")
            val questionsList = MathQuestionsActivities()
            gson = Gson()

            if (questions.length() > 0) {
                (0..(questions.length() - 1)).forEach {
                    questionObj = questions.getJSONObject(it)
                    questionType = questionObj.getString("questionType")

                    when (questionType) {
                        "objectSelect" -> questionsList.endQuestions += questionObj.toString()
                    }
                }

                lattuPreferenceManager.setMathQuestionPracticeList(gson.toJson(questionsList))
                prefManager = lattuPreferenceManager
                prefManager!!.setMathQuestionCount("0")
                endQuestions = questionsList.endQuestions
                // Questions may exist yet none be objectSelect, which also ends the session with
                // the dialog.
                if (endQuestions.size > 0) {
                    showMathPracticeFragment()
                } else {
                    showQuestionsEndDialog()
                }
            } else {
                showQuestionsEndDialog()
            }
        }
    }

    /**
     * Closing dismisses the dialog and finishes the activity.
     */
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


    /**
     * Re-reads the list and index from preferences on every call. With size 3 and index "2" it
     * stores "3" and shows item 2. On the next call, 3 is not below 3, so the index returns to "0"
     * and the score screen follows after two seconds.
     */
    private fun showMathPracticeFragment() {
        gratificationScreen.visibility = View.GONE
        val gson = Gson()
        val endQuestions = gson.fromJson(prefManager!!.mathQuestionPracticeList,
                MathQuestionsActivities::class.java).endQuestions
        val currentQuestionIndex: String = prefManager!!.mathQuestionCount!!
        var questionJson: JSONObject
        totalQuestionCount = endQuestions.size
        if (endQuestions.size > 0) {
            if (currentQuestionIndex.toInt() < endQuestions.size) {
                //Advance the stored question index before showing the question
                prefManager!!.setMathQuestionCount((currentQuestionIndex.toInt() + 1).toString())
                questionJson = JSONObject(endQuestions[currentQuestionIndex.toInt() % endQuestions.size])
                // If the factory returns null, nothing is shown and no listeners are attached.
                endInteractionFragment = MathQuestionFactory().getActivity(questionJson, this)
                if (endInteractionFragment != null) {
                    // Episode and show fields are placeholders (empty names, episode 0); only the
                    // course id carries data.
                    val createQuestionBundle = Bundle()
                    createQuestionBundle.putString("com.belvavik.android_episode_name", "")
                    createQuestionBundle.putString("com.belvavik.android_show_name", "")
                    createQuestionBundle.putInt("com.belvavik.android_selected_episode", 0)
                    createQuestionBundle.putInt("com.belvavik.android_course_id",
                            lattuPreferenceManager.courseId)
                    endInteractionFragment!!.arguments = createQuestionBundle
                    // A RuntimeException from the commit, such as committing after the state is
                    // saved, is caught and ignored, while the listeners below are still attached.
                    try {
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(R.animator.enter_from_right,
                                        R.animator.exit_to_left, R.animator.enter_from_left,
                                        R.animator.exit_to_right)
                                .replace(R.id.frame, endInteractionFragment).commit()
                    } catch (e: RuntimeException) {
                    }

                    // Correct answers are counted at once and reported after 1.5 seconds, which
                    // leaves time for feedback before the next question replaces this one.
                    endInteractionFragment!!.endInteractioncompletePublisher.subscribe { questionStatus ->
                        totalCorrectCount ++
                        Handler().postDelayed({ endInteractionCompleted(questionStatus , endInteractionFragment!!.mathQuestionData!!.questionResponse.questionId!!) },
                                1500)
                    }
                    // Skips are reported at once and do not add to totalCorrectCount.
                    endInteractionFragment!!.skipQuestionPublisher.subscribe { questionStatus ->
                        endInteractionCompleted(questionStatus , endInteractionFragment!!.mathQuestionData!!.questionResponse.questionId!!)
                    }

                    // Text the fragment asks to read aloud is sent to the shared TTS queue.
                    endInteractionFragment!!.getspeakSentenceRecordingPublisher().subscribe { question ->
                        speakSentence(question)
                    }

                }
            } else {
                //Reset index after end interactions are finished
                prefManager!!.setMathQuestionCount(0.toString())
                // The score screen appears two seconds after the last question.
                Handler().postDelayed({
                    checkIfActivityExist(chapterId!!)}, 2000)
            }
        } else {
            // Reached only if the stored list is empty.
            finish()
        }
    }

    /**
     * Score is truncated: 2 correct of 3 gives (2 × 100 / 3).toInt() = 66. totalQuestionCount is
     * non-zero here, since this path needs a non-empty list.
     */
    private fun checkIfActivityExist(chapterId: Int) {
            val progress = (totalCorrectCount.toFloat() * 100 / totalQuestionCount).toInt()
            progressHorizontal.progress = progress
            progressBar.visibility = View.VISIBLE
            skipPractice.visibility = View.GONE
            continuePractice.visibility = View.GONE
            gratificationScreen.visibility = View.VISIBLE
            // The same "2/3" text fills both the count view and the formatted sentence.
            val correctAnswerCount = "$totalCorrectCount/$totalQuestionCount"

            val answerText =
                resources.getString(R.string.correct_ans_answered)
            val message = String.format(
                answerText,
                correctAnswerCount
            )
            answersCorrected.text = message
            tvCorrectQuestionCount.text = correctAnswerCount

            // Inclusive range 0..3 picks one of the four remote-config sounds.
            val soundIndex = (0..3).random()
            val sounds = listOf(App.remoteConfig.learnByPracticeSound1, App.remoteConfig.learnByPracticeSound2 ,
                    App.remoteConfig.learnByPracticeSound3, App.remoteConfig.learnByPracticeSound4)
            speakUrlRecording(sounds[soundIndex], this)
            lottieAnimation.visibility = View.VISIBLE
            lottieAnimation.setAnimation("end_interaction_gratification_1.json")
            lottieAnimation.playAnimation()
            lottieAnimation.loop(true)


        // The spinner stays visible over the score screen until this second fetch returns; a
        // response without "data" leaves the screen as it is.
        lattuApiRepository.getMathChapterQuestions(lattuPreferenceManager.mathCourseId.toString(),
                chapterId.toString(), lattuPreferenceManager.currentChildId)
                .enqueue(object : Callback<String> {
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        progressBar.visibility = View.GONE
                        showErrorMsg(t as Exception)
                        lattuPreferenceManager.setActivitiesList("{}")
                    }

                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        progressBar.visibility = View.GONE
                        if (response.isSuccessful) {
                            val body = response.body()
                            if (body != null) {
                                val responseObject = JSONObject(body)
                                if (responseObject.has("data")) {
                                    val jsonArray =
                                        responseObject.getJSONObject("data").getJSONArray("childQuestions")
                                    checkIfInteractionAvailable(jsonArray)
                                }
                            }
                        } else {
                            lattuPreferenceManager.setActivitiesList("{}")
                        }
                    }
                })
    }

    /**
     * Stops at the first objectSelect entry, so showGratification(0) runs at most once. An empty
     * array makes the range 0..-1 empty, which leads to showGratification(1).
     */
    @Throws(JSONException::class)
    fun checkIfInteractionAvailable(childQuestions: JSONArray){
        var questionObj: JSONObject
        var questionType:String
        var doesExist: Boolean = false
        loop@ for (i in 0..(childQuestions.length() - 1)) {
            questionObj = childQuestions.getJSONObject(i)
            questionType = questionObj.getString("questionType")
            when (questionType) {
                "objectSelect" -> {
                    doesExist = true
                    showGratification(0)
                    break@loop
                }
            }
        }
        if(!doesExist) {
            showGratification(1)
        }

    }

    /**
     * Removes the finished question fragment. With 0 the skip and continue buttons return, so the
     * user can leave or fetch again. Any other value waits three seconds and then shows the end
     * dialog, or finishes when practiceMorePressed is true.
     */
    fun showGratification(num: Int) {
        if (endInteractionFragment != null) {
            fragmentManager.beginTransaction().remove(endInteractionFragment).commit()
        }

        if(num==0){
            skipPractice.visibility = View.VISIBLE
            continuePractice.visibility = View.VISIBLE
        }else{
            Handler().postDelayed({
                if (!practiceMorePressed) {
                    showQuestionsEndDialog()
                } else {
                    finish()
                }
            }, 3000)
        }
    }


    /**
     * Only the first action is sent, wrapped with the child id and the question id passed in as
     * englishPracticeActivityId. An empty actions list sends nothing and does not move on to the
     * next question.
     */
    fun endInteractionCompleted(activityStatus: ActivityStatus, englishPracticeActivityId: Int) {
        if (activityStatus.actions!!.size > 0) {
            //Map ActivityStatus to List<LearnbyPracticeActivityStatus>
            val activityStatusList: MutableList<LearnbyPracticeActivityStatus> =
                mutableListOf(
                    LearnbyPracticeActivityStatus(
                        activityStatus.activityId,
                        englishPracticeActivityId,
                        activityStatus.lastAttemptedAt,
                        activityStatus.actions!![0]
                    )
                )
            val practiceActivities = LearnbyPracticeActivitiesNew(
                lattuPreferenceManager.currentChildId,
                activityStatusList
            )
            updateActivityStatus(PendingLearnbyPracticeActivities(practiceActivities))
        }
    }


    /**
     * The next question is shown before the request is sent, so moving on does not wait for the
     * server. A failure only shows an error and is not retried.
     */
    private fun updateActivityStatus(activityStatus: PendingLearnbyPracticeActivities) {
        showMathPracticeFragment()
        lattuApiRepository.updateLearnByPracticeActivity(lattuPreferenceManager.currentChildId.toString(), activityStatus).enqueue(object : Callback<UpdateStatus> {
            override fun onFailure(call: Call<UpdateStatus>, t: Throwable) {
                showErrorMsg(t as Exception)
            }

            override fun onResponse(call: Call<UpdateStatus>, response: Response<UpdateStatus>) {
                if (!response.isSuccessful) return
            }
        })
    }


    /**
     * QUEUE_ADD plays sentences one after another instead of cutting off speech already playing; a
     * rate of 0.9 is slightly slower than the normal 1.0.
     */
    fun speakSentence(sentence: String) {
        val map: HashMap<String, String> = HashMap()
        map[TextToSpeech.Engine.KEY_PARAM_VOLUME] = "1.0"
        tts!!.setSpeechRate(.9F)
        tts!!.speak(sentence, TextToSpeech.QUEUE_ADD, map)
    }

    /**
     * Releases the speech engine held by tts.
     */
    override fun onDestroy() {
        super.onDestroy()
        tts?.shutdown()
    }
}
