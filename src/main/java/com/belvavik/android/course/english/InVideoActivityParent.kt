/*
 * An abstract base view for in-video word drag-and-drop interactions. It drives its host player
 * only through RxJava PublishSubjects, exposed by getters, that ask the host to play, show the
 * close button, minimize the video, play an audio URL, restart the activity or store an
 * ActivityStatus. setData must run before setPlayer, which shows the views and hands setup to the
 * subclass hooks. Each correct drop goes through checkIfAllDropsAreDone, and the last one starts a
 * timed close through closeVideoInteractionAfterSeconds into closeVideoInteraction. isNudgeRunning
 * silences voice-overs and status reporting while a nudge plays.
 */
package com.belvavik.android.course.english

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.belvavik.android.R
import com.belvavik.android.common.ActivityResponse
import com.belvavik.android.common.ActivityStatus
import com.belvavik.android.common.AnswerOptions
import com.belvavik.android.config.LattuPreferenceManager
import com.belvavik.android.media.SetPlayerData
import com.belvavik.android.utils.CommonUtils
import com.belvavik.android.utils.Constants
import com.belvavik.android.utils.getScreenHeight
import com.belvavik.android.utils.getScreenWidth
import com.belvavik.android.utils.stopRecording

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import java.util.Date
import java.util.concurrent.TimeUnit

import kotterknife.bindView

/**
 * Subclasses supply the layout, the drag and drop views, the minimize step and the nudge setup.
 */
@Suppress("DEPRECATION")
abstract class InVideoActivityParent
@JvmOverloads
constructor(context: Context, attributeSet: AttributeSet? = null) : FrameLayout(context, attributeSet) {
    // Runs from init while the superclass is being built, before subclass property initializers
    // have run, so implementations must not rely on their own initialized fields.
    abstract fun inflateLayout()

    abstract fun setDragView()

    abstract fun setDropView()

    abstract fun minimizeVideoScreen()

    abstract fun setUpNudge(activity: Activity)

    // bindView looks up these views lazily by id on first access, so inflateLayout must already
    // have added them.
    val relative_layout_drag_parent: ConstraintLayout by bindView(R.id.rl_drag_parent)
    val rl_parent: ConstraintLayout by bindView(R.id.rl_parent)
    val rl_drop: ConstraintLayout by bindView(R.id.rl_drop)
    // A PublishSubject only delivers to current subscribers, so the host must subscribe through
    // the getters before any interaction event is emitted.
    private val showCloseButtonPublisher: PublishSubject<Boolean> = PublishSubject.create()
    private val minimizeVideoscreenPublisher: PublishSubject<Boolean> = PublishSubject.create()
    private val UpdatePendingActionPublisher: PublishSubject<ActivityStatus> = PublishSubject.create()
    private val activityCompletePublisher: PublishSubject<InVideoActivityParent> = PublishSubject.create()
    internal val analyticsEventPublisher: PublishSubject<Pair<String, HashMap<String, Any>>> = PublishSubject.create()
    private val playExoPlayerPublisher: PublishSubject<Boolean> = PublishSubject.create()
    private val restartActivityPublisher: PublishSubject<ActivityResponse> = PublishSubject.create()
    private val speakSentencePublisher: PublishSubject<String> = PublishSubject.create()
    private val speakUrlRecording: PublishSubject<String> = PublishSubject.create()
    private val decreaseExoplayerVolume: PublishSubject<Boolean> = PublishSubject.create()
    // Target for doneWordCount, which the subclass must set. If it stays 0, the equality check in
    // checkIfAllDropsAreDone never matches after the first increment.
    var totalWordsCount: Int = 0
    var doneWordCount: Int = 0
    // Nothing in this class increments it. A value of 0 at close records SKIPPED, and a value
    // above 1 lets a finished interaction record CORRECT.
    var attemptCount: Int = 0
    // Counted and reset only in speakWrongAttemptVo.
    var wrongAttemptCount: Int = 0
    // Cleared 3 s after a close that happens while a nudge is running.
    var isNudgeRunning = false

    fun getshowCloseButtonPublisher() = showCloseButtonPublisher
    fun getminimizeVideoscreenPublisher() = minimizeVideoscreenPublisher
    fun getupdatePendingActionsPublisher() = UpdatePendingActionPublisher
    fun getactivityCompletePublisher() = activityCompletePublisher
    fun getAnalyticsEventPublisher() = analyticsEventPublisher
    fun getplayExoPlayerPublisher() = playExoPlayerPublisher
    fun getrestartActivityPublisher() = restartActivityPublisher
    fun getspeakSentencePublisher() = speakSentencePublisher
    fun getspeakUrlRecordingPublisher() = speakUrlRecording
    fun getDecreaseExoplayervolume() = decreaseExoplayerVolume
    var weightFloatArray: MutableList<Float> = ArrayList()
    val lattuPreferenceManager: LattuPreferenceManager by lazy { LattuPreferenceManager(context) }
    // Result tags collected over the interaction. A copy goes into the emitted ActivityStatus, so
    // later adds do not change an already emitted status.
    val interactionStatus: MutableList<String> = ArrayList()
    var setPlayerData: SetPlayerData? = null
    val gratificationScreen: ConstraintLayout by bindView(R.id.gratificationScreen)
    var selectedLanguage: String = ""
    var screenHeight: Int = 0
    var screenWidth: Int = 0

    // The constructor needs an Activity context, or the cast throws. Screen size stays 0 if the
    // activity is already destroyed.
    init {
        inflateLayout()
        if (!(context as Activity).isDestroyed) {
            screenHeight = getScreenHeight(context)
            screenWidth = getScreenWidth(context)
        }
    }

    // setPlayerData is assigned before the preference read. A null language makes the !! throw,
    // and that exception is swallowed, so selectedLanguage stays at its initial value.
    open fun setData(setPlayerData: SetPlayerData) {
        try {
            this.setPlayerData = setPlayerData
            selectedLanguage = lattuPreferenceManager.selectedLanguage!!
        } catch (ex: RuntimeException) {

        }
    }

    // Any RuntimeException in a step, such as a null setPlayerData when setData was skipped, is
    // swallowed, and the later steps do not run.
    open fun setPlayer() {
        try {
            analyticsEventPublisher.onNext("Interaction" to HashMap())
            minimizeVideoScreen()
            setDragView()
            setDropView()
            showVideoInteraction()
            setUpNudge(setPlayerData!!.activity)
        } catch (ex: RuntimeException) {
        }

    }

    open fun showVideoInteraction() {
        // Emits the negation of pauseVideo. For example, pauseVideo true emits false.
        playExoPlayerPublisher.onNext(!this.setPlayerData!!.activityReponse.pauseVideo!!)
        relative_layout_drag_parent.visibility = View.VISIBLE
        rl_drop.visibility = View.VISIBLE
        showCloseButtonPublisher.onNext(true)
    }

    // Reports the result, hides the interaction views and tells the host to restore the video.
    // When a nudge is running, it also asks the host to restart the activity.
    open fun closeVideoInteraction() {
        // Seconds since the epoch
        val epochTime = (Date().time) / Constants.MILLIS_TO_SECONDS_DIVISIBILITY_CONSTANT
        // With no attempts and an empty list, SKIPPED makes the size 1, so a status is still
        // emitted unless a nudge is running.
        if (attemptCount == 0) {
            interactionStatus.add("SKIPPED")
        }
        if (interactionStatus.size > 0 && !isNudgeRunning) {
            val status = ActivityStatus(this.setPlayerData!!.activityReponse!!.activityId!!, this.setPlayerData!!.activityReponse!!.childEnglishActivityId!!, epochTime, interactionStatus.toMutableList())
            UpdatePendingActionPublisher.onNext(status)
        }
        relative_layout_drag_parent.visibility = View.GONE
        rl_drop.visibility = View.GONE
        gratificationScreen.visibility = View.GONE
        showCloseButtonPublisher.onNext(false)
        minimizeVideoscreenPublisher.onNext(false)
        activityCompletePublisher.onNext(this)
        playExoPlayerPublisher.onNext(true)
        // The flag is cleared only after 3 s, so speak calls in that window are still silenced.
        if (isNudgeRunning) {
            Observable.timer(3000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                isNudgeRunning = false
            }
            playExoPlayerPublisher.onNext(true)
            if (context != null) {
                // The restart request goes out only while the activity is still alive.
                if (!(context as Activity).isDestroyed) {
                    restartActivityPublisher.onNext(setPlayerData!!.activityReponse)
                }
            }
        }
        decreaseExoplayerVolume.onNext(false)
    }

    // Plays the correct-answer sound and counts one finished word. For example, with
    // totalWordsCount 3, the third call starts the timed close.
    open fun checkIfAllDropsAreDone(interactionData: ActivityResponse?) {
        CommonUtils.stopMusic2()
        CommonUtils.playMusic2(context, R.raw.correct_answer, false)
        doneWordCount += 1
        if (doneWordCount == totalWordsCount) {
            if (attemptCount > 1) {
                interactionStatus.add("CORRECT")
            }
            closeVideoInteractionAfterSeconds(interactionData)
        }
    }

    // Passes null, so no correct voice-over plays. The close completes after 1 + 2 + 3 = 6 s.
    open fun correctAnswerAnimation(textView: TextView) {
        Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            closeVideoInteractionAfterSeconds(null)
        }
    }

    // The shake is not kept after it ends. The view is re-enabled once the animation finishes.
    open fun wrongAnswerAnimation(view: View) {
        CommonUtils.stopMusic2()
        CommonUtils.playMusic2(context, R.raw.wrong_answer, false)
        val anim = AnimationUtils.loadAnimation(context, R.anim.shake_anim)
        anim.fillAfter = false
        view.startAnimation(anim)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                view.isEnabled = true
            }

            override fun onAnimationRepeat(animation: Animation?) {
                // Nothing required to be implemented here.
            }
        })
    }

    // Timeline: at 2 s the gratification screen shows, and speakCorrectAnswerVo's own 2 s timer
    // plays the voice-over at about the same time. At 5 s the interaction closes and recording
    // stops.
    open fun closeVideoInteractionAfterSeconds(interactionData: ActivityResponse?) {
        if (interactionData != null && !isNudgeRunning) {
            speakCorrectAnswerVo(interactionData)
        }
        // Show the gratification screen, then close the interaction a few seconds later
        Observable.timer(2000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            gratificationScreen.visibility = View.VISIBLE
            Observable.timer(3000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                if (context != null) {
                    closeVideoInteraction()
                    context.stopRecording()
                }
            }
        }
    }

    // Reads the language from the preferences rather than from selectedLanguage, and is not gated
    // by isNudgeRunning. The URL is baseSpeechUrl followed by the first help speech.
    fun speakNudgeVo(interactionData: ActivityResponse) {
        if (lattuPreferenceManager.selectedLanguage == "en" && interactionData.speech!!.en!!.helpSpeeches!![0] != null) {
            speakUrlRecording.onNext(interactionData.speech!!.en!!.baseSpeechUrl + interactionData.speech!!.en!!.helpSpeeches!![0])
        }
        if (lattuPreferenceManager.selectedLanguage == "hi" && interactionData.speech!!.hi!!.helpSpeeches!![0] != null) {
            speakUrlRecording.onNext(interactionData.speech!!.hi!!.baseSpeechUrl + interactionData.speech!!.hi!!.helpSpeeches!![0])
        }
    }

    // English uses wordAudioUrlEn and Hindi uses wordAudioUrlEnHi. Other languages, or a null URL,
    // play nothing.
    fun speakOptionVo(answeroption: AnswerOptions) {
        if (!isNudgeRunning) {
            if (selectedLanguage == "en" && answeroption.wordAudioUrlEn != null) {
                speakUrlRecording.onNext(answeroption.wordAudioUrlEn!!)
            } else if (selectedLanguage == "hi" && answeroption.wordAudioUrlEnHi != null) {
                speakUrlRecording.onNext(answeroption.wordAudioUrlEnHi!!)
            }
        }
    }

    // The count is updated inside the 1 s timer, so every second wrong attempt plays the first
    // on-wrong speech. For example, the first call makes the count 1 and plays nothing, and the
    // second makes it 2, resets it to 0 and plays.
    fun speakWrongAttemptVo(interactionData: ActivityResponse) {
        if (!isNudgeRunning) {
            Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                wrongAttemptCount += 1
                if (wrongAttemptCount == 2) {
                    wrongAttemptCount = 0
                    if (selectedLanguage == "en" && interactionData.speech!!.en!!.onWrongSpeeches!![0] != null) {
                        speakUrlRecording.onNext(interactionData.speech!!.en!!.baseSpeechUrl + interactionData.speech!!.en!!.onWrongSpeeches!![0])
                    }
                    if (selectedLanguage == "hi" && interactionData.speech!!.hi!!.onWrongSpeeches!![0] != null) {
                        speakUrlRecording.onNext(interactionData.speech!!.hi!!.baseSpeechUrl + interactionData.speech!!.hi!!.onWrongSpeeches!![0])
                    }
                }
            }
        }
    }

    // Delayed 2 s so the speech starts together with the gratification screen shown by
    // closeVideoInteractionAfterSeconds.
    fun speakCorrectAnswerVo(interactionData: ActivityResponse) {
        if (!isNudgeRunning) {
            Observable.timer(2000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                if (selectedLanguage == "en" && interactionData.speech!!.en!!.onCorrectSpeeches!![0] != null) {
                    speakUrlRecording.onNext(interactionData.speech!!.en!!.baseSpeechUrl + interactionData.speech!!.en!!.onCorrectSpeeches!![0])
                }
                if (selectedLanguage == "hi" && interactionData.speech!!.hi!!.onCorrectSpeeches!![0] != null) {
                    speakUrlRecording.onNext(interactionData.speech!!.hi!!.baseSpeechUrl + interactionData.speech!!.hi!!.onCorrectSpeeches!![0])
                }
            }
        }
    }
}
