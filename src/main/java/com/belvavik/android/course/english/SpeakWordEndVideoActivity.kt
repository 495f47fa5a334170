/*
 * Runs a speak-the-word exercise at the end of a video. It shows a word from the ImageSelect
 * payload, plays a prompt, starts speech recording and grades each recognition result.
 * onViewCreated binds the views and the data. onActivityCreated then plays the prompt and
 * schedules the recording start. spokenWord appends a verdict to interactionStatus; a correct
 * answer, or a third entry, ends the interaction, reports an ActivityStatus and plays the word
 * audio. speechRecordingeEnded swaps the record button back in only while the interaction is still
 * running.
 */
package com.belvavik.android.course.english

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.belvavik.android.R
import com.belvavik.android.common.ActivityStatus
import com.belvavik.android.common.ImageSelect
import com.belvavik.android.config.App
import com.belvavik.android.media.VideoActivity
import com.belvavik.android.utils.Constants

import java.util.Date
import java.util.Locale

class SpeakWordEndVideoActivity : EndInteractionParent() {

    var staticAudioButton: ImageView? = null
    var animatedAudioButton: LottieAnimationView? = null
    private var data: ImageSelect? = null
    /**
     * Placeholder until the payload word is set; spokenWord compares against whatever this holds.
     */
    var word = "A"
    var wordToBeSpoken: TextView? = null
    var activityStatus: ActivityStatus? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_speak_word_audio_end_interaction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both early returns leave data null, so onActivityCreated also stops at its
        // questionPrompt check.
        if (activity == null || activity!!.isDestroyed) return


        if (setPlayerData == null) return


        eventLogger!!.logEvent("Interaction_Speech_Word")
        // The cast throws if activityReponse is not an ImageSelect.
        data = setPlayerData!!.activityReponse as ImageSelect
        wordToBeSpoken = view.findViewById(R.id.wordToBeSpoken)
        staticAudioButton = view.findViewById(R.id.staticAudioButton)
        // Tapping the header stops any playing audio and then replays the prompt through the
        // recording publisher.
        speakHeader.setOnClickListener {

            getStopListeningToAudioPublisher().onNext(Unit)
            getspeakSentenceRecordingPublisher().onNext(data!!.questionPrompt!!)
        }

        staticAudioButton!!.setOnClickListener {
            initialiseSpeech()
        }

        animatedAudioButton = view.findViewById(R.id.animatedAudioButton)

        val word = data?.word?.wordEn

        if (word != null) {
            // Only the first character is uppercased, e.g. "apple" becomes "Apple"; an empty word
            // would throw at get(0).
            this.word = word.get(0).uppercaseChar().toString() + word.substring(1)
            wordToBeSpoken!!.text = this.word
            questionPrompt!!.text = data!!.questionPrompt
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (data?.questionPrompt == null) return

        // While the preference is false, the longer help path runs and the flag is set, so later
        // runs take the one-second path.
        if (App.lattuPreferenceManager!!.endVideoSpeakImageInteractionNugge.not()) {

            App.lattuPreferenceManager!!.endVideoSpeakImageInteractionNugge = true

            if (activity is VideoActivity) {
                speakHelpSpeech()
            } else {
                getspeakSentenceRecordingPublisher().onNext(data!!.questionPrompt!!)

            }

            // The 8000 ms delay leaves room for the help speech before recording starts.
            Handler().postDelayed({
                initialiseSpeech()
            }, 8000)


        } else {
            getspeakSentenceRecordingPublisher().onNext(data!!.questionPrompt!!)
            Handler().postDelayed({
                initialiseSpeech()
            }, 1000)

        }
    }


    fun initialiseSpeech() {
        // Recording can be triggered by a delayed handler after the answer or after the view is
        // gone, so a finished interaction, a missing view or publisher make this a no-op.
        if (getInitialiseSpeechRecordingPublisher() == null || staticAudioButton == null || animatedAudioButton == null) return
        if (!isInteractionRunning || view == null) return
        // Emitting true requests recording, and the static button is replaced by the animated one
        // as a listening cue.
        getInitialiseSpeechRecordingPublisher().onNext(true)
        staticAudioButton!!.visibility = View.GONE
        animatedAudioButton!!.visibility = View.VISIBLE
    }

    /**
     * Reverses initialiseSpeech's button swap so the user can tap to record again.
     */
    fun makeSpeechRecordButtonVisible() {

        staticAudioButton!!.visibility = View.VISIBLE

        animatedAudioButton!!.visibility = View.GONE

    }

    /**
     * Shakes the word with a red border and resets it to white when the animation ends.
     */
    private fun wrongAnswerAnimation(view: TextView) {


        val animation = AnimationUtils.loadAnimation(activity, R.anim.shake_anim)

        animation.fillAfter = false
        view.background = (resources.getDrawable(R.drawable.abc_oval_shape_border_red))
        view.startAnimation(animation)



        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {

                // isSkipped makes the delayed skipQuestion fire only once, even if several
                // wrong-answer animations end.
                if (isSkipped.not()) {
                    isSkipped = true
                    Handler().postDelayed({

                        skipQuestion()
                    }, 500)

                }
                view.setBackgroundColor(resources.getColor(R.color.white))

            }

            override fun onAnimationStart(animation: Animation?) {}
        })
    }


    override fun spokenWord(spokenWord: String) {

        // Both strings are uppercased with the default locale, so isMatch sees case-insensitive
        // input.
        val spokenWord = spokenWord.uppercase(Locale.getDefault())
        val word = this.word.uppercase(Locale.getDefault())

        if (isMatch(spokenWord, word)) {
            wordToBeSpoken!!.background = resources.getDrawable(R.drawable.abc_oval_shape_border_green)
            interactionStatus.add(resources.getString(R.string.correct))
        } else {
            wrongAnswerAnimation(wordToBeSpoken!!)
            interactionStatus.add(resources.getString(R.string.incorrect))
        }

        // The timestamp is the current epoch milliseconds divided by
        // Constants.MILLIS_TO_SECONDS_DIVISIBILITY_CONSTANT.
        activityStatus = ActivityStatus(data!!.activityId!!, data!!.childEnglishActivityId!!, Date().time / Constants.MILLIS_TO_SECONDS_DIVISIBILITY_CONSTANT, interactionStatus)


        // Only the newest entry decides the outcome; earlier wrong answers don't block a later
        // correct one.
        if (interactionStatus[interactionStatus.size - 1] == resources.getString(R.string.correct)) {
            // Clearing isInteractionRunning first makes later initialiseSpeech and
            // speechRecordingeEnded calls no-ops.
            isInteractionRunning = false
            speakVo(data!!.word!!.wordAudioUrlEn, data!!.word!!.wordAudioUrlEnHi)
            interactionComplete(activityStatus!!)

            Handler().postDelayed({
                if (activity is VideoActivity)
                    speakCorrectAnswerVo(data!!)
            }, 1000)

            animatedAudioButton!!.visibility = View.GONE

        } else {

            // Counts every entry, so after "incorrect" three times the size is 3 and the
            // interaction ends as if answered.
            if (interactionStatus.size >= 3) {
                isInteractionRunning = false
                speakVo(data!!.word!!.wordAudioUrlEn, data!!.word!!.wordAudioUrlEnHi)
                interactionComplete(activityStatus!!)

                Handler().postDelayed({
                    if (activity is VideoActivity)
                        speakCorrectAnswerVo(data!!)
                }, 1000)

                animatedAudioButton!!.visibility = View.GONE

            } else {
                // Clears the border two seconds later so the next attempt starts with no
                // highlight.
                Handler().postDelayed({
                    wordToBeSpoken!!.background = null
                }, 2000)
            }

        }

    }

    override fun setDragView() {}
    override fun setDropView() {}

    /**
     * After completion the record button stays hidden, because this only restores it while the
     * interaction runs.
     */
    override fun speechRecordingeEnded() {
        if (isInteractionRunning) {
            makeSpeechRecordButtonVisible()
        }
    }
}
