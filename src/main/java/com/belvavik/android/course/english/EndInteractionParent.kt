/*
 * A base fragment for word and sentence building tasks, shared by subclasses that supply the drag
 * and drop views and the speech callbacks. It binds the common views, reads episode details from
 * its arguments and picks voice-over URLs by the selected language. It pushes those URLs and
 * strings onto PublishSubjects that the host subscribes to through the getters. It counts finished
 * drops, collects results in interactionStatus, and reports an ActivityStatus on completion or
 * skip. setData must run before onViewCreated and onActivityCreated, because both read
 * setPlayerData.
 */
package com.belvavik.android.course.english

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.belvavik.android.R
import com.belvavik.android.common.ActivityResponse
import com.belvavik.android.common.ActivityStatus
import com.belvavik.android.common.AnswerOptions
import com.belvavik.android.common.EventLogProvider
import com.belvavik.android.common.MakeSentence
import com.belvavik.android.common.MakeWord
import com.belvavik.android.config.App
import com.belvavik.android.config.LattuPreferenceManager
import com.belvavik.android.media.SetPlayerData
import com.belvavik.android.media.VideoActivity
import com.belvavik.android.utils.CommonUtils
import com.belvavik.android.utils.Constants
import com.belvavik.android.utils.getScreenHeight
import com.belvavik.android.utils.getScreenWidth

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import java.util.Date
import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotterknife.bindView

abstract class EndInteractionParent : Fragment() {
    /**
     * This class only reads attemptCount: on the last drop, a value above 1 adds "CORRECT" to the
     * status list.
     */
    var attemptCount: Int = 0
    /**
     * Raised once per drop in checkIfAllDropsAreDone, and the task finishes only when it equals
     * totalWordsCount exactly; a count that overshoots is never matched again.
     */
    var doneWordCount: Int = 0
    var totalWordsCount: Int = 0
    /**
     * Cycles 1, 2 and back to 0 inside speakWrongAttemptVo, so it only decides which wrong
     * attempts get a voice-over.
     */
    var wrongAttemptCount: Int = 0
    var episodeId: Int? = null
    var courseId: Int? = null
    var episodeName: String = ""
    var showName: String = ""
    var selectedLanguage: String = ""
    public var eventLogger: EventLogProvider? = null
    var isInteractionRunning=true
    /**
     * When true, closeActivity builds no completion event, while skipQuestion still publishes on
     * its own subject.
     */
    var isSkipped : Boolean = false
    /**
     * These delegates look up views lazily, so they can only be read once the fragment's view
     * exists.
     */
    val rl_parent : ConstraintLayout by bindView(R.id.rl_parent)
    val rl_drop: ConstraintLayout by bindView(R.id.rl_drop)
    val speakHeader: ImageView by bindView(R.id.speakHeader)
    val questionPrompt: TextView by bindView(R.id.questionPrompt)

    var screenWidth: Int = 0
    var screenHeight: Int = 0
    /**
     * Prefix for the Hindi help, well-done and wrong-attempt speeches; it stays empty until
     * onActivityCreated sets it.
     */
    private var baseUrl: String = ""
    var setPlayerData: SetPlayerData? = null
    var lattuPreferenceManager: LattuPreferenceManager? = null

    /**
     * Emits pairs of a name and a parameter map; nothing in this class calls onNext on it.
     */
    val analyticsEventPublisher =
        PublishSubject.create<Pair<String, HashMap<String, Any>>>()

    /**
     * Declared nullable, but it is created here and this class never sets it to null, so the !! in
     * its callers holds.
     */
    private var endInteractioncompletePublsiher: PublishSubject<ActivityStatus>? = PublishSubject.create()
    val skipQuestionPublisher: PublishSubject<ActivityStatus> = PublishSubject.create()

    /**
     * The next four subjects are private and reached through the getters below; emissions go only
     * to subscribers present at that moment.
     */
    private val speakSentencePublisher: PublishSubject<String> = PublishSubject.create()
    private val speakUrlRecording: PublishSubject<String> = PublishSubject.create()
    private val stopListeningToAudio: PublishSubject<Unit> = PublishSubject.create()
    private val initialiseSpeechRecording: PublishSubject<Boolean> = PublishSubject.create()
    var weightFloatArray : MutableList<Float> = mutableListOf()


    //sending interaction status eg corrrect , incorrect
    val interactionStatus: MutableList<String> = mutableListOf()

    /**
     * eventLogger stays null unless the host context implements EventLogProvider.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is EventLogProvider) {
            eventLogger = context
        }
    }


    /**
     * In a VideoActivity the completion is posted 1000 ms later on a Handler bound to the calling
     * thread's looper; any other host gets it at once.
     */
    fun interactionComplete(activityStatus: ActivityStatus) {
        if (activity is VideoActivity) {
            Handler().postDelayed({

                endInteractioncompletePublsiher!!.onNext(activityStatus)
            }, 1000)
        } else {
            endInteractioncompletePublsiher!!.onNext(activityStatus)
        }
    }

    val gratificationScreen: ConstraintLayout by bindView(R.id.gratificationScreen)


    /**
     * Needs setData first; with no SetPlayerData or no activity response, the prompt keeps its
     * layout text and the header gets no click listener.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setPlayerData?.let { it ->
            if (it.activityReponse != null) {
                questionPrompt.text = setPlayerData!!.activityReponse!!.questionPrompt
                speakHeader.setOnClickListener {
                    getspeakSentenceRecordingPublisher().onNext(setPlayerData!!.activityReponse!!.questionPrompt!!)
            }

            }
        }


    }

    /**
     * Throws if the fragment has no arguments; a missing int key reads as 0, and a missing string
     * becomes "".
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        episodeId = arguments!!.getInt("com.belvavik.android_selected_episode")
        courseId = arguments!!.getInt("com.belvavik.android_course_id")
        episodeName = arguments!!.getString("com.belvavik.android_episode_name") ?: ""
        showName = arguments!!.getString("com.belvavik.android_show_name") ?: ""
        screenHeight = getScreenHeight(activity)
        screenWidth = getScreenWidth(activity)
        // baseUrl always comes from the Hindi speech block and prefixes only the Hindi help,
        // well-done and wrong-attempt speeches; if that path is missing it stays empty. The
        // English ones take the English block's base URL.
        try {
            // A null anywhere on this path throws a NullPointerException, which is a
            // RuntimeException, so the catch leaves baseUrl empty.
            baseUrl = setPlayerData!!.activityReponse.speech!!.hi!!.baseSpeechUrl
        }catch (e : RuntimeException){

        }



    }

    /**
     * setPlayerData is assigned before the preference lookup, so it is kept even if that lookup
     * throws and selectedLanguage stays "".
     */
    open fun setData(setPlayerData: SetPlayerData) {
        try {
            this.setPlayerData = setPlayerData
            selectedLanguage = App.lattuPreferenceManager!!.selectedLanguage ?: ""

        }catch (e : RuntimeException){

        }
    }

    fun getspeakSentenceRecordingPublisher(): PublishSubject<String> = speakSentencePublisher
    fun getspeakUrlRecordingPublisher(): PublishSubject<String> = speakUrlRecording
    fun getInitialiseSpeechRecordingPublisher(): PublishSubject<Boolean> = initialiseSpeechRecording
    fun getEndInteractioncompletePublisher(): PublishSubject<ActivityStatus> = endInteractioncompletePublsiher!!
    fun getStopListeningToAudioPublisher(): PublishSubject<Unit> = stopListeningToAudio



    abstract fun speechRecordingeEnded()
    abstract fun spokenWord(spokenWord: String)


    /**
     * Plays the option's English audio for "en" and its wordAudioUrlEnHi audio for "hi"; any other
     * language, or a null URL, plays nothing.
     */
    fun speakOptionVo(answeroption : AnswerOptions) {
        Log.d("optionVo","seleted")
        if (selectedLanguage.equals("en") &&
            answeroption.wordAudioUrlEn != null) {
            Log.d("optionVo",answeroption.wordAudioUrlEn!!)
            getspeakUrlRecordingPublisher().onNext(answeroption.wordAudioUrlEn!!)
        } else if (selectedLanguage.equals("hi") &&
            answeroption.wordAudioUrlEnHi != null) {
            Log.d("optionVo",answeroption.wordAudioUrlEnHi!!)
            getspeakUrlRecordingPublisher().onNext(answeroption.wordAudioUrlEnHi!!)
        }

    }
    /**
     * After a 1 s timer on the main thread, the count goes up: attempts 1 and 3 are silent, and
     * attempts 2 and 4 play the first wrong speech and reset the count. Only "en" and "hi" are
     * spoken.
     */
    fun speakWrongAttemptVo(interactionData: ActivityResponse ) {
        Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
            .subscribe {

                wrongAttemptCount++

                // the wrong-answer voice-over is played on every second wrong attempt
                if(wrongAttemptCount == 2) {
                    wrongAttemptCount = 0
                    if (selectedLanguage.equals("en") &&
                        interactionData.speech!!.en!!.onWrongSpeeches!![0] != null) {
                        getspeakUrlRecordingPublisher().onNext(interactionData.speech!!.en!!.baseSpeechUrl + interactionData.speech!!.en!!.onWrongSpeeches!![0])
                    } else if (selectedLanguage.equals("hi") &&
                        interactionData.speech!!.hi!!.onWrongSpeeches!![0] != null) {
                        getspeakUrlRecordingPublisher().onNext(interactionData.speech!!.hi!!.baseSpeechUrl + interactionData.speech!!.hi!!.onWrongSpeeches!![0])
                    }
                }
            }

    }


    /**
     * Waits 2 s, then plays the first correct-answer speech from the block that matches "en" or
     * "hi", prefixed with that block's base URL.
     */
    fun speakCorrectAnswerVo(interactionData: ActivityResponse) {
        Observable.timer(2000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (selectedLanguage.equals("en") && interactionData.speech!!.en!!.onCorrectSpeeches!![0] != null) {
                    var speakUrl = interactionData.speech!!.en!!.baseSpeechUrl + interactionData.speech!!.en!!.onCorrectSpeeches!![0]
                    Log.d("speakUrl",speakUrl)
                    getspeakUrlRecordingPublisher().onNext(speakUrl)
                } else if (selectedLanguage.equals("hi") && interactionData.speech!!.hi!!.onCorrectSpeeches!![0] != null) {
                    var speakUrl = interactionData.speech!!.hi!!.baseSpeechUrl + interactionData.speech!!.hi!!.onCorrectSpeeches!![0]
                    Log.d("speakUrl",speakUrl)
                    getspeakUrlRecordingPublisher().onNext(speakUrl)
                }

            }

    }


    /**
     * Only "hi" uses the Hindi help speech with baseUrl; every other value, "" included, falls
     * back to the English block and its own base URL.
     */
    open fun speakHelpSpeech() {
        if (selectedLanguage.equals("hi") && setPlayerData!!.activityReponse!!.speech!!.hi!!.helpSpeeches!![0] != null) {
            getspeakUrlRecordingPublisher().onNext(baseUrl + setPlayerData!!.activityReponse!!.speech!!.hi!!.helpSpeeches!![0])
        } else {
            getspeakUrlRecordingPublisher().onNext(setPlayerData!!.activityReponse!!.speech!!.en!!.baseSpeechUrl + setPlayerData!!.activityReponse!!.speech!!.en!!.helpSpeeches!![0])
        }
    }


    /**
     * Same choice as speakHelpSpeech, using the first correct-answer speech.
     */
    fun speakWeldoneSpeech() {
        if (selectedLanguage.equals("hi") && setPlayerData!!.activityReponse!!.speech!!.hi!!.onCorrectSpeeches!![0] != null) {
            getspeakUrlRecordingPublisher().onNext(baseUrl + setPlayerData!!.activityReponse!!.speech!!.hi!!.onCorrectSpeeches!![0])
        } else {
            getspeakUrlRecordingPublisher().onNext(setPlayerData!!.activityReponse!!.speech!!.en!!.baseSpeechUrl + setPlayerData!!.activityReponse!!.speech!!.en!!.onCorrectSpeeches!![0])
        }
    }

    /**
     * Emits the URL for "en" or "hi" when it is non-null; otherwise nothing is played.
     */
    fun speakVo(engurl: String?, hinurl: String?) {
        if (selectedLanguage.equals("en") && engurl != null) {
            getspeakUrlRecordingPublisher().onNext(engurl)
        } else if (selectedLanguage.equals("hi") && hinurl != null) {
            getspeakUrlRecordingPublisher().onNext(hinurl)
        }

    }

    /**
     * Same choice as speakHelpSpeech, using the first wrong-answer speech.
     */
    fun speakWrongAttempSpeech() {
        if (selectedLanguage.equals("hi") && setPlayerData!!.activityReponse!!.speech!!.hi!!.onWrongSpeeches!![0] != null) {
            getspeakUrlRecordingPublisher().onNext(baseUrl + setPlayerData!!.activityReponse!!.speech!!.hi!!.onWrongSpeeches!![0])
        } else {
            getspeakUrlRecordingPublisher().onNext(setPlayerData!!.activityReponse!!.speech!!.en!!.baseSpeechUrl + setPlayerData!!.activityReponse!!.speech!!.en!!.onWrongSpeeches!![0])
        }
    }

    /**
     * On ties the earlier argument is returned; for example, min(2, 2, 5) returns x.
     */
    fun min(x: Int, y: Int, z: Int): Int {
        if (x <= y && x <= z)
            return x
        return if (y <= x && y <= z) y else z
    }

    // strings match when the edit distance is at most 40% of the second string's length
    fun isMatch(str1: String, str2: String): Boolean {
        val m = str1.length
        val n = str2.length
        val maxAllowedEditDistance = n * .4
        val d = editDist(str1, str2, m, n).toDouble()
        return d <= maxAllowedEditDistance
    }

    /**
     * m and n are the prefix lengths compared, so callers pass the full lengths. Each mismatch
     * branches three ways, so the running time grows exponentially with length. Example: "cat"
     * against "cut" drops the equal "t", then "ca" against "cu" differ, giving 1 + min(…) = 1.
     */
    fun editDist(str1: String, str2: String, m: Int, n: Int): Int {
        // If first string is empty, the only option is to
        // insert all characters of second string into first
        if (m == 0)
            return n

        // If second string is empty, the only option is to
        // remove all characters of first string
        if (n == 0)
            return m

        // If last characters of two strings are same, nothing
        // much to do. Ignore last characters and get count for
        // remaining strings.
        return if (str1[m - 1] == str2[n - 1]) editDist(
            str1,
            str2,
            m - 1,
            n - 1
        ) else 1 + min(editDist(str1, str2, m, n - 1), // Insert
            editDist(str1, str2, m - 1, n), // Remove
            editDist(str1, str2, m - 1, n - 1) // Replace
        )
    }

    abstract fun setDragView()
    abstract fun setDropView()


    /**
     * The default ignores the view and only closes the activity; subclasses may override it to
     * animate.
     */
    open fun correctAnswerAnimation(textView: TextView) {
        closeActivity()
    }

    /**
     * Restarts the wrong-answer sound and shakes the view, then re-enables it when the shake ends,
     * so a view disabled on tap can be tapped again.
     */
    open fun wrongAnswerAnimation(view: View) {
        if (activity != null) {
            if (!activity!!.isDestroyed) {
                CommonUtils.stopMusic2()
                CommonUtils.playMusic2(activity, R.raw.wrong_answer, false)
                val shake = AnimationUtils.loadAnimation(activity, R.anim.shake_anim)
                shake.fillAfter = false
                view.startAnimation(shake)
                shake.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {

                    }

                    override fun onAnimationEnd(animation: Animation) {
                        view.isEnabled = true
                    }

                    override fun onAnimationRepeat(animation: Animation) {

                    }
                })
            }
        }
    }


    /**
     * With totalWordsCount 4, drops 1 to 3 each play the correct sound, and drop 4 finishes the
     * task. A MakeSentence speaks its sentence after 2000 ms and closes at 2500 ms. A MakeWord
     * speaks its word at once, and any other type gets no speech, and both close at once. If
     * attemptCount is at most 1 and nothing else was added, the list stays empty and closeActivity
     * publishes nothing.
     */
    open fun checkIfAllDropsAreDone(interactionData: ActivityResponse?) {

        if (activity != null) {
            if (!activity!!.isDestroyed) {
                doneWordCount += 1


                if (doneWordCount == totalWordsCount) {
                    if (attemptCount > 1) {
                        interactionStatus.add("CORRECT")
                    }
                    if (interactionData is MakeSentence) {
                        Handler().postDelayed({
                            getspeakSentenceRecordingPublisher()
                                .onNext(interactionData.sentence!!)
                        }, 2000)
                    } else if (interactionData is MakeWord) {
                        getspeakSentenceRecordingPublisher()
                            .onNext(interactionData.word!!.word!!)
                    }
                    if (interactionData is MakeSentence) {
                        val uiHandler = Handler()
                        uiHandler.postDelayed({ closeActivity() }, 2500)

                    } else {
                        closeActivity()
                    }

                } else {
                    CommonUtils.stopMusic2()
                    CommonUtils.playMusic2(activity, R.raw.correct_answer, false)
                }
            }
        }
    }
    open fun skipQuestion() {

        // Current epoch milliseconds divided by the shared constant; closeActivity computes its
        // end time the same way.
        val activityEnd = Date().time / Constants.MILLIS_TO_SECONDS_DIVISIBILITY_CONSTANT

        // This add makes the list non-empty, so the check below always passes here.
        interactionStatus.add("INCORRECT")


        if (interactionStatus.isNotEmpty()) {


            // toMutableList passes a copy, so later changes to interactionStatus or onDestroy's
            // clear do not affect what subscribers already got.
            var activityStatus = ActivityStatus(
                setPlayerData!!.activityReponse!!.activityId!!,
                setPlayerData!!.activityReponse!!.childEnglishActivityId!!,
                activityEnd,
                interactionStatus.toMutableList()
            )

            skipQuestionPublisher.onNext(activityStatus)
        }
    }

    /**
     * Publishes only when results were recorded and the question was not skipped; otherwise the
     * call does nothing.
     */
    open fun closeActivity() {

        val activityEnd = Date().time / Constants.MILLIS_TO_SECONDS_DIVISIBILITY_CONSTANT

        if (interactionStatus.isNotEmpty()) {


            var activityStatus = ActivityStatus(
                setPlayerData!!.activityReponse!!.activityId!!,
                setPlayerData!!.activityReponse!!.childEnglishActivityId!!,
                activityEnd,
                interactionStatus.toMutableList()
            )

           if (!isSkipped) getEndInteractioncompletePublisher().onNext(activityStatus)

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Empties the results so a destroyed instance carries no statuses into a later event.
        interactionStatus.clear()

    }
    
}
