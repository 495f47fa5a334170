/*
 * Shows a sentence with some words replaced by empty blank slots, plus a grid of shuffled answer
 * tiles that the learner drags onto the blanks. onActivityCreated builds the word lists and the
 * option grid in setDragView, then the sentence row in setDropView. onTouch starts a drag that
 * carries the touched view as local state. On ACTION_DROP, onDrag runs validateDrag, where a wrong
 * tile shakes the blank and skips the question. It then runs validateDrop, where a right tile
 * fills the blank, hides the tile, plays its audio and checks completion. Blank numbers index
 * blankPositions and blankPositionTextViews in the same order.
 */
package com.belvavik.android.course.english

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.os.Build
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
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.belvavik.android.R
import com.belvavik.android.common.AnswerOptions
import com.belvavik.android.common.MakeSentence
import com.belvavik.android.config.App
import com.belvavik.android.utils.CommonUtils
import com.belvavik.android.utils.chainPackedAllViewsHorizontally
import com.belvavik.android.utils.vibrate

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlin.KotlinNullPointerException

import kotterknife.bindView

class MakeSentenceEndVideoActivity :  EndInteractionParent(), View.OnTouchListener, View.OnDragListener{
    /**
     * Grid holding the option tiles; both validate methods ignore drops whose target sits in this
     * grid.
     */
    val relative_layout_drag : GridView by bindView(R.id.rl_drag)

    var interactionData: MakeSentence? = null
    /**
     * One slot per blank. getView fills a slot with the tile whose text matches that blank's word,
     * so a slot stays null while no such tile has been rendered.
     */
    var toBeDraggedTextViewArray: Array<TextView?>? = null
    private var textArray:List<String>? = null
    private var textArrayFinal: List<String>? = null
    /**
     * Ids of every sentence word view, in creation order. dropTextView adds a 0f to
     * weightFloatArray for each id, so both lists keep the same length for
     * chainPackedAllViewsHorizontally.
     */
    private val dropTextViewIds = mutableListOf<Int>()
    /**
     * Blanks already answered correctly; this stops setDrop running twice and stops the
     * wrong-answer path from reddening or skipping a filled blank.
     */
    var doneTextViews: MutableList<TextView> = mutableListOf()
    /**
     * Blank views in sentence order, so entry i matches blankPositions[i]; indexOf on a drop
     * target gives its blank number, or -1 for an ordinary word.
     */
    private var blankPositionTextViews: MutableList<TextView> = mutableListOf()
    /**
     * Word indices into textArray and textArrayFinal that are shown as blanks.
     */
    private var blankPositions: IntArray? = null
    /**
     * Shared width of blanks and option tiles, so a tile fits its blank; for a 1080 px screen it
     * is 216.
     */
    private var textWidth: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_end_video_make_sentence_activity, container, false)
    }

    override fun spokenWord(string: String) {

    }

    override fun speechRecordingeEnded() {
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (setPlayerData != null && setPlayerData!!.activityReponse != null) {
            eventLogger!!.logEvent("Practice_Questions_Sentence")
            this.interactionData = setPlayerData!!.activityReponse as MakeSentence
            textWidth = (screenWidth*0.2).toInt()
            // setDragView must run first: setDropView reads textArray and blankPositions, which
            // only setDragView fills.
            setDragView()
            setDropView()
            getspeakSentenceRecordingPublisher().onNext(interactionData!!.questionPrompt!!)
        }
    }

    override fun setDragView() {
        try {
            // When the host activity is gone nothing is set, textArray stays null, and the !! in
            // setDropView throws inside its own catch, so no sentence row is built.
            if (this.activity != null && !this.activity!!.isDestroyed) {
                textArray = interactionData!!.sentence!!.split("\\s+".toRegex())
                // Upper-cased with everything but letters, digits and whitespace stripped, so a
                // drop is compared without punctuation or case. For example "Hello, world!"
                // becomes ["HELLO", "WORLD"]. Because it is split on the same whitespace as
                // textArray before stripping, indices in both lists refer to the same word (a
                // lone punctuation token becomes an empty word).
                textArrayFinal = interactionData!!.sentence!!.uppercase().split( "\\s+".toRegex()).map { it.replace("""[^A-Za-z0-9\s]""".toRegex(), "") }
                // Set to the number of blanks, not the number of words in the sentence.
                totalWordsCount = interactionData!!.blankPositions!!.size

                blankPositions = interactionData!!.blankPositions

                toBeDraggedTextViewArray = arrayOfNulls(interactionData!!.blankPositions!!.size)


                val options = interactionData!!.answer!!.answers!!.shuffled()


                // The screen is passed twice, once for reading its word lists and once as touch
                // and drag listener.
                val objAdapter = MakeSentenceTextListAdapter(this,this,activity,options,textWidth)
                relative_layout_drag.adapter = objAdapter
            }
        } catch (runtimeException: RuntimeException) {
        }

    }
    override fun setDropView() {

        // The presentation event is published before the try, so it is sent even if building the
        // row fails.
        val props = HashMap<String, Any>()
        props["type"] = "MAKE_SENTENCE"
        analyticsEventPublisher!!.onNext(Pair("Interaction_Sentence_Presented", props))
        try {
            for (wordIndex in textArray!!.indices) {
                val textView = dropTextView
                textView.text = textArray!![wordIndex].toString()
                textView.setTextColor(resources.getColor(R.color.black))
                // A word is a blank when its index appears in blankPositions. New params give it
                // the fixed width and drop the margins set in dropTextView. Its text is cleared
                // until setDrop writes the word back.
                if (!(blankPositions!!.indexOf(wordIndex) == -1)) {

                    textView.layoutParams = ConstraintLayout.LayoutParams(textWidth, ConstraintLayout.LayoutParams.WRAP_CONTENT)

                    textView.text = ""
                    textView.background = resources.getDrawable(R.drawable.abc_make_sentence_blank_position_background)
                    blankPositionTextViews.add(textView)
                } else {
                    textView.text = textArray!![wordIndex].toString()
                }

                rl_drop!!.addView(textView)
            }

            chainPackedAllViewsHorizontally(dropTextViewIds, weightFloatArray, rl_drop)
        } catch (e: RuntimeException) {
        }


    }
    /**
     * Each read builds a new view and, as a side effect, registers its id and a weight, so reading
     * it once per word keeps the id list matching the row. With no live activity it returns a bare
     * view that is never registered.
     */
    private val dropTextView: TextView
        get() {
            val textView: TextView
            if (this.activity == null || this.activity!!.isDestroyed) {
                return TextView(context)
            } else {
                textView = TextView(this.activity)
                var textSize = 30.0f
                var padding = 15
                try {

                    // Sentences over six words get smaller text and margins; an eight-word
                    // sentence uses 24sp and 10 px.
                    if (textArray!!.size > 6) {
                        textSize = 24.0f
                        padding = 10
                    }
                    textView.setOnTouchListener(this)
                    textView.setOnDragListener(this)
                    val dropParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                    dropParams.setMargins(padding, 50, padding, 50)
                    textView.layoutParams = dropParams
                    textView.id = View.generateViewId()
                    dropTextViewIds.add(textView.id)
                    weightFloatArray.add(0f)
                    // The id is also stored as text in the tag, which onTouch copies into the
                    // ClipData.
                    textView.tag = textView.id.toString()
                    textView.setTextColor(this.resources.getColor(R.color.white))

                    textView.gravity = Gravity.CENTER
                    textView.textSize = textSize
                } catch (runtimeException: RuntimeException) {
                }

                return textView
            }
        }

    /**
     * Starts a drag for every touch event it receives, not only a press, and returns false.
     * Sentence words carry this listener too, so they can be dragged; the validate methods reject
     * a dragged view whose parent is rl_drop.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        try {

            val shadowBuilder = View.DragShadowBuilder(v)
            val item = ClipData.Item(v.tag.toString())
            val dragData = ClipData(v.tag.toString(), arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN), item)
            // API 24 added startDragAndDrop; older versions use startDrag with the same arguments.
            if (Build.VERSION.SDK_INT >= 24) v.startDragAndDrop(dragData, shadowBuilder, v, 0)
            else
                v.startDrag(dragData, shadowBuilder, v, 0)

        } catch (runtimeException: RuntimeException) {
        }
        return false
    }

    override fun onDrag(targetView: View, event: DragEvent): Boolean {
        try {
            attemptCount++
            when (event.action) {
                // onTouch always sets a plain-text clip. A view that returns false here gets no
                // further events from that drag.
                DragEvent.ACTION_DRAG_STARTED -> return event.clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                DragEvent.ACTION_DRAG_ENTERED -> return true
                DragEvent.ACTION_DRAG_LOCATION -> return true
                DragEvent.ACTION_DRAG_EXITED -> {
                    targetView.invalidate()
                    return true
                }
                DragEvent.ACTION_DROP -> {
                    // Only a drop is judged: passing over another blank on the way is no answer.
                    validateDrag(targetView, event)
                    validateDrop(targetView, event)
                    return true
                }
                DragEvent.ACTION_DRAG_ENDED -> {
                    // return true to say that we handled the drag event
                    return true
                }
                else -> return false
            }
        } catch (nullPointerException: KotlinNullPointerException) {
            return false
        }

    }


    /**
     * Wrong-answer half of a drop. Text is compared upper-cased against the stripped sentence
     * word. Dropping "hello" on the blank for "Hello," gives "HELLO" against "HELLO", a match, so
     * nothing happens here. Only the sentence side has punctuation stripped.
     */
    fun validateDrag(targetView: View, event: DragEvent) {
        val targetTextView = targetView as TextView

        // The dragged view travels as the drag's local state
        val view = (event.localState as? View)!!

        val dropPosition = blankPositionTextViews.indexOf(targetTextView)

        // The guard requires four things: the dragged view and the target have different parents,
        // the dragged view is not a sentence word, the target is a blank, and the target is not in
        // the option grid.
        if (view.parent != targetView.getParent() && view.parent != rl_drop && (!(dropPosition == -1)) && targetView.getParent() != relative_layout_drag) {

            var viewTagged = (view as TextView).text.toString()
            viewTagged = viewTagged.uppercase()

            // The blank index maps through blankPositions to a word index. Dropping a wrong option
            // on a blank triggers the wrong-answer path.
            if (viewTagged != textArrayFinal!![blankPositions!![dropPosition]].trim()) {
                wrongAnswerAnimation(dropPosition)
            }
        }


    }

    /**
     * Right-answer half of a drop, behind the same guard as validateDrag, and it also records
     * every guarded drop for analytics.
     */
    fun validateDrop(targetView: View, event: DragEvent) {

        val targetTextView = targetView as TextView

        // The dragged view travels as the drag's local state
        val view = (event.localState as? View)!!

        val dropPosition = blankPositionTextViews.indexOf(targetTextView)

        if (view.parent != targetView.parent && view.parent != rl_drop && (!(dropPosition == -1)) && targetView.parent != relative_layout_drag) {
            var viewTagged = (view as TextView).text.toString()

            val props = HashMap<String, Any>()
            // The right word is logged in its original casing and punctuation, taken from
            // textArray rather than textArrayFinal.
            props["right_word"] = textArray!![blankPositions!![dropPosition]]
            props["selected_word"] = viewTagged
            props["type"] = "MAKE_SENTENCE"


            viewTagged = viewTagged.uppercase()

            if (viewTagged == textArrayFinal!![blankPositions!![dropPosition]].trim()) {
                props["is_correct"] = true
                // INVISIBLE keeps the tile's grid cell. The shake timers in getView and
                // setMovement stop because they only act on VISIBLE tiles.
                view.visibility = View.INVISIBLE
                // A second correct tile dropped on a filled blank is still hidden and logged, but
                // setDrop is not called again.
                if (doneTextViews.indexOf(targetView) == -1) {
                    doneTextViews.add(targetView)
                    setDrop(dropPosition)
                }
            }
            // Sent for right and wrong drops alike; a wrong drop has no is_correct key rather than
            // false.
            analyticsEventPublisher!!.onNext(Pair("Interaction_Sentence", props))
        }
    }

    /**
     * Compares every answer's upper-cased optionText with dropText and publishes the English or
     * Hindi word audio URL for the selected language. Other languages or a missing URL publish
     * nothing; several matching answers each publish.
     */
    private fun speakVo(dropText:String){

        val answers = interactionData!!.answer!!.answers
        for (i in answers!!.indices) {
            val text =  answers!![i].optionText!!.uppercase()
            if(dropText==text) {
                if(App.lattuPreferenceManager!!.selectedLanguage =="en"&&answers[i].wordAudioUrlEn != null){
                    getspeakUrlRecordingPublisher().onNext(answers!![i].wordAudioUrlEn!!)
                }else if(App.lattuPreferenceManager!!.selectedLanguage =="hi"&&answers[i].wordAudioUrlEnHi != null){
                    getspeakUrlRecordingPublisher().onNext(answers!![i].wordAudioUrlEnHi!!)
                }
            }
        }

    }


    /**
     * index is a blank number. The blank gets the original word with punctuation, and speakVo
     * receives that word upper-cased with its punctuation kept.
     */
    private fun setDrop(index: Int) {

        try {
            val textView = blankPositionTextViews[index]
            textView.text = textArray!![blankPositions!![index]]
            textView.visibility = View.VISIBLE
            var mDroppingWord = textArray!![blankPositions!![index]]
            mDroppingWord = mDroppingWord.uppercase()
            speakVo(mDroppingWord)

            checkIfAllDropsAreDone(interactionData!!)
        } catch (runtimeException: RuntimeException) {
        }

    }

    /**
     * Renders one draggable tile per shuffled option. activity supplies the word lists and blank
     * table; makeSentenceEndVideoActivity becomes each tile's listener; context inflates the tile
     * layout.
     */
    class MakeSentenceTextListAdapter (private val activity: MakeSentenceEndVideoActivity, var makeSentenceEndVideoActivity: MakeSentenceEndVideoActivity, var context: Context?, var optionList: List<AnswerOptions>?, var textWidth:Int):
            BaseAdapter() {

        override fun getItem(p0: Int): Any {
            return optionList!![p0]
        }

        override fun getItemId(p0: Int): Long {
            return p0.toLong()
        }

        override fun getCount(): Int {
            return optionList!!.size
        }
        /**
         * convertView is ignored, so every call inflates a new tile, overwrites its blank slot and
         * starts another shake timer.
         */
        override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup?): View {
            val option = optionList!![position]
            val dragTextView = this.dragTextView

            try {
                // The tag holds answerId, which onTouch puts in the ClipData; the visible text is
                // option.option.
                dragTextView.tag = option.answerId
                dragTextView.text = option.option
                val textToSet = option.option

                // Find the blank this option belongs to, if any
                var blankPosition = -1
                // The loop keeps the last match. If "THE" is a blank at word indices 0 and 4,
                // blankPosition ends as the position of 4 in blankPositions.
                for (wordIndex in activity.textArrayFinal!!.indices) {
                    if(activity.textArrayFinal!![wordIndex].trim() == textToSet!!.uppercase()){
                        if(activity.blankPositions!!.indexOf(wordIndex) != -1){
                            blankPosition = activity.blankPositions!!.indexOf(wordIndex)
                        }
                    }
                }
                if (blankPosition != -1) {
                    activity.toBeDraggedTextViewArray!![blankPosition] = dragTextView
                }

                // A random 1000–5000 ms delay before the first shake, so tiles do not all start
                // together; the subscription is not kept.
                Observable.timer((1000..5000).shuffled().first().toLong(),TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            if(dragTextView.visibility == View.VISIBLE){
                                activity.setMovement(dragTextView)
                            }
                        }
            } catch (runtimeException: RuntimeException) {
            }

            dragTextView.setTextColor(activity.resources.getColor(R.color.black))


            return dragTextView

        }

        /**
         * Inflated fresh on each read; tiles also get the drag listener, so they receive drops,
         * which the grid-parent check then ignores.
         */
        private val dragTextView: TextView
            get() {
                val textView = (context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                        .inflate(R.layout.layout_list_item_circular_textview_white, null) as TextView

                try {
                    textView.setOnTouchListener(makeSentenceEndVideoActivity)
                    textView.setOnDragListener(makeSentenceEndVideoActivity)
                    textView.layoutParams = ConstraintLayout.LayoutParams(textWidth, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                    textView.setPadding(5,10,5,10)
                    textView.id = View.generateViewId()

                    textView.setTextColor(context!!.resources.getColor(R.color.black))

                    textView.gravity = Gravity.CENTER
                    textView.textSize = 24.0f

                } catch (runtimeException: RuntimeException) {
                }

                return textView
            }

    }

    private var fingerImageWithSquareText: ConstraintLayout? = null;
    private var nudgeSquareTextView: TextView? = null;

    /**
     * dropped is a blank number. The sound and shake always play; red and a 1000 ms vibration only
     * on a blank not yet filled. When the shake ends the blank is reset and, the first time only
     * through isSkipped, the grid is hidden and the question skipped after 500 ms. One wrong drop
     * therefore ends the question.
     */
    fun wrongAnswerAnimation(dropped:Int){
        try {
            if (this.activity != null && !this.activity!!.isDestroyed) {
                CommonUtils.stopMusic()
                CommonUtils.playMusic(activity!!, R.raw.wrong_answer, false)

                val underline = blankPositionTextViews[dropped]

                val animation = AnimationUtils.loadAnimation(this.activity, R.anim.shake_anim)
                animation.fillAfter = false
                underline.startAnimation(animation)
                if (doneTextViews.indexOf(blankPositionTextViews[dropped]) == -1) {
                    underline.background = resources.getDrawable(R.drawable.abc_square_shape_red_s)
                    vibrate(activity!!, 1000)
                }

                animation.setAnimationListener(object : Animation.AnimationListener {

                    override fun onAnimationStart(arg0: Animation) {

                    }

                    override fun onAnimationRepeat(arg0: Animation) {

                    }

                    override fun onAnimationEnd(arg0: Animation) {
                        if (doneTextViews.indexOf(blankPositionTextViews[dropped]) == -1) {
                            underline.background = resources.getDrawable(R.drawable.abc_make_sentence_blank_position_background)
                            if(!isSkipped) {
                                isSkipped = true
                                relative_layout_drag.visibility = View.GONE
                                Handler().postDelayed({
                                    skipQuestion()
                                }, 500)
                            }
                        }
                    }
                })
            }
        }catch (e:RuntimeException){
        }
    }


    // Shakes the view, then repeats after a random delay while it stays visible
    private fun setMovement(dragTextView: View) {
        try {
            if (this.activity != null && !this.activity!!.isDestroyed) {
                val animation = AnimationUtils.loadAnimation(this.activity, R.anim.shake_anim)
                animation.fillAfter = false
                dragTextView.startAnimation(animation)
                // Each tile keeps re-shaking every 5000–10000 ms until it is no longer VISIBLE or
                // the activity is gone.
                Observable.timer((5000..10000).shuffled().first().toLong(),TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            if(dragTextView.visibility == View.VISIBLE){
                                setMovement(dragTextView)
                            }
                        }
            }
        }catch (e:RuntimeException){

        }

    }

}
