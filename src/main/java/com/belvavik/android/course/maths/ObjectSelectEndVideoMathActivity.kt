/*
 * Shows a math question's choices as shuffled cards in a near-square grid, then ends the question
 * on the first tap: a correct choice, or the end of a wrong choice's shake. onActivityCreated
 * stores the question, schedules speech of its text and calls setDropView, which gives the choices
 * to ObjectSelectAdapter. Each card built by the adapter is added to mutableListOfCardViews, and a
 * tap on it goes to validateCardViewClick. A correct tap shows the choice in correctAnsView and
 * publishes its status after 1.5 seconds. A wrong tap shakes the card and then skips the question.
 * The interactionStatus list and the isSkipped flag are shared with the parent.
 */
package com.belvavik.android.course.maths

import android.annotation.SuppressLint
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
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.belvavik.android.R
import com.belvavik.android.common.ActivityStatus
import com.belvavik.android.common.MathChoiceObject
import com.belvavik.android.common.MathQuestion
import com.belvavik.android.course.english.EnglishPracticeActivity
import com.belvavik.android.utils.dpToPixel

import java.util.Date

import kotlin.math.sqrt

import kotterknife.bindView

class ObjectSelectEndVideoMathActivity : MathQuestionParent() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_object_select_end_video_math_question, container, false)
    }

    /**
     * The grid of choice cards; correctAns hides it and shows correctAnsView in its place.
     */
    private val recyclerView by bindView<GridView>(R.id.recyclerView)
    private val correctAnsView by bindView<CardView>(R.id.correctAnsView)

    /**
     * Assigned in onActivityCreated before setDropView runs; the card click handler and correctAns
     * read it with !!, so no card can be tapped before it is set.
     */
    private var interactionData: MathQuestion? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerView.visibility = View.VISIBLE
        correctAnsView.visibility = View.GONE

        eventLogger?.apply {
            logEvent("object_select_math")
            var data = HashMap<String, Any>()
            mathQuestionData?.let {
                // Whenever mathQuestionData is present, these !! calls require questionResponse
                // and its questionObj to be non-null. That holds even though the block below
                // checks questionResponse for null.
                data.put("question_id", it.questionResponse!!.questionId.toString())
                data.put("question_text", it.questionResponse!!.questionObj!!.text.toString())
            }
            analyticsEventPublisher.onNext(Pair("Interaction_Identify_Presented", data))
        }

        mathQuestionData?.let { interactionData ->
            interactionData.questionResponse?.let {
                if (activity is EnglishPracticeActivity) {
                    eventLogger!!.apply {
                        logEvent("Practice_Questions_Image_Select")
                    }
                }

                this.interactionData = interactionData.questionResponse!!

                // The question text goes to the speech publisher one second after the view is set
                // up, not at once.
                Handler().postDelayed({
                    getspeakSentenceRecordingPublisher().onNext(this.interactionData!!.questionObj!!.text!!)
                }, 1000)

                setDropView()
            }
        }

    }

    override fun setDropView() {
        activity?.let { activity ->
            if (!activity.isDestroyed) {
                // shuffled returns a new random order, so the card order can differ each time
                // setDropView runs. A question with no choices list throws here.
                val list = interactionData?.choiceObject?.shuffled()!!

                // Lay the choices out in a roughly square grid
                val noOfColumns = Math.ceil(sqrt(list.size.toDouble())).toInt()

                // For 5 choices, sqrt(5) ≈ 2.24 rounds up to 3 columns, giving two rows. For 4
                // choices the grid is 2 by 2.
                recyclerView.numColumns = noOfColumns

                // The choice count is passed as numOfDefinedItems and becomes the adapter's
                // noOfChoices, which sets the card height.
                val objectSelectAdapter = ObjectSelectAdapter(
                    this@ObjectSelectEndVideoMathActivity,
                    this@ObjectSelectEndVideoMathActivity,
                    this@ObjectSelectEndVideoMathActivity.activity,
                    list,
                    list.size
                )
                recyclerView.adapter = objectSelectAdapter
            }
        }

    }


    override fun setDragView() {

    }

    /**
     * Filled by the adapter's getView and walked by disableAllCardViews. getView appends on every
     * call, so any card the grid asks for again is added again.
     */
    var mutableListOfCardViews = mutableListOf<CardView>()

    class ObjectSelectAdapter(
        private val outerActivity: ObjectSelectEndVideoMathActivity,
        var imageSelectEndVideoActivity: ObjectSelectEndVideoMathActivity,
        var context: Context?,
        var optionList: List<MathChoiceObject>?,
        numOfDefinedItems: Int?
    ) : BaseAdapter() {

        // The 3 is always replaced in init by the constructor value. A null value makes getView
        // throw at noOfChoices!!.
        var noOfChoices: Int? = 3

        init {
            this.noOfChoices = numOfDefinedItems
        }

        override fun getCount(): Int {
            return optionList!!.size
        }

        override fun getItem(pos: Int): Any {
            return optionList!![pos]
        }

        override fun getItemId(pos: Int): Long {
            return pos.toLong()
        }

        @SuppressLint("WrongConstant", "ResourceType")
        override fun getView(position: Int, readView: View?, parent: ViewGroup?): View {
            val option = optionList!![position]
            val inflater =
                outerActivity.activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            val cardView = inflater.inflate(R.layout.item_object_select, null) as CardView
            cardView.tag = option.choiceId

            val imageView = cardView.findViewById<ImageView>(R.id.imageView)
            val textView = cardView.findViewById<TextView>(R.id.choiceText)

            // With 2 choices the image is at least the full screen height minus twice the 55 dp
            // value from dpToPixel. With 3 or more it is at least half the screen height minus one
            // such value.
            noOfChoices!!.let {
                if (it < 3) {
                    imageView.minimumHeight =
                        (outerActivity.screenHeight) - dpToPixel(context!!, 55, this@ObjectSelectAdapter.context!!) * 2
                } else {
                    imageView.minimumHeight =
                        (outerActivity.screenHeight / 2) - dpToPixel(context!!, 55, this@ObjectSelectAdapter.context!!)
                }
            }

            outerActivity.mutableListOfCardViews.add(cardView!!)

            // thisView holds the shown image or text view. It stays null if the host activity is
            // gone, destroyed or a RuntimeException is thrown below, and then a tap on the card
            // does nothing.
            var thisView: View? = null

            outerActivity.activity?.let {
                if (!it.isDestroyed) {
                    try {
                        // The type is compared case-insensitively; any type other than IMG is
                        // shown as text.
                        when (option.choiceType.toString().uppercase()) {
                            "IMG" -> {
                                imageView.visibility = View.VISIBLE
                                textView.visibility = View.GONE
                                thisView = imageView

                                // thumbnail(0.1f) shows a one-tenth-size version of the image
                                // while the full image loads.
                                Glide.with(outerActivity.activity)
                                    .load(option.choice)
                                    .thumbnail(0.1f)
                                    .into(imageView)
                            }
                            else -> {
                                thisView = textView
                                imageView.visibility = View.GONE
                                textView.visibility = View.VISIBLE

                                textView.text = option.choice
                            }

                        }
                    } catch (e: RuntimeException) {
                    }
                }
            }

            cardView.setOnClickListener {
                thisView?.let { elem ->
                    outerActivity.validateCardViewClick(cardView, option, outerActivity.interactionData!!, elem)
                }
            }


            return cardView
        }
    }

    /**
     * Every tap raises attemptCount and adds one result to interactionStatus. Which branch runs
     * depends only on the choice's isCorrect, which must be non-null.
     */
    fun validateCardViewClick(
        cardView: CardView,
        option: MathChoiceObject,
        interactionData: MathQuestion,
        clickView: View
    ) {

        attemptCount++

        if (option.isCorrect!!) {
            // All cards are disabled first, so no second tap is taken while the completion publish
            // waits.
            disableAllCardViews()
            interactionStatus.add("CORRECT")

            correctAns(option)
        } else {
            interactionStatus.add("INCORRECT")
            // The wrong card is disabled during its shake. The onAnimationEnd handler re-enables
            // it and then disables it again along with every other card.
            cardView.setEnabled(false)
            wrongAnswerAnimation(cardView, clickView)
        }
    }


    /**
     * Replaces the grid with a single card that shows the chosen answer with a green border. It
     * then queues the completion status for the interaction.
     */
    private fun correctAns(option: MathChoiceObject) {
        recyclerView.visibility = View.GONE
        correctAnsView.visibility = View.VISIBLE

        val textView = correctAnsView.findViewById<TextView>(R.id.correctAnsTextView)
        val imageView = correctAnsView.findViewById<ImageView>(R.id.correctAnsImageView)
        when (option.choiceType.toString().uppercase()) {
            "IMG" -> {
                textView.visibility = View.GONE
                imageView.visibility = View.VISIBLE

                Glide.with(activity)
                    .load(option.choice)
                    .thumbnail(0.1f)
                    .into(imageView)

                imageView.background = resources.getDrawable(R.drawable.abc_oval_shape_border_green)
            }
            else -> {
                textView.visibility = View.VISIBLE
                imageView.visibility = View.GONE
                textView.setText(option.choice)
                textView.background = resources.getDrawable(R.drawable.abc_oval_shape_border_green)
            }

        }

        // The timestamp is in epoch seconds, from milliseconds divided by 1000. interactionStatus
        // holds every result recorded for this question so far.
        val activityStatus = ActivityStatus(
            interactionData!!.questionId!!,
            interactionData!!.childQuestionId!!,
            Date().time / 1000,
            interactionStatus
        )

        // The completion status is published only when the question was not skipped by the time
        // it is due, which keeps a question from being both completed and skipped.
        Handler().postDelayed({
            if (!isSkipped) {
                (endInteractioncompletePublisher).onNext(
                    activityStatus
                )
            }
        }, 1500)

    }


    /**
     * Marks the tapped view with a red border and shakes its card. When the shake ends, the
     * question is skipped one second later.
     */
    private fun wrongAnswerAnimation(cardView: CardView, clickView: View) {
        val shake = AnimationUtils.loadAnimation(activity, R.anim.shake_anim)
        // With fill-after off, the card returns to its resting position when the shake ends.
        shake.setFillAfter(false)

        clickView.background = resources.getDrawable(R.drawable.abc_oval_shape_border_red)
        cardView.startAnimation(shake)

        shake.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {
            }

            override fun onAnimationEnd(p0: Animation?) {
                // isSkipped lets only the first shake to end schedule skipQuestion, even if
                // several wrong cards were tapped.
                if (!isSkipped) {
                    isSkipped = true
                    Handler().postDelayed({
                        skipQuestion()
                    }, 1000)
                }

                // The clicked card's red border is cleared after the shake; disableAllCardViews
                // then disables it with the rest, so the ended question takes no more taps.
                cardView.setEnabled(true)
                clickView.setBackgroundColor(resources.getColor(R.color.white))
                disableAllCardViews()

            }

            override fun onAnimationStart(p0: Animation?) {
            }

        })
    }

    /**
     * Disables every card in mutableListOfCardViews. With an empty list the range 0..-1 is empty
     * and nothing happens.
     */
    fun disableAllCardViews() {
        for (i in 0..mutableListOfCardViews.size - 1) {
            mutableListOfCardViews[i].setEnabled(false)
        }
    }

}
