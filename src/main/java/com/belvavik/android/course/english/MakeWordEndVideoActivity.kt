/*
 * Runs a spelling exercise in which the learner drags letter tiles from a grid into the blank
 * squares of a word shown as one square per letter. Once the host's player data holds a MakeWord,
 * setDragView fills the grid with the shuffled answer options and setDropView builds the word row,
 * after which the word goes to the speech publisher. Every tile and square listens for touches and
 * drags: a touch starts a drag carrying the view itself as local state, and a drop runs
 * validateDrag, which shakes a wrong target, then validateDrop, which writes the letter into a
 * matching blank. Both checks share textArray, blankPositions and dropTextViewIds, whose index i
 * holds the id of the square for letter i. A wrong drop onto an open blank turns it red and, after
 * the shake, skips the question once.
 */
package com.belvavik.android.course.english

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.DragEvent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.belvavik.android.R
import com.belvavik.android.common.AnswerOptions
import com.belvavik.android.common.MakeWord
import com.belvavik.android.utils.CommonUtils
import com.belvavik.android.utils.chainPackedAllViewsHorizontally
import com.belvavik.android.utils.vibrate

import kotterknife.bindView

/**
 * Reaches its host through activity and acts as the touch and drag listener for every tile and
 * square it creates.
 */
class MakeWordEndVideoActivity : EndInteractionParent(), View.OnTouchListener, View.OnDragListener {
    private val textViewBelowImage by bindView<TextView>(R.id.textViewBelowImage)
    private val relative_layout_drag by bindView<GridView>(R.id.rl_drag)
    private val ivImage by bindView<ImageView>(R.id.iv_image)
    /**
     * Side length of every tile and square, set in setDragView to 14% of screenHeight; a
     * screenHeight of 1920 gives 268, since 268.8 is truncated.
     */
    private var textHeight: Int = 0
    /**
     * Ids of the word squares in creation order, so index i is the square for letter i.
     */
    private val dropTextViewIds = mutableListOf<Int>()
    private var textArray: CharArray? = null
    lateinit var interactionData: MakeWord
    /**
     * Word indices that are blanks; for "apple", [1, 2] leaves a, l and e printed.
     */
    private var blankPositions: IntArray? = null
    /**
     * One slot per blank, indexed by the blank's order in blankPositions rather than by word
     * index; the adapter fills it as grid cells are rendered.
     */
    var toBeDraggedTextViewArray: Array<TextView?>? = null
    var blankPositionTextViews: MutableList<TextView> = mutableListOf()
    /**
     * Blanks already filled correctly: validateDrop refuses a second fill, and the shake leaves
     * their background alone.
     */
    var dropDoneTextViews: MutableList<TextView> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.layout_end_video_make_word_activity, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Nothing is built until the host has a response; the cast throws ClassCastException if it
        // is not a MakeWord.
        if(setPlayerData!=null && setPlayerData!!.activityReponse!=null){
        eventLogger!!.logEvent("Practice_Questions_Spelling")
        interactionData = setPlayerData!!.activityReponse as MakeWord
                // setDragView runs first because it sets textHeight, which getDropTextViews reads;
                // in the other order the squares would be 0 by 0.
                setDragView()
                setDropView()
                // The whole word, not only its blanks, goes to the speech publisher once the views
                // exist.
                getspeakSentenceRecordingPublisher().onNext(interactionData.word!!.word!!)
        }

    }

    override fun setDragView() {
        // Any RuntimeException, including a NullPointerException from a missing word, blank list
        // or answer list, is swallowed and leaves the grid without an adapter.
        try {
            if (activity == null || activity!!.isDestroyed)
                return
            textArray = interactionData.word!!.word!!.toCharArray()
            // totalWordsCount, a parent field, receives the number of blanks.
            totalWordsCount = interactionData.blankPositions!!.size
            blankPositions = interactionData.blankPositions
            textHeight = (screenHeight * 0.14).toInt()
            toBeDraggedTextViewArray = arrayOfNulls(interactionData.blankPositions!!.size)
            // shuffled returns a new list, so the grid order changes between runs while the data
            // keeps its order.
            val answerOptionList = interactionData.answer!!.answers!!.shuffled()
            val makeWordListAdapter =
                MakeWordListAdapter(
                    this,
                    this, activity!!,
                    answerOptionList,
                    textHeight
                )
            relative_layout_drag.adapter = makeWordListAdapter
        } catch (e: RuntimeException) {
        }
    }

    override fun setDropView() {
        analyticsEventPublisher.onNext(
            Pair("Interaction_Spelling_Presented", hashMapOf("type" to "MAKE_WORD"))
        )
        textArray = interactionData.word!!.word!!.toCharArray()
        blankPositions = interactionData.blankPositions
        for (i in textArray!!.indices) {
            val dropWhiteTextView = getDropTextViews()
            // With "apple" and blanks [1, 2], squares 0, 3 and 4 get a, l and e, while squares 1
            // and 2 get the blank background.
            if (blankPositions!!.indexOf(i) == -1) {
                dropWhiteTextView.text = textArray!![i].toString()

            } else {
                dropWhiteTextView.background =
                    resources.getDrawable(R.drawable.abc_make_sentence_blank_position_background)
                blankPositionTextViews.add(dropWhiteTextView)
            }
            rl_drop.addView(dropWhiteTextView)
        }
        // Called after every square is added, so the chain spans the whole row; dropTextViewIds
        // and weightFloatArray grew together, one entry per square.
        chainPackedAllViewsHorizontally(dropTextViewIds, weightFloatArray, rl_drop)
    }

    /**
     * Builds one word square, textHeight on each side with side margins of 1% of textHeight (268
     * gives 2), and appends its id and a 0 weight for the chain; if the host activity is gone, a
     * bare TextView comes back and nothing is appended.
     */
    private fun getDropTextViews(): TextView {
        if (activity == null || activity!!.isDestroyed)
            return TextView(context!!)
        val textView = TextView(activity!!)
        textView.setOnTouchListener(this)
        textView.setOnDragListener(this)
        val params = ConstraintLayout.LayoutParams(textHeight, textHeight)
        val margin = (textHeight * 0.01).toInt()
        params.setMargins(margin, 0, margin, 0)
        textView.layoutParams = params

        // The black color set a few lines below replaces this white one.
        textView.setTextColor(resources.getColor(R.color.white))
        textView.id = View.generateViewId()
        // The tag is the id as text; onTouch puts it into the clip data when this square is
        // dragged.
        textView.tag = textView.id.toString()
        textView.gravity = Gravity.CENTER
        textView.setTextColor(resources.getColor(R.color.black))
        textView.textSize = 28f

        dropTextViewIds.add(textView.id)
        weightFloatArray.add(0f)

        return textView
    }

    /**
     * Serves the answer options as draggable grid tiles; the call site passes the same fragment as
     * owner and as makeWordEndVideoActivity, the first read for its state and the second used as
     * listener.
     */
    class MakeWordListAdapter(
        val owner: MakeWordEndVideoActivity,
        private val makeWordEndVideoActivity: MakeWordEndVideoActivity,
        private val context: Context,
        private val optionList: List<AnswerOptions>,
        private val textHeight: Int
    ) : BaseAdapter() {
        override fun getCount(): Int = optionList.size

        override fun getItem(position: Int): Any = optionList[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * A new tile is made on every call and convertView is not reused; the tag holds answerId
         * and the text holds the option.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            val answerOption = optionList[position]
            val option = answerOption.option
            val textView = getDragTextView()
            try {
                textView.tag = answerOption.answerId.toString()
                textView.text = answerOption.option
                textView.setOnTouchListener(makeWordEndVideoActivity)
                textView.setOnDragListener(makeWordEndVideoActivity)
                // single() throws for an empty or longer option, and !! throws for null; the catch
                // then skips recording, but the tile keeps its text and listeners.
                val ch = option!!.single()

                // Shadows the getView parameter; the scan keeps the blankPositions index of the
                // last blank holding this letter, so for "apple" with blanks [1, 2], "p" ends at
                // 1, the second blank.
                var position = -1
                for (i in owner.textArray!!.indices) {
                    if (owner.textArray!![i] == ch) {
                        val blankIndex=owner.blankPositions!!.indexOf(i)
                        if ( blankIndex != -1) {
                            position = owner.blankPositions!!.indexOf(i)
                        }
                    }
                }

                if (position != -1) {
                    owner.toBeDraggedTextViewArray!![position] = textView
                }
            } catch (e: RuntimeException) {
            }
            return textView
        }

        /**
         * Inflates the circular tile with no parent, so its layout params are replaced by a
         * textHeight square; falls back to a bare TextView when the host activity is gone.
         */
        private fun getDragTextView(): TextView {
            if (owner.activity == null || owner.activity!!.isDestroyed)
                return TextView(context)

            val view = owner.activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                .let { it as LayoutInflater }
                .inflate(R.layout.layout_list_item_circular_textview_white, null)
            val textView = view as TextView

            try {
                val params = ConstraintLayout.LayoutParams(textHeight, textHeight)
                textView.layoutParams = params
                textView.id = View.generateViewId()

                textView.setTextColor(owner.activity!!.resources.getColor(R.color.black))
                textView.gravity = Gravity.CENTER
                textView.textSize = 24f
            } catch (e: RuntimeException) {
            }
            return textView
        }

    }

    /**
     * Starts a drag on any touch event reaching a tile or square, with the tag as plain-text clip
     * data and the view as local state for validateDrag and validateDrop; returning false leaves
     * the event unconsumed.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        try {
            val shadowBuilder = View.DragShadowBuilder(v)
            val textTag = v!!.tag.toString()
            val item = ClipData.Item(textTag)
            val clipData = ClipData(
                v.tag.toString(),
                arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN), item
            )

            // startDragAndDrop exists from API 24; older versions use startDrag with the same
            // arguments.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                v.startDragAndDrop(clipData, shadowBuilder, v, 0)
            } else {
                v.startDrag(clipData, shadowBuilder, v, 0)
            }

        } catch (e: RuntimeException) {
        }
        return false
    }

    override fun onDrag(v: View, event: DragEvent): Boolean {
        try {
            // Goes up once per drag event delivered to this view, so one drag can add many.
            attemptCount += 1
            when (event.action) {

                // Returning false here opts the view out of the rest of this drag; onTouch always
                // builds plain-text clips, so these are accepted.
                DragEvent.ACTION_DRAG_STARTED -> return event.clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)

                DragEvent.ACTION_DRAG_ENTERED -> return true

                DragEvent.ACTION_DRAG_EXITED -> {
                    v.invalidate()
                    return true
                }

                DragEvent.ACTION_DRAG_LOCATION -> return true

                // Only a drop is judged: passing over another blank on the way is no answer.
                DragEvent.ACTION_DROP -> {
                    // validateDrag runs before validateDrop; both repeat the same blank search,
                    // one acting on a wrong target and one on a right one.
                    validateDrag(v, event)
                    validateDrop(v, event)
                }
                DragEvent.ACTION_DRAG_ENDED -> return true
                else -> return false
            }

            // ACTION_DROP falls through to here, reporting the drop as handled.
            return true
        } catch (e: RuntimeException) {
        }
        return false
    }

    /**
     * Acts only when a grid tile lands on a word square: the parents differ, the dragged view is
     * outside rl_drop and the target is outside the grid.
     */
    fun validateDrag(v: View, event: DragEvent) {
        val draggedView = event.localState as View
        val secondTextView = v as TextView

        if (draggedView.parent != secondTextView.parent
            && draggedView.parent != rl_drop
            && secondTextView.parent != relative_layout_drag
        ) {
            val leftView = draggedView as TextView
            val char = leftView.text.toString().single()
            var position = -1
            // Here position is a word index, unlike the adapter, which stores a blankPositions
            // index; the target blank wins when it holds the letter, else the last such blank.
            for (i in textArray!!.indices) {
                if (textArray!![i] == char) {
                    // For "apple" with blanks [1, 2] and "p" dropped on square 2: i = 1 sets 1,
                    // not the target, then i = 2 sets 2 and it sticks. On square 0 the scan ends
                    // at 2, so the shake runs; a letter in no blank leaves -1 and nothing happens.
                    if (blankPositions!!.indexOf(i) != -1 && (position == -1 || dropTextViewIds[position] != secondTextView.id)) {
                        position = i
                    }
                }
            }

            if (position != -1) {
                // A wrong target triggers the shake when the tile is dropped on it.
                if (dropTextViewIds[position] != secondTextView.id) {
                    wrongAnswerAnimation(secondTextView)
                }
            }
        }
    }

    /**
     * Same gate and blank search as validateDrag, plus a check that the dragged view is a
     * TextView.
     */
    fun validateDrop(v: View, event: DragEvent) {
                val secondTextView = v as TextView
            val draggedView = event.localState as View

            if (draggedView.parent != secondTextView.parent && draggedView is TextView
                && draggedView.parent != rl_drop
                && secondTextView.parent != relative_layout_drag
            ) {
                val leftView = draggedView
                val char = leftView.text.toString().single()
                var position = -1
                for (i in textArray!!.indices) {
                    if (textArray!![i] == char) {
                        if (blankPositions!!.indexOf(i) != -1 && (position == -1 || dropTextViewIds[position] != secondTextView.id)) {
                            position = i
                        }
                    }
                }

                if (position != -1) {
                    val blankPositionString = leftView.text.toString()
                    val params: HashMap<String, Any> = hashMapOf()
                    // The target's place in dropTextViewIds equals its word index, so this is the
                    // letter it expects.
                    params["right_word"] = textArray!![dropTextViewIds.indexOf(secondTextView.id)]
                    params["selected_word"] = blankPositionString
                    params["type"] = "MAKE_WORD"


                    // A square already in dropDoneTextViews is never filled again.
                    if (blankPositions!!.indexOf(position) != -1 && dropDoneTextViews.indexOf(
                            secondTextView
                        ) == -1
                    ) {
                        if (dropTextViewIds[position] == secondTextView.id) {
                            params["is_correct"] = true
                            dropDoneTextViews.add(secondTextView)
                            // On a hit the grid tile is emptied and turned into a white square,
                            // and the target then receives the letter.
                            leftView.text = ""
                            leftView.background = resources.getDrawable(R.drawable.abc_square_shape_white_s)
                            setDrop(secondTextView, position)
                        }
                    }
                }
            }
    }

    /**
     * Writes the word's letter at position into the square, then lets checkIfAllDropsAreDone check
     * progress; exceptions from either are swallowed.
     */
    private fun setDrop(textView: TextView, position: Int) {
        try {
            textView.text = textArray!![position].toString()
            checkIfAllDropsAreDone(interactionData)
        } catch (e: RuntimeException) {
        }
    }

    fun wrongAnswerAnimation(textView: TextView) {
        if (activity == null || activity!!.isDestroyed)
            return

        // Stops the sound on the second channel before playing the wrong answer sound, so repeated
        // misses do not overlap.
        CommonUtils.stopMusic2()
        CommonUtils.playMusic2(activity!!, R.raw.wrong_answer, false)
        val shake = AnimationUtils.loadAnimation(activity!!, R.anim.shake_anim)
        // With fillAfter false the view returns to its place once the shake ends.
        shake.fillAfter = false
        textView.startAnimation(shake)
        // Only an open blank turns red and vibrates; a printed letter or filled blank is shaken
        // but keeps its look.
        if (dropDoneTextViews.indexOf(textView) == -1 && blankPositionTextViews.indexOf(textView) != -1) {
            textView.background = resources.getDrawable(R.drawable.abc_square_shape_red_s)
            vibrate(activity!!, 1000)
        }




        shake.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            // When the shake ends the open blank gets its empty background back; the first time,
            // isSkipped is set, the grid is hidden and skipQuestion is posted 500 ms later on the
            // current thread's looper, so one wrong drop on an open blank ends the question.
            override fun onAnimationEnd(animation: Animation?) {
                if (dropDoneTextViews.indexOf(textView) == -1 && blankPositionTextViews.indexOf(textView) != -1) {
                    textView.background = resources.getDrawable(R.drawable.abc_make_sentence_blank_position_background)
                    if(!isSkipped) {
                        isSkipped = true
                        relative_layout_drag.visibility = View.GONE
                        Handler().postDelayed({ skipQuestion() }, 500)
                    }
                }
            }
            override fun onAnimationStart(animation: Animation?) {}
        })
    }

    /**
     * Recognised speech and the end of recording have no effect in this exercise.
     */
    override fun spokenWord(string: String) {

    }

    override fun speechRecordingeEnded() {

    }

}
