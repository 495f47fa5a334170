/*
 * Runs an in-video fill-the-blanks exercise. The sentence is laid out as a row of word views, with
 * some words replaced by empty boxes, and answer options appear as grid tiles that the learner
 * drags onto the boxes. setDragView must run before setDropView, because it splits the sentence
 * into textArray (as written) and textArrayFinal (through comparable), both indexed by word
 * position. onTouch starts a drag, onDrag routes each event, and validateDrag and validateDrop
 * compare normalised texts only on blank boxes, then shake or fill them. On first use, setUpNudge
 * plays a timed finger demo and then sets the preference flag that also gates tile dragging and
 * word audio.
 */
package com.belvavik.android.course.english

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.os.Build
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
import com.belvavik.android.common.ActivityResponse
import com.belvavik.android.common.AnswerOptions
import com.belvavik.android.common.MakeSentence
import com.belvavik.android.utils.allignViewCentrally
import com.belvavik.android.utils.chainPackedAllViewsHorizontally
import com.belvavik.android.utils.dpToPixel
import com.belvavik.android.utils.vibrate
import com.belvavik.android.utils.CommonUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.KotlinNullPointerException

import kotterknife.bindView

/** Upper-cases a sentence or an option and strips its punctuation, so "Cat," and "cat" compare equal. */
private fun comparable(text: String) = text.uppercase(Locale.getDefault()).replace(PUNCTUATION, "")

/**
 * Matches any character other than an ASCII letter, digit or whitespace, so accented letters are
 * removed as well; for example "café!" is upper-cased to "CAFÉ!" and ends as "CAF".
 */
private val PUNCTUATION = "[^A-Za-z0-9\\s]".toRegex()

/**
 * The class is the touch and drag listener for both the sentence word views and the option tiles,
 * so one onDrag receives the drag events of the whole exercise.
 */
class MakeSentenceInVideoActivity(context: Context) : InVideoActivityParent(context), View.OnTouchListener, View.OnDragListener {
    override fun inflateLayout() {
        try {
            // Inflates into this view with attachToRoot true; a runtime failure is swallowed and
            // leaves the view empty.
            LayoutInflater.from(context).inflate(R.layout.layout_in_video_make_sentence_activity, this, true)
        } catch (e: RuntimeException) {
        }
    }

    // Set by setDragView from the player's response; it stays null if that response is not a
    // MakeSentence, because the ClassCastException is swallowed there.
    var interactionData: MakeSentence? = null
    // Sentence words split on runs of whitespace with punctuation kept; these are the texts
    // written into the filled boxes.
    private var textArray: List<String?>? = null
    // The same words after comparable, at the same indices as textArray; for example "The cat,
    // sat." gives THE, CAT, SAT, and answers are checked against these.
    private var textArrayFinal: List<String>? = null
    // Word indices of the sentence that become blanks; entry k is the k-th blank and also indexes
    // its tile slot.
    private var blankPositions: IntArray? = null
    private val relative_layout_drag by bindView<GridView>(R.id.rl_drag)
    private var fingerImageWithSquareText: ConstraintLayout? = null
    // One slot per blank, holding the option tile that fills it; the adapter fills it and only the
    // nudge demo reads it.
    var toBeDraggedTextViewArray: Array<TextView?>? = null
    private var nudgeSquareTextView: TextView? = null
    // Ids of the sentence word views in creation order, kept in step with weightFloatArray for the
    // horizontal chain.
    private var dropTextViewIds = mutableListOf<Int>()

    // Derives all per-sentence state. For example, blankPositions [1] gives totalWordsCount 1 and
    // a one-slot tile array, and tiles are 20% of the screen width, so a 1080 px screen gives a
    // textWidth of 216.
    override fun setDragView() {
        try {
            interactionData = setPlayerData!!.activityReponse as MakeSentence
            textArray = interactionData!!.sentence!!.split("\\s+".toRegex())
            textArrayFinal = comparable(interactionData!!.sentence!!).split("\\s+".toRegex())
            totalWordsCount = interactionData!!.blankPositions!!.size
            blankPositions = interactionData!!.blankPositions
            textWidth = (screenWidth * 0.20).toInt()
            toBeDraggedTextViewArray = arrayOfNulls(interactionData!!.blankPositions!!.size)
            // Passes this twice: once as the owner whose fields getView fills, and once as the
            // listener for the tiles.
            val adapter = TextListAdapter(this, this, context, interactionData!!.answer!!.answers, textWidth)
            relative_layout_drag.adapter = adapter
        } catch (e: RuntimeException) {
        }
    }

    // Blank boxes already filled by a correct user drop; checked so that a blank is filled and
    // announced once and is not turned red by a later shake.
    var doneTextViews = mutableListOf<TextView>()
    // Blank boxes in sentence order; entry k is paired with blankPositions[k], which lines up when
    // blankPositions is ascending.
    private var blankPositionTextViews = mutableListOf<TextView>()
    override fun setDropView() {
        // Reports that the sentence was shown before any view is built, so the event is sent even
        // if building fails.
        analyticsEventPublisher.onNext(Pair("Interaction_Sentence_Presented", HashMap<String, Any>().also {
            it["type"] = "MAKE_SENTENCE"
        }))

        try {
            //add drop text view
            for (textViewCounter in textArray!!.indices) {
                // Each word gets its own view; a blank keeps the view but loses its text, taking
                // the tile width and a white box background instead.
                val textView = getDropTextView()
                textView.text = textArray!![textViewCounter]
                if (blankPositions!!.indexOf(textViewCounter) != -1) {
                    textView.layoutParams = ConstraintLayout.LayoutParams(textWidth, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                    textView.text = ""
                    textView.background = resources.getDrawable(R.drawable.abc_square_shape_white_s)
                    blankPositionTextViews.add(textView)
                } else
                    textView.text = textArray!![textViewCounter].toString()

                rl_drop.addView(textView)
            }
            // The views are added before chaining, and the chain takes dropTextViewIds in the
            // order the views were created, which is sentence order.
            chainPackedAllViewsHorizontally(dropTextViewIds, weightFloatArray, rl_drop)
        } catch (e: RuntimeException) {
        }
    }

    // Zero until setDragView runs, so blanks or tiles built earlier would have no width.
    private var textWidth = 0

    // Builds a word view for the sentence row and records its id with a zero weight. A sentence of
    // more than six words switches from 15 px margins and 30 sp text to 10 px and 24 sp.
    private fun getDropTextView(): TextView {
        val textView = TextView(context)
        try {
            var margin = 15
            var textSize = 30f
            if (textArray!!.size > 6) {
                margin = 10
                textSize = 24f
            }
            // Sentence words also get both listeners, so they can be touched into a drag, but
            // validateDrag and validateDrop ignore any drag whose source sits in rl_drop.
            textView.setOnTouchListener(this)
            textView.setOnDragListener(this)
            val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(margin, 50, margin, 50)
            textView.layoutParams = layoutParams
            textView.id = View.generateViewId()
            dropTextViewIds.add(textView.id)
            weightFloatArray.add(0f)
            // The tag becomes the ClipData label and item text when a drag starts from this view.
            textView.tag = textView.id.toString()
            textView.setTextColor(resources.getColor(R.color.white))
            textView.gravity = Gravity.CENTER
            textView.textSize = textSize
        } catch (e: RuntimeException) {
        }
        return textView
    }

    // Emits true on the minimise publisher; a runtime failure there is swallowed.
    override fun minimizeVideoScreen() {
        try {
            getminimizeVideoscreenPublisher().onNext(true)
        } catch (e: RuntimeException) {
        }
    }

    // Runs the demo only while the preference flag is false, which holds until a demo reaches its
    // end. attemptCount is reset to 1 and false is sent on the play publisher before the finger
    // view is built.
    override fun setUpNudge(activity: Activity) {
        try {
            if (!lattuPreferenceManager.inVideoMakeSentenceInteractionNugge) {
                attemptCount = 1;
                isNudgeRunning = true
                getplayExoPlayerPublisher()!!.onNext(false)
                setUpFingerImageWithSquareText()
                // The finger stays hidden for 2 s, then appears and starts moving toward the first
                // blank on the main thread.
                Observable.timer(2000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    fingerImageWithSquareText!!.visibility = View.VISIBLE

                    if (context != null) {
                        moveToblankPosition()
                    }
                }
            }
        } catch (e: RuntimeException) {
        }
    }

    // Starts a drag on any touch action, not only ACTION_DOWN, with the view itself as local state
    // so the drop handlers can read its text and parent. API 24 and later use startDragAndDrop,
    // and older versions use startDrag with the same arguments.
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        try {
            val shadowBuilder = View.DragShadowBuilder(v)
            val data = ClipData(v.tag.toString(),
                    arrayOf<String>(android.content.ClipDescription.MIMETYPE_TEXT_PLAIN),
                    ClipData.Item(v.tag.toString()))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                v.startDragAndDrop(data, shadowBuilder, v, 0)
            else v.startDrag(data, shadowBuilder, v, 0)
        } catch (e: RuntimeException) {
        }
        return false
    }

    // Each drag event sent to a listening view, location updates included, emits on the
    // volume-decrease publisher and adds one to attemptCount, so the count grows with drag events
    // rather than with drops.
    override fun onDrag(v: View, event: DragEvent): Boolean {

        getDecreaseExoplayervolume().onNext(true)
        try {
            attemptCount = attemptCount + 1
            when (event.action) {
                // Accepts the drag only if it carries plain text, as drags started by onTouch do.
                DragEvent.ACTION_DRAG_STARTED -> return event.clipDescription.hasMimeType(android.content.ClipDescription.MIMETYPE_TEXT_PLAIN)
                DragEvent.ACTION_DRAG_ENTERED -> {
                    // Wrong-word feedback is given as soon as a tile enters a blank, before it is
                    // dropped.
                    validateDrag(v, event)
                    return true
                }
                DragEvent.ACTION_DRAG_EXITED -> {
                    v.invalidate()
                    return true
                }
                // After validation this case falls through to return true, whatever the outcome.
                DragEvent.ACTION_DROP -> {
                    validateDrop(v, event)
                }
                DragEvent.ACTION_DRAG_ENDED -> return true
                DragEvent.ACTION_DRAG_LOCATION -> {
                }
                else -> return false
            }
            return true
        } catch (e: KotlinNullPointerException) {

        }
        // Reached only after a KotlinNullPointerException; other exceptions propagate out of
        // onDrag.
        return false
    }

    // Checks a hovering tile against the blank under it. The guard accepts only a drag whose
    // source is outside rl_drop and outside the target's parent, onto a view listed as a blank
    // that is not in the grid. For example, blankPositions [1] for "The cat, sat." expects
    // textArrayFinal[1] = CAT, so a tile "dog" gives DOG and shakes blank 0, while "Cat" passes
    // silently.
    fun validateDrag(v: View, event: DragEvent) {

        val dropTextView = v as TextView
        val dragTextView = event.localState as? View
        val blankIndex = blankPositionTextViews.indexOf(dropTextView)

        if (dragTextView!!.parent != dropTextView.parent && dragTextView.parent != rl_drop && blankIndex != -1 && dropTextView.parent != relative_layout_drag) { //reset on wrong
            val dragTextViewText = (dragTextView as TextView).text.toString()
            if (comparable(dragTextViewText) != textArrayFinal!![blankPositions!![blankIndex]].trim()
                            .toString())
                wrongAnswerAnimation(blankIndex)
        }
    }

    // Uses the same guard and comparison as validateDrag, but records the result and, on a match,
    // hides the tile and fills the blank. right_word is the sentence word as written, punctuation
    // included.
    fun validateDrop(v: View, event: DragEvent) {
        val dropTextView = v as TextView
        val dragTextView = event.localState as? View
        val blankIndex = blankPositionTextViews.indexOf(dropTextView)
        if (dragTextView!!.parent != dropTextView.parent && dragTextView.parent != rl_drop && blankIndex != -1 && dropTextView.parent != relative_layout_drag) { //reset on wrong
            val dragTextViewText = (dragTextView as TextView).text.toString()
            val map = HashMap<String, Any?>()
            map["right_word"] = textArray!![blankPositions!![blankIndex]]
            map["selected_word"] = dragTextViewText
            map["type"] = "MAKE_SENTENCE"
            // A wrong drop plays the wrong-attempt voice-over and appends INCORRECT to
            // interactionStatus; the shake already happened on ACTION_DRAG_ENTERED.
            if (comparable(dragTextViewText) != textArrayFinal!![blankPositions!![blankIndex]].trim()
                            .toString()) {
                speakWrongAttemptVo(interactionData!!)
                map["is_correct"] = false
                interactionStatus.add("INCORRECT")
            } else {
                map["is_correct"] = true
                dragTextView?.visibility = View.INVISIBLE
                // A second matching tile dropped on a filled blank is hidden and logged as
                // correct, but the blank is not filled again.
                if (doneTextViews.indexOf(dropTextView) == -1) {
                    doneTextViews.add(dropTextView)
                    setDrop(
                            blankIndex)
                }
            }
            // Sends one Interaction_Sentence event per accepted drop, right or wrong.
            analyticsEventPublisher.onNext(Pair("Interaction_Sentence", map as HashMap<String, Any>))
        }

    }

    // Plays the recorded audio of each answer whose upper-cased optionText equals dropText, and
    // only once the demo has finished. Languages other than en and hi play nothing, and several
    // equal options play several times.
    private fun speakVo(dropText: String) {
        if (lattuPreferenceManager.inVideoMakeSentenceInteractionNugge) {
            val answers = interactionData!!.answer!!.answers
            for (i in answers!!.indices) {
                if (dropText == answers[i].optionText!!.uppercase(Locale.getDefault())) {
                    if (lattuPreferenceManager.selectedLanguage == "en")
                        getspeakUrlRecordingPublisher().onNext(answers[i].wordAudioUrlEn!!)
                    else if (lattuPreferenceManager.selectedLanguage == "hi")
                        getspeakUrlRecordingPublisher().onNext(answers[i].wordAudioUrlEnHi!!)
                }
            }
        }
    }

    // position is a blank index. The box gets the sentence word as written, its audio is played,
    // and the completion check runs 2 s later on the main thread.
    private fun setDrop(position: Int) {
        try {
            blankPositionTextViews[position].text = textArray!![blankPositions!![position]]
            blankPositionTextViews[position].visibility = View.VISIBLE


            speakVo((textArray!![blankPositions!![position]]!!.uppercase(Locale.getDefault())))

            Observable.timer(2000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                checkIfAllDropsAreDone(interactionData!!)
            }
        } catch (e: RuntimeException) {
        }
    }

    // Hides the tile grid first, then defers to the parent class; if either step throws, the rest
    // is skipped.
    override fun closeVideoInteractionAfterSeconds(interactionData: ActivityResponse?) {
        try {
            relative_layout_drag.visibility = View.GONE
            super.closeVideoInteractionAfterSeconds(interactionData)
        } catch (e: RuntimeException) {
        }
    }

    // position is a blank index. The shake runs in every case, but the red box and the vibration
    // apply only to blanks not yet filled, so hovering a wrong tile over a filled blank only
    // shakes it.
    fun wrongAnswerAnimation(position: Int) {
        try {
            CommonUtils.stopMusic()
            CommonUtils.playMusic(context, R.raw.wrong_answer, false)
            val underline = blankPositionTextViews[position]
            val shakeAnim = AnimationUtils.loadAnimation(context, R.anim.shake_anim)
            shakeAnim.fillAfter = false
            underline.startAnimation(shakeAnim)
            if (doneTextViews.indexOf(blankPositionTextViews[position]) == -1) {
                underline.background = resources.getDrawable(R.drawable.abc_square_shape_red_s)
                vibrate(context, 1000)
            }
            // The listener is added after startAnimation, which still works because the animation
            // advances only on later frames; when it ends, an unfilled blank returns to white.
            shakeAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    if (doneTextViews.indexOf(blankPositionTextViews[position]) == -1)
                        underline.background = resources.getDrawable(R.drawable.abc_square_shape_white_s)
                }

                override fun onAnimationStart(animation: Animation?) {
                }
            })
        } catch (e: RuntimeException) {
        }
    }

    // Builds one draggable tile per answer option and, while doing so, records in the activity
    // which tile fills which blank.
    class TextListAdapter(private val activity: MakeSentenceInVideoActivity,
                          var makeSentenceInVideoActivity: MakeSentenceInVideoActivity,
                          var context: Context?,
                          var optionList: List<AnswerOptions>?,
                          var textWidth: Int) : BaseAdapter() {

        override fun getCount(): Int {
            return optionList!!.size
        }

        override fun getItem(position: Int): Any {
            return optionList!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * convertView is ignored, so each call makes a new tile. A repeated call for the same
         * position overwrites its slot in toBeDraggedTextViewArray with the newer view and starts
         * another shake timer.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val answerOptions = optionList!![position]
            val view = getDragTextView()
            try {
                // The tag is the answerId, so drags from tiles carry it as their ClipData text.
                view.tag = answerOptions!!.answerId
                (view as TextView).text = answerOptions.option
                var dragIndex = -1
                // dragIndex becomes the slot in blankPositions of the sentence word equal to this
                // option (punctuation stripped like the sentence); a word that fills several blanks
                // gives its n-th option the n-th such blank. Options that match no blank leave
                // toBeDraggedTextViewArray untouched, so a slot there can stay null.
                val sameOptionsBefore = optionList!!.take(position).count { it.option == answerOptions.option }
                // Worked case: options a and a, with A blank at word indices 2 and 5
                // (blankPositions [2, 5]). For position 1, sameOptionsBefore is 1; index 2 checks
                // 0 <= 1 and sets dragIndex 0, then index 5 checks 1 <= 1 and sets dragIndex 1,
                // and the last assignment wins. The blank test comes first, so non-blank
                // occurrences of the word do not advance blanksMatched.
                var blanksMatched = 0
                for (i in activity.textArrayFinal!!.indices) {
                    if (activity.textArrayFinal!![i].trim().toString() == comparable(answerOptions.option!!)) {
                        if (activity.blankPositions!!.indexOf(i) != -1 && blanksMatched++ <= sameOptionsBefore)
                            dragIndex = activity.blankPositions!!.indexOf(i)
                    }
                }

                if (dragIndex != -1)
                    activity.toBeDraggedTextViewArray!![dragIndex] = view
                // Each tile starts its first shake after a random whole delay of 1 to 5 s, so the
                // tiles do not move in step.
                Observable.timer((1000..5000).shuffled().first().toLong(), TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    if (view.visibility == View.VISIBLE && view.isAttachedToWindow) {
                        activity.setMovement(view)
                    }
                }
            } catch (e: RuntimeException) {
            }
            return view
        }

        /**
         * Tiles get the touch and drag listeners only when the demo flag is already set, so tiles
         * built during a first-time demo cannot be dragged.
         */
        private fun getDragTextView(): View {
            val inflater: LayoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with no parent, then sized by ConstraintLayout params at the tile width.
            val rowView: View = inflater.inflate(R.layout.layout_list_item_circular_textview, null)

            //customise
            val textView = (rowView as TextView)
            try {
                if (activity.lattuPreferenceManager.inVideoMakeSentenceInteractionNugge) {
                    textView.setOnTouchListener(makeSentenceInVideoActivity)
                    textView.setOnDragListener(makeSentenceInVideoActivity)
                }
                textView.layoutParams = ConstraintLayout.LayoutParams(textWidth, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                textView.setPadding(5, 10, 5, 10)

                textView.id = View.generateViewId()
                textView.setTextColor(context!!.resources.getColor(R.color.white))
                textView.gravity = Gravity.CENTER
                textView.textSize = 24f
            } catch (e: RuntimeException) {
            }
            return textView
        }
    }

    // Prepares the demo overlay while it is still GONE: plays the nudge voice-over, inflates the
    // finger-and-box view at tile width by 50 dp, centres it in rl_parent and animates it toward
    // the screen centre.
    private fun setUpFingerImageWithSquareText() {
        try {
            speakNudgeVo(interactionData!!)
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            fingerImageWithSquareText = inflater.inflate(R.layout.layout_finger_with_box, null) as ConstraintLayout
            val height = dpToPixel(context, 50, context)
            val params = ConstraintLayout.LayoutParams(textWidth, height)
            fingerImageWithSquareText!!.layoutParams = params
            fingerImageWithSquareText!!.allignViewCentrally(rl_parent)
            nudgeSquareTextView = fingerImageWithSquareText!!.findViewById(R.id.blueBox)
            fingerImageWithSquareText!!.visibility = View.GONE
            //Start animation from center
            fingerImageWithSquareText!!.animate().x((screenWidth / 2).toFloat()).y((screenHeight / 2).toFloat())
        } catch (e: RuntimeException) {
        }
    }


    // Moves the finger onto the first blank, 10 dp below its top, over 1 s, then waits 1 s and 2 s
    // more before demonstrating tile 0, so at least one blank must exist. The first tile starts at
    // 5 s (2 s in setUpNudge, 1 s, 2 s), each tile then takes 4 s, so two blanks finish at 13 s
    // and the flag is set at 16 s.
    private fun moveToblankPosition() {

        val positions = IntArray(2)
        blankPositionTextViews[0].getLocationInWindow(positions)
        val x = positions[0].toFloat()
        val y = positions[1].toFloat()
        fingerImageWithSquareText!!.animate().x(x).y(y + dpToPixel(context, 10, context)).duration = 1000
        Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            context.getString(R.string.make_sentence_introduction_vo)
            Observable.timer(2000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                startDraggingTextViews(0)
            }
        }
    }

    // Moves the finger over the tile for blank pos, found through toBeDraggedTextViewArray, so the
    // adapter must have filled that slot; the carry step begins 2 s later.
    internal fun startDraggingTextViews(pos: Int) {
        try {
            val positions = IntArray(2)
            toBeDraggedTextViewArray!![pos]!!.getLocationInWindow(positions)
            val x = positions[0].toFloat()
            val y = positions[1].toFloat()
            fingerImageWithSquareText!!.animate().x(x).y(y).duration = 1000

            Observable.timer(2000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                String.format(context.getString(R.string.make_sentence_drag_vo), toBeDraggedTextViewArray!![pos]!!.text.toString())
                moveDragTextToDropView(pos)
            }
        } catch (e: RuntimeException) {
        }
    }

    // After 1 s the blue box shows the tile's text, and the finger, with the box inside its
    // layout, glides to blank pos.
    private fun moveDragTextToDropView(pos: Int) {
        val timerDelay: Long = 1000
        try {
            Observable.timer(timerDelay, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                nudgeSquareTextView!!.visibility = View.VISIBLE
                nudgeSquareTextView!!.text = toBeDraggedTextViewArray!![pos]!!.text.toString()
                val positions = IntArray(2)
                blankPositionTextViews[pos].getLocationInWindow(positions)
                val x = positions[0].toFloat()
                val y = positions[1].toFloat()
                fingerImageWithSquareText!!.animate().x(x).y(y).duration = 1000

                dropTheViewAndRepeat(pos)
            }
        } catch (e: RuntimeException) {
        }
    }

    // After another 1 s the demo fills blank pos, hides the box and moves on to the next slot.
    // After the last slot it hides the finger and sets the flag 3 s later.
    private fun dropTheViewAndRepeat(pos: Int) {
        val timerDelay: Long = 1000
        try {
            Observable.timer(timerDelay, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                // The index of the word in the normalised sentence is taken from the tile's
                // upper-cased text with its punctuation stripped the same way.
                val viewPosition = textArrayFinal!!.indexOf(
                        comparable(toBeDraggedTextViewArray!![pos]!!.text.toString()))
                // If the tile text matches no sentence word, viewPosition is -1 and the lookup
                // inside setDrop throws; its catch swallows this and the blank keeps its text. For
                // a word used more than once, indexOf gives its first occurrence.
                setDrop(blankPositionTextViews[pos], viewPosition)
                nudgeSquareTextView!!.visibility = View.GONE
                if (pos < toBeDraggedTextViewArray!!.size - 1)
                    startDraggingTextViews(pos + 1)
                else {
                    fingerImageWithSquareText!!.visibility = View.GONE
                    //Ending this nudge
                    Observable.timer(3000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                        lattuPreferenceManager.inVideoMakeSentenceInteractionNugge = true
                    }
                }
            }
        } catch (e: RuntimeException) {
        }
    }

    // Demo-only fill: writes textArray[position] into the given box and runs the completion check
    // at once, without marking the box done, hiding a tile or playing audio.
    internal fun setDrop(textView: TextView, position: Int) {
        try {
            textView.text = textArray!![position]
            checkIfAllDropsAreDone(interactionData!!)
        } catch (e: RuntimeException) {
        }


    }

    // Plays one shake; with fillAfter false, the tile returns to its place when the shake ends.
    private fun setMovement(dragTextView: View) {

        try {
            val animation = AnimationUtils.loadAnimation(context, R.anim.shake_anim)

            animation.fillAfter = false
            dragTextView.startAnimation(animation)

            // Each tile shakes again after a random 5 to 10 s and stops once it is hidden by a
            // correct drop or is no longer in the window (the interaction closed).
            Observable.timer((5000..10000).shuffled().first().toLong(), TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                if (dragTextView.visibility == View.VISIBLE && dragTextView.isAttachedToWindow) {
                    setMovement(dragTextView)
                }
            }
        } catch (e: RuntimeException) {
        }

    }
}
