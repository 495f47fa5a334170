/*
 * A fragment that asks a word-select question: it shows the word's image and a grid of shuffled
 * answer options, then checks the option the user taps. onAttach takes the speak and wrong-attempt
 * publishers from the host when it is a VideoNavigateProvider. onActivityCreated reads the
 * WordSelect response, loads the image, fills the grid, and then emits the question prompt. The
 * adapter registers every option TextView in mutableListOfTextViews and routes taps to
 * validateTextViewClick. A correct tap locks all options and runs the green animation. A wrong tap
 * locks them, shakes the chosen one, and skips the question 1500 ms later.
 */
package com.belvavik.android.course.english

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.belvavik.android.R
import com.belvavik.android.common.AnswerOptions
import com.belvavik.android.common.WordSelect
import com.belvavik.android.media.VideoNavigateProvider
import com.belvavik.android.utils.dpToPixel

import io.reactivex.subjects.PublishSubject

import kotterknife.bindView

class WordSelectEndVideoActivity : EndInteractionParent() {


    /**
     * These default subjects are replaced in onAttach only when the host implements
     * VideoNavigateProvider.
     */
    private var wrongAttemptPublishSubject = PublishSubject.create<Unit>()
    private var speakurlRecordingPublisher = PublishSubject.create<String>()

    private val iv_image: ImageView by bindView(R.id.iv_image)
    private val recyclerView: GridView by bindView(R.id.recyclerView)

    var data: WordSelect? = null
    var interactionData: WordSelect? = null

    /**
     * Grows by one on every getView call and is never cleared; disableAllTextViews walks all of
     * it.
     */
    var mutableListOfTextViews: MutableList<TextView> = ArrayList()
    var tapCount: Int = 0

    /**
     * Reaches 1 on the first tap, right or wrong. Later wrong taps leave it at 1, and each correct
     * tap adds one: wrong, wrong, correct gives 1, 1, 2.
     */
    var wrongCount = 0


    override fun onAttach(context: Context) {
        super.onAttach(context)
        when (context) {
            is VideoNavigateProvider -> {
                this.speakurlRecordingPublisher = context.speakUrlRecordingPublisher()
                this.wrongAttemptPublishSubject = context.wrongAttemptPublishSubject
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.layout_word_select_end_video_activity, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without player data or its response, nothing is logged, bound or spoken.
        if (setPlayerData == null || setPlayerData!!.activityReponse == null) return
        eventLogger!!.logEvent("Practice_Questions_Word_Select")

        // The cast throws if the response is some other type, and the two view setups below read
        // interactionData, so it must be set first.
        interactionData = setPlayerData!!.activityReponse as WordSelect
        setDragView()
        setDropView()

        // The prompt is sent only after both views are bound; the !! throws if questionPrompt is
        // null.
        getspeakSentenceRecordingPublisher().onNext(interactionData!!.questionPrompt!!)
    }

    override fun setDragView() {
        activity?.let { context ->
            if (context.isDestroyed) return
            // Any RuntimeException from the image load is swallowed, so the image simply stays
            // empty.
            try {
                Glide.with(context)
                    .load(interactionData!!.word!!.wordImgUrl)
                    .thumbnail(0.1f)
                    .into(iv_image)
            } catch (e: RuntimeException) {
            }
        }
    }

    override fun setDropView() {
        activity?.let { context ->
            if (context.isDestroyed) return
            // A fifth of the screen width, e.g. 1080 px gives 216.
            val columnWidth = (screenWidth * .20).toInt()


            // The options are shuffled on each call, so their order differs each time the grid is
            // built. A missing answer list throws here.
            val answerOptionsList = interactionData!!.answer!!.answers!!.shuffled()
            val wordSelectAdapter = WordSelectAdapter(
                this,
                this,
                context,
                answerOptionsList,
                columnWidth
            )
            recyclerView.adapter = wordSelectAdapter
        }
    }

    /**
     * getView ignores convertView and inflates a fresh option view for each call; item ids are
     * just positions.
     */
    class WordSelectAdapter(
        private val activity: WordSelectEndVideoActivity,
        var wordSelectEndVideoActivity: WordSelectEndVideoActivity,
        var context: Context?,
        var optionList: List<AnswerOptions>?,
        var textWidth: Int
    ) : BaseAdapter() {

        override fun getCount(): Int {
            return optionList!!.size
        }

        override fun getItem(position: Int): Any {
            return optionList!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val answerData = optionList!![position]
            val relativeLayout = getDragTextView()
            // The tag carries the option's answerId, and the text shows its option string.
            relativeLayout.tag = answerData.answerId

            val textView = relativeLayout.getChildAt(0) as TextView
            // Registering the view here is what lets disableAllTextViews lock it after an answer.
            activity.mutableListOfTextViews.add(textView)
            textView.text = answerData.option

            // The option is spoken before it is judged.
            textView.setOnClickListener {
                activity.speakOptionVo(answerData)
                activity.validateTextViewClick(textView, activity.interactionData!!)
            }
            return relativeLayout
        }

        private fun getDragTextView(): ConstraintLayout {
            // The item is inflated with no parent, so its TextView gets explicit params: 150 dp
            // wide and wrap-content high.
            val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout =
                inflater.inflate(R.layout.item_word_select_end_video_activity, null) as ConstraintLayout
            val textView = layout.findViewById<TextView>(R.id.iv_image_bg)
            val params = ConstraintLayout.LayoutParams(
                context!!.dpToPixel(150, context!!),
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            textView.layoutParams = params
            textView.setPadding(5, 10, 5, 10)
            textView.setTextColor(context!!.resources.getColor(R.color.black))
            textView.gravity = Gravity.CENTER
            textView.textSize = 24f
            return layout
        }
    }


    override fun spokenWord(string: String) {

    }

    override fun speechRecordingeEnded() {
    }

    /**
     * The red background appears at once; the shake runs with fillAfter false, so the view is not
     * held at the animation's end state.
     */
    override fun wrongAnswerAnimation(textView: View) {
        try {
            activity?.let { context ->
                if (context.isDestroyed) return
                (textView as TextView).background =
                    resources.getDrawable(R.drawable.abc_oval_shape_border_red)

                val anim = AnimationUtils.loadAnimation(context, R.anim.shake_anim)
                anim.fillAfter = false
                textView.startAnimation(anim)
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {

                    }

                    override fun onAnimationRepeat(animation: Animation?) {

                    }

                    // Restores the white look and black text before the skip check below.
                    override fun onAnimationEnd(animation: Animation?) {
                        textView.isEnabled = true
                        textView.background =
                            resources.getDrawable(R.drawable.abc_rectangle_shape_white)
                        textView.setTextColor(resources.getColor(R.color.black))
                        // Only the first wrong answer locks the options and skips the question
                        if (!isSkipped) {
                            isSkipped = true
                            disableAllTextViews()
                            // Handler() binds to the looper of the thread running this callback,
                            // which is the UI thread for animation callbacks.
                            Handler().postDelayed({ skipQuestion() }, 1500)
                        }
                    }

                })
            }
        } catch (e: RuntimeException) {
        }
    }

    /**
     * Each tap counts as an attempt and adds one status entry, CORRECT or INCORRECT.
     */
    fun validateTextViewClick(textView: TextView, interactionData: WordSelect) {
        tapCount = 0
        attemptCount = attemptCount + 1
        var isCorrectAnswer = false
        val buttonSelected = textView.text.toString()

        // The match ignores case: the option Apple matches the word APPLE, and both sides are
        // forced non-null.
        if (buttonSelected.uppercase() == interactionData!!.word!!.word!!.uppercase()) {
            disableAllTextViews()
            interactionStatus.add("CORRECT")
            correctAnswerAnimation(textView)
            isCorrectAnswer = true
        } else {
            interactionStatus.add("INCORRECT")
            // A wrong answer skips the question, so every option is locked at once. The wrong
            // one is enabled again when its shake ends, just before the skip locks all again.
            disableAllTextViews()
            textView.isEnabled = false
            wrongAnswerAnimation(textView)

        }
        // is_correct mirrors the branch taken above, and selected_word is the tapped text.
        val keyValueMapping: HashMap<String, Any> = HashMap<String, Any>()
        keyValueMapping["right_word"] = interactionData!!.word!!.word!!
        keyValueMapping["selected_word"] = textView.text.toString()
        keyValueMapping["is_correct"] = isCorrectAnswer
        keyValueMapping["type"] = "WORD_SELECT"

        // Only the very first wrong tap or any correct tap changes wrongCount.
        if (wrongCount == 0 && !isCorrectAnswer)
            wrongCount++
        else
            if (isCorrectAnswer) wrongCount++

    }

    override fun correctAnswerAnimation(textView: TextView) {
        try {
            // The green background appears at once, and the parent's animation starts 500 ms later
            // on the handler's thread.
            textView.background =
                resources.getDrawable(R.drawable.abc_oval_shape_complete_green)
            Handler().postDelayed({
                super.correctAnswerAnimation(textView)
            }, 500)
        } catch (e: RuntimeException) {
        }
    }

    /**
     * Locks every registered view, including duplicates added by repeated getView calls.
     */
    fun disableAllTextViews() {
        var i = 0
        while (i <= mutableListOfTextViews.size - 1) {
            mutableListOfTextViews[i].isEnabled = false
            i++
        }
    }
}
