/*
 * A quiz screen shows shuffled answer images in a grid and checks a tapped image's option text
 * against the target word. The host's publishers are taken in onAttach, the layout is inflated in
 * onCreateView, and onActivityCreated reads the ImageSelect data, speaks a prompt and then calls
 * setDropView, which builds the adapter. The adapter's getView registers each card in
 * mutableListOfCardViews and routes clicks to validateCardViewClick. A correct tap swaps the grid
 * for one enlarged green-bordered card and publishes an ActivityStatus after a delay. A wrong tap
 * shakes the card and, in practice mode, locks every card and skips the question.
 */
package com.belvavik.android.course.english

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView

import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.belvavik.android.R
import com.belvavik.android.common.ActivityStatus
import com.belvavik.android.common.AnswerOptions
import com.belvavik.android.common.ImageSelect
import com.belvavik.android.config.App
import com.belvavik.android.media.VideoActivity
import com.belvavik.android.media.VideoNavigateProvider
import com.belvavik.android.utils.Constants
import com.belvavik.android.utils.dpToPixel

import io.reactivex.subjects.PublishSubject

import java.util.Date
import java.util.HashMap

import kotterknife.bindView

class ImageSelectEndVideoActivity : EndInteractionParent() {
    private var interactionData: ImageSelect? = null
    /**
     * These start as local subjects and are replaced in onAttach only when the host is a
     * VideoNavigateProvider; otherwise the local ones stay in use.
     */
    private var endInteractionCompletedPublisher = PublishSubject.create<ActivityStatus>()
    private var wrongAttemptPublishSubject = PublishSubject.create<Unit>()
    private var speakurlRecordingPublisher = PublishSubject.create<String>()
    /**
     * Each call to the adapter's getView appends the card it builds, so disableAllCardViews
     * reaches every card the grid has asked for.
     */
    var mutableListOfCardViews = mutableListOf<CardView>()

    private val recyclerView by bindView<GridView>(R.id.recyclerView)
    private val correctansView by bindView<CardView>(R.id.correctAnsView)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is VideoNavigateProvider) {
            endInteractionCompletedPublisher = context.endInteractionCompletePublisher
            speakurlRecordingPublisher = context.speakUrlRecordingPublisher()
            wrongAttemptPublishSubject = context.wrongAttemptPublishSubject
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_image_select_end_video_activity, container, false)
    }

    /**
     * The grid is shown and the single correct-answer card is hidden before anything else. All
     * setup needs both setPlayerData and its activityReponse to be non-null, and the response is
     * cast to ImageSelect. On the first run outside practice mode, the help speech plays once and
     * a preference flag stops it from playing again. In every other case the question prompt is
     * sent to the speak-sentence publisher.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerView.visibility = View.VISIBLE
        correctansView.visibility = View.GONE
        if (setPlayerData != null && setPlayerData!!.activityReponse != null) {
            if (activity is EnglishPracticeActivity) {
                eventLogger!!.logEvent("Practice_Questions_Image_Select")
            }
            interactionData = setPlayerData!!.activityReponse as ImageSelect
            if (!App.lattuPreferenceManager!!.endVideoImageSelectInteractionNugge)
                if (activity !is EnglishPracticeActivity) {
                    App.lattuPreferenceManager!!.endVideoImageSelectInteractionNugge = true
                    speakHelpSpeech()
                } else
                    getspeakSentenceRecordingPublisher().onNext(interactionData!!.questionPrompt!!)
            else
                getspeakSentenceRecordingPublisher().onNext(interactionData!!.questionPrompt!!)
            setDropView()
        }
    }


    /**
     * The options are shuffled again on each call. Half the option count becomes the column count,
     * so 4 options give 2 columns of 2 and 6 options give 3 columns.
     */
    override fun setDropView() {
        if (activity != null && !activity!!.isDestroyed) {
            val optionList = interactionData!!.answer!!.answers!!.shuffled()
            recyclerView.numColumns = optionList.size / 2
            val adapter = ImageSelectAdapter(
                this,
                this,
                activity!!,
                optionList
            )
            recyclerView.adapter = adapter
        }
    }


    /**
     * Every tap raises attemptCount and appends CORRECT or INCORRECT to interactionStatus. The
     * list therefore records the whole attempt history that later goes into ActivityStatus. An
     * analytics event with the chosen and right words is logged for each tap.
     */
    fun validateCardViewClick(
        cardView: CardView,
        option: AnswerOptions,
        interactionData: ImageSelect
    ) {
        attemptCount++
        var isCorrect = true
        // The match ignores case: an optionText of "Cat" matches the word "CAT" because both sides
        // are uppercased.
        if (option.optionText.toString().uppercase() == interactionData.word!!.word!!.uppercase()) {
            if (activity is EnglishPracticeActivity) {
                disableAllCardViews()
            }
            interactionStatus.add("CORRECT")
            correctAns(option)
        } else {
            if (activity is VideoActivity) {
                speakWrongAttemptVo(interactionData)
            }
            interactionStatus.add("INCORRECT")
            isCorrect = false
            // The card stays disabled while it shakes so repeated taps cannot add attempts; it is
            // re-enabled when the animation ends. In practice mode a wrong answer skips the
            // question, so every card is locked at once.
            cardView.isEnabled = false
            if (activity is EnglishPracticeActivity) {
                disableAllCardViews()
            }
            val imageView = cardView.getChildAt(0) as ImageView
            wrongAnswerAnimation(cardView, imageView)
        }
        val props = HashMap<String, Any>()
        props["right_word"] = interactionData.word!!.word!!
        props["selected_word"] = option.optionText.toString()
        props["is_correct"] = isCorrect
        props["type"] = "WORD_SELECT"
        eventLogger?.logEvents("Interaction_Identify", props)
    }

    /**
     * The grid is hidden and the tapped image is shown alone with a green border. In video mode
     * the correct-answer voice-over starts after 1000 ms.
     */
    private fun correctAns(option: AnswerOptions) {
        recyclerView.visibility = View.GONE
        correctansView.visibility = View.VISIBLE
        val imageView1 = correctansView.getChildAt(0) as ImageView
        Glide.with(activity!!).load(option.option).thumbnail(0.1f).into(imageView1)
        imageView1.background = resources.getDrawable(R.drawable.abc_oval_shape_border_green)


        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (activity is VideoActivity) {
                    speakCorrectAnswerVo(interactionData!!)
                }
            }
        }, 1000L)
        // The timestamp is the current time divided by the constant from Constants.
        val activityStatus: ActivityStatus?
        activityStatus = ActivityStatus(
            interactionData!!.activityId!!,
            interactionData!!.childEnglishActivityId!!,
            Date().time / Constants.MILLIS_TO_SECONDS_DIVISIBILITY_CONSTANT,
            interactionStatus
        )



        // isSkipped is set when a wrong practice answer schedules a skip, and this check stops a
        // completion from being published after that. The completion follows after 1500 ms in
        // video mode and after 500 ms otherwise.
        if (!isSkipped) {
            when (activity) {
                is VideoActivity -> {
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            getEndInteractioncompletePublisher().onNext(activityStatus)

                        }
                    }, 1500L)
                }
                else -> {

                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            getEndInteractioncompletePublisher().onNext(activityStatus)

                        }
                    }, 500L)
                }
            }
        }


    }

    /**
     * With fillAfter set to false, the card returns to its original position once the shake ends.
     * The red border is applied before the animation starts.
     */
    private fun wrongAnswerAnimation(cardview: CardView, imageview: ImageView) {
        val animation = AnimationUtils.loadAnimation(activity, R.anim.shake_anim)
        animation.fillAfter = false




        imageview.background = resources.getDrawable(R.drawable.abc_oval_shape_border_red)
        cardview.startAnimation(animation)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationRepeat(animation: Animation?) {

            }

            // The card is re-enabled here, but in practice mode disableAllCardViews runs right
            // after and locks it again. isSkipped makes sure skipQuestion is scheduled only once,
            // one second later. The white background then replaces the red border.
            override fun onAnimationEnd(animation: Animation?) {
                cardview.setEnabled(true)
                // In practice mode a wrong answer locks the options and skips the question
                when (activity) {
                    is EnglishPracticeActivity -> {
                        disableAllCardViews()
                        if (!isSkipped) {
                            isSkipped = true
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    skipQuestion()
                                }
                            }, 1000L)
                        }
                    }
                }
                imageview.setBackgroundColor(resources.getColor(R.color.white))

            }
        })


    }


    fun disableAllCardViews() {
        var index = 0
        while (index <= mutableListOfCardViews.size - 1) {
            mutableListOfCardViews[index].setEnabled(false)
            index++
        }
    }

    /**
     * setDropView passes the same fragment as both owner and imageSelectEndVideoActivity, and
     * getView reads only owner.
     */
    class ImageSelectAdapter(
        private val owner: ImageSelectEndVideoActivity,
        var imageSelectEndVideoActivity: ImageSelectEndVideoActivity,
        var context: Context?,
        var optionList: List<AnswerOptions>?
    ) : BaseAdapter() {

        override fun getCount(): Int {
            return optionList!!.size
        }

        override fun getItem(position: Int): Any {
            return optionList!![position]
        }

        override fun getItemId(position: Int): Long {
            return ((position).toLong())
        }

        /**
         * convertView is ignored, so every call inflates a fresh card, tags it with its answerId
         * and registers it with owner. The image's minimum height is half of owner.screenHeight
         * minus the pixel value dpToPixel returns for 55.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val option = optionList!![position]
            val cardView: CardView =
                (owner.activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                    R.layout.layout_end_video_image_select_item, null
                ) as CardView
            val imgView = cardView.getChildAt(0) as ImageView


            cardView.tag = option.answerId

            imgView.minimumHeight =
                owner.screenHeight / 2 - dpToPixel(context!!, 55, context!!)

            owner.mutableListOfCardViews.add(cardView)


            // The image is loaded only while the host activity exists and is not destroyed. A
            // RuntimeException from the load is swallowed, so the card is still returned, just
            // without its image.
            if (owner.activity != null) {
                if (!owner.activity!!.isDestroyed)
                  try {
                     Glide.with(owner.activity!!).load(option.option).thumbnail(0.1f).into(imgView)
                    }
                 catch (e: RuntimeException) {
                    }
            }

            cardView.setOnClickListener(object : View.OnClickListener {


                // The option's voice-over is requested first, and then the tap is validated
                // against owner's current interaction data.
                override fun onClick(v: View?) {
                    owner.speakOptionVo(option)
                    owner.validateCardViewClick(
                        cardView, option,
                        owner.interactionData!!
                    )
                }
            })
            return cardView
        }
    }

    /**
     * These three overrides are left empty, so spoken words, the end of a recording and drag setup
     * cause no action on this screen.
     */
    override fun spokenWord(string: String) {

    }

    override fun speechRecordingeEnded() {

    }

    override fun setDragView() {
    }


}
