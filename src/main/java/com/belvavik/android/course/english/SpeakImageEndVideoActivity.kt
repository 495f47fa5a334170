/*
 * Runs a speaking exercise in a Fragment: it shows a word's image, plays the prompt, and then
 * opens speech recording through shared publishers. onViewCreated must run first, because it reads
 * the ImageSelect data, binds the views and sets the target word. onActivityCreated then starts
 * recording after a delay. Each recognised result comes back through spokenWord, which adds
 * "correct" or "incorrect" to interactionStatus and rebuilds the ActivityStatus. The exercise ends
 * on a correct answer or after three attempts, and isInteractionRunning turns off the recording
 * and button callbacks after that.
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
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.belvavik.android.R
import com.belvavik.android.common.ActivityStatus
import com.belvavik.android.common.ImageSelect
import com.belvavik.android.config.App
import com.belvavik.android.media.VideoActivity
import com.belvavik.android.utils.Constants
import java.util.Date

class SpeakImageEndVideoActivity : EndInteractionParent() {

    /**
     * Holds "A" until onViewCreated replaces it with the uppercased English word. spokenWord
     * compares each answer against this value.
     */
    var word: String = "A"
    private var data: ImageSelect? = null
    var staticAudioButton: ImageView? = null
    var animatedAudioButton: LottieAnimationView? = null
    var activityStatus: ActivityStatus? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_speak_image_end_interaction, container, false)
    }

    var wordToBeSpoken: ImageView? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (this.activity != null) {
            if (!this.activity!!.isDestroyed) {

                // All setup depends on setPlayerData; if it is null, data stays null and
                // onActivityCreated does nothing. The cast throws if activityReponse is not an
                // ImageSelect.
                if (setPlayerData != null) {


                    eventLogger!!.logEvent("Interaction_Speech_Image")

                    data = setPlayerData!!.activityReponse as ImageSelect

                    wordToBeSpoken = view!!.findViewById(R.id.wordToBeSpoken)
                    staticAudioButton = view.findViewById(R.id.staticAudioButton)

                    // Tapping the header stops any playing audio and then replays the question
                    // prompt.
                    speakHeader.setOnClickListener {
                        getStopListeningToAudioPublisher().onNext(Unit)
                        getspeakSentenceRecordingPublisher().onNext(data!!.questionPrompt!!)
                    }

                    staticAudioButton!!.setOnClickListener { initialiseSpeech() }

                    animatedAudioButton =
                        view.findViewById(R.id.animatedAudioButton)

                    // A Glide failure is swallowed, so the screen stays up without the image.
                    // thumbnail(0.1f) shows a tenth-size version while the full image loads.
                    try {
                        Glide.with(activity!!).load(data!!.word!!.wordImgUrl).thumbnail(0.1f).into(
                            wordToBeSpoken!!
                        )
                    } catch (e: RuntimeException) {
                    }

                    // The word is replaced only when every link in the chain is non-null;
                    // otherwise spokenWord keeps comparing against "A".
                    if (data != null && data!!.word != null && data!!.word!!.wordEn != null) {


                        word = data!!.word!!.wordEn!!.uppercase()

                        questionPrompt!!.text = data!!.questionPrompt




                    }


                }
            }
        }

    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (data != null && data!!.questionPrompt != null) {

            // The flag is set right away, so the longer flow runs only once per install. In a
            // VideoActivity it plays the help speech, and elsewhere it plays the prompt; recording
            // then starts after 8000 ms. On later visits the prompt plays and recording starts
            // after 1000 ms.
            if (!App.lattuPreferenceManager!!.endVideoSpeakImageInteractionNugge) {
                App.lattuPreferenceManager!!.endVideoSpeakImageInteractionNugge = true

                if (activity is VideoActivity) {
                    speakHelpSpeech()
                } else {
                    getspeakSentenceRecordingPublisher().onNext(data!!.questionPrompt!!)
                }

                val handler = Handler()
                handler.postDelayed({
                    initialiseSpeech()
                }, 8000)

            } else {
                getspeakSentenceRecordingPublisher().onNext(data!!.questionPrompt!!)
                val handler = Handler()
                handler.postDelayed({ initialiseSpeech() }, 1000)
            }


        }
    }

    fun initialiseSpeech() {
        // Any null reference, a finished interaction or a view already gone makes this a no-op,
        // so a delayed call after the answer or after leaving the screen changes nothing.
        if (getInitialiseSpeechRecordingPublisher() != null && staticAudioButton != null && animatedAudioButton != null
            && isInteractionRunning && view != null) {
            getInitialiseSpeechRecordingPublisher().onNext(true)
            staticAudioButton!!.visibility = View.GONE
            animatedAudioButton!!.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the tappable static button again and hides the animation, so the user can start
     * another recording.
     */
    fun makeSpeechRecordButtonVisible() {
        if (staticAudioButton != null && animatedAudioButton != null) {
            staticAudioButton!!.visibility = View.VISIBLE
            animatedAudioButton!!.visibility = View.GONE
        }
    }

    /**
     * No dragging or dropping takes place in this exercise; these overrides exist only to satisfy
     * the parent.
     */
    override fun setDragView() {

    }

    override fun setDropView() {

    }

    /**
     * Both sides are uppercased before isMatch, so "cat" spoken against "CAT" compares as "CAT"
     * with "CAT". Every call adds one entry to interactionStatus.
     */
    override fun spokenWord(string: String) {
        val spokenString: String = string.uppercase()
        val actualWord: String = word.uppercase()

        val correct = isMatch(spokenString, actualWord)
        if (correct) {
            wordToBeSpoken!!.setBackground(resources.getDrawable(R.drawable.abc_oval_shape_border_green))
            if (activity is VideoActivity) {
                speakWeldoneSpeech()
            }

            interactionStatus.add(resources.getString(R.string.correct))
        } else {
            if (activity is VideoActivity) {
                speakWrongAttempSpeech()
            }
            wrongAnswerAnimation(wordToBeSpoken!!)

            interactionStatus.add(resources.getString(R.string.incorrect))
        }
        // The timestamp is the current time in milliseconds divided by the constant. The status is
        // rebuilt on every attempt with the full list of results so far.
        activityStatus = ActivityStatus(
            data!!.activityId!!,
            data!!.childEnglishActivityId!!,
            Date().time / Constants.MILLIS_TO_SECONDS_DIVISIBILITY_CONSTANT,
            interactionStatus
        )

        // The exercise finishes when the latest entry is correct. It also finishes once three
        // entries exist, e.g. incorrect, incorrect, incorrect, and then plays the word's audio.
        // Otherwise the green or red border is cleared after 2000 ms so the user can try again.
        if (interactionStatus.get(interactionStatus.size - 1) == resources.getString(R.string.correct)) {
            isInteractionRunning = false
            interactionComplete(activityStatus!!)
            animatedAudioButton!!.visibility = View.GONE
        } else if (interactionStatus.size >= 3) {
            isInteractionRunning = false
            speakVo(data!!.word!!.wordAudioUrlEn, data!!.word!!.wordAudioUrlEnHi)
            interactionComplete(activityStatus!!)
            animatedAudioButton!!.visibility = View.GONE
        } else {
            val handler = Handler()
            handler.postDelayed({ wordToBeSpoken!!.setBackground(null) }, 2000)
        }

    }

    /**
     * Draws a red border and shakes the image. fillAfter is false, so the image returns to its
     * place when the shake ends.
     */
    private fun wrongAnswerAnimation(imageView: ImageView) {
        val animation: Animation = AnimationUtils.loadAnimation(this.activity, R.anim.shake_anim)

        animation.fillAfter = false
        imageView.setBackground(resources.getDrawable(R.drawable.abc_oval_shape_border_red))
        imageView.startAnimation(animation)

        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            // isSkipped makes skipQuestion run at most once, 500 ms after the first shake ends.
            // The background is reset to white after every shake.
            override fun onAnimationEnd(animation: Animation) {
                if (!isSkipped) {
                    isSkipped = true
                    Handler().postDelayed({ skipQuestion() }, 500)
                }
                imageView.setBackgroundColor(resources.getColor(R.color.white))

            }

            override fun onAnimationRepeat(animation: Animation) {}
        })


    }

    /**
     * After the exercise has finished, the static button stays hidden so no new attempt can start.
     */
    override fun speechRecordingeEnded() {
        if (isInteractionRunning) {
            makeSpeechRecordButtonVisible()
        }


    }


}
