/*
 * Runs an in-video spelling exercise. The word appears as a row of letter boxes with some
 * positions left blank, and the answer letters sit in a grid below, ready to be dragged into the
 * blanks. setDragView reads the MakeWord data and fills the grid through TextListAdapter;
 * setDropView then builds the word row, and it must come second because only setDragView assigns
 * interactionData. Both share textArray, blankPositions and dropTextViewIds, and dropTextViewIds
 * lines up with the word's character indices. A touch starts a drag that carries the source view
 * as local state, and onDrag checks each enter and drop against the shared arrays. When the nudge
 * preference flag is false, a chain of Rx timers instead animates a finger that fills each blank
 * in turn and then sets the flag.
 */
package com.belvavik.android.course.english

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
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
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.belvavik.android.R
import com.belvavik.android.common.ActivityResponse
import com.belvavik.android.common.AnswerOptions
import com.belvavik.android.common.MakeWord
import com.belvavik.android.utils.CommonUtils
import com.belvavik.android.utils.allignViewCentrally
import com.belvavik.android.utils.chainPackedAllViewsHorizontally
import com.belvavik.android.utils.dpToPixel
import com.belvavik.android.utils.vibrate

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotterknife.bindView

/**
 * Is itself the inflated view and also the touch and drag listener for the letter boxes it wires
 * up. Most methods wrap their body in a RuntimeException catch, so a failing step ends that method
 * quietly while the interaction carries on.
 */
class MakeWordInVideoActivity(context: Context) : InVideoActivityParent(context), View.OnTouchListener, View.OnDragListener {

    /**
     * Attaches the layout straight into this view (attachToRoot true), so the bindView lookups
     * below can resolve only after this has run.
     */
    override fun inflateLayout() {
        try {
            LayoutInflater.from(context)
                    .inflate( R.layout.layout_in_video_make_word_activity, this, true)
        } catch (e: RuntimeException) {
        }
    }

    /**
     * kotterknife bindView looks each view up by id lazily, on first access; relative_layout_drag
     * is the GridView that holds the answer letters.
     */
    private val textViewBelowImage: TextView by bindView(R.id.textViewBelowImage)
    private val relative_layout_drag: GridView by bindView(R.id.rl_drag)
    internal val ivImage: ImageView by bindView(R.id.iv_image)
    private val ivImageContainer: ConstraintLayout by bindView(R.id.iv_image_container)

    /**
     * Ids of the word-row boxes, appended in character order by drop_text_views, so
     * dropTextViewIds[i] is the box for textArray[i]; validateDrag, validateDrop and the analytics
     * lookup all rely on that alignment.
     */
    private var dropTextViewIds = ArrayList<Int>()
    /**
     * Blank boxes in the order setDropView met them while walking the word; the nudge pairs index
     * k here with slot k of toBeDraggedTextViewArray.
     */
    internal var blankPositionTextViews = mutableListOf<TextView>()
    /**
     * Blank boxes already filled correctly. A box in this list rejects further drops and keeps its
     * background during wrong-answer feedback.
     */
    private var dropDoneTextViews = mutableListOf<TextView>()
    /**
     * Character indices of the word that are blanks; for example, "APPLE" with [1, 2] shows A, L
     * and E, plus two empty boxes.
     */
    private var blankPositions: IntArray? = null
    /**
     * Side length in pixels of every letter box and of the finger overlay.
     */
    private var textHeight:Int = 0

    internal var fingerImageWithSquareText: ConstraintLayout? = null
    internal var nudgeSquareTextView: TextView? = null
    /**
     * One slot per blank, filled by TextListAdapter.getView with the grid option meant for that
     * blank. startDraggingTextViews reads slot pos, so a slot left null ends the nudge at that
     * step.
     */
    var toBeDraggedTextViewArray: Array<TextView?>? = null

    internal var textArray: CharArray? = null

    var interactionData: MakeWord? = null

    /**
     * Must run before setDropView and setUpNudge, because it alone assigns interactionData;
     * totalWordsCount receives the blank count, and the adapter gets this instance both as its
     * activity and as its listener.
     */
    override fun setDragView() {
        try {
            interactionData = setPlayerData!!.activityReponse as MakeWord
            textArray = interactionData!!.word!!.word!!.toCharArray()
            totalWordsCount = interactionData!!.blankPositions!!.size
            blankPositions = interactionData!!.blankPositions
            // 14% of screen height; for example, 1920 px gives (0.14 * 1920).toInt() = 268.
            textHeight = (0.14 * screenHeight).toInt()
            toBeDraggedTextViewArray = arrayOfNulls(interactionData!!.blankPositions!!.size)
            val adatper = TextListAdapter(
                    this,
                    this,
                    context,
                    interactionData!!.answer!!.answers,
                    textHeight)

            relative_layout_drag!!.adapter = adatper
        } catch (e: RuntimeException) {
        }
    }

    override fun setDropView() {
        // Sent before the try, so the presented event goes out even when building the row fails.
        analyticsEventPublisher.onNext(Pair("Interaction_Spelling_Presented", hashMapOf("type" to "MAKE_WORD")))
        try {

            // thumbnail(0.1f) lets Glide show a 10%-size copy of the image while the full one
            // loads; without an image the container is GONE and takes no space.
            if(interactionData!!.showWordImg!!)
                Glide.with(context).load(interactionData!!.word!!.wordImgUrl).thumbnail(0.1f).into(ivImage)
            else
                ivImageContainer.visibility = View.GONE
            textArray = interactionData!!.word!!.word!!.toCharArray()
            blankPositions = interactionData!!.blankPositions
            // Each character gets exactly one box from drop_text_views, which keeps ids and
            // weights in step with the word. Fixed letters show their text; blanks get the white
            // square and join blankPositionTextViews.
            for (i in textArray!!.indices) {
                val dropTextView = drop_text_views
                if (blankPositions!!.indexOf(i) == -1) {
                    dropTextView.text = textArray!![i].toString()

                } else {
                    dropTextView.background = resources.getDrawable(R.drawable.abc_square_shape_white_s)
                    blankPositionTextViews!!.add(dropTextView)

                }
                rl_drop!!.addView(dropTextView)


            }
            // Chains all boxes horizontally inside rl_drop, with one zero weight per box.
            chainPackedAllViewsHorizontally(dropTextViewIds!!, weightFloatArray!!, rl_drop)
        } catch (e: RuntimeException) {
        }

    }

    /**
     * Each read builds a new box and appends to dropTextViewIds and weightFloatArray, so reading
     * it anywhere other than the setDropView loop would shift the id-to-character alignment.
     */
    private val drop_text_views: TextView
        get() {
            val dropTextview = TextView(context)
            try {

                // Listeners are attached only once the nudge flag is set, so during the first,
                // demonstrated run the row does not react to touch or drag.
                if (lattuPreferenceManager!!.inVideoMakeWordInteractionNugge)
                {
                    dropTextview.setOnTouchListener(this)
                    dropTextview.setOnDragListener(this)

                }
                val dropTextLayoutParam = ConstraintLayout.LayoutParams(textHeight,textHeight)
                // Margins are 10% of the side, for example 26 px on each side of a 268 px box.
                val margins = (textHeight*.1).toInt()
                dropTextLayoutParam!!.setMargins(margins, 0, margins, 0)
                dropTextview.layoutParams = dropTextLayoutParam
                dropTextview.setTextColor(resources.getColor(R.color.white))
                dropTextview.id = View.generateViewId()
                // The tag holds the id as text, and onTouch copies the tag into the drag's
                // ClipData.
                dropTextview.tag = dropTextview.id.toString()
                dropTextview.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                dropTextview.textSize = 24f
                dropTextViewIds!!.add(dropTextview.id)
                weightFloatArray!!.add(0f)
            } catch (e: RuntimeException) {
            }

            return dropTextview
        }



    /**
     * Runs on every listening box for every drag event. Each call lowers the player volume and
     * increments attemptCount, including start and location events.
     */
    override fun onDrag(v: View, event: DragEvent): Boolean {
        getDecreaseExoplayervolume().onNext(true)
        try {
            attemptCount=attemptCount+1
            when (event.action) {
                // Returning true only for plain-text drags keeps this view receiving the rest of
                // the drag's events; onTouch always sends plain text.
                DragEvent.ACTION_DRAG_STARTED -> return if (event.clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    true
                } else {
                    false
                }
                // Checking on entry gives feedback as soon as a wrong letter hovers over a box,
                // before anything is dropped.
                DragEvent.ACTION_DRAG_ENTERED -> {
                    validateDrag(v, event)
                    return true
                }
                DragEvent.ACTION_DRAG_LOCATION -> {
                }
                DragEvent.ACTION_DRAG_EXITED -> {
                    v.invalidate()
                    return true
                }
                DragEvent.ACTION_DROP -> {
                    validateDrop(v, event)
                }
                DragEvent.ACTION_DRAG_ENDED -> return true
                else -> return false
            }
            // LOCATION and DROP fall through to here and report the event as handled; any
            // exception instead yields false.
            return true
        } catch (e: RuntimeException) {
        }

        return false
    }

    fun validateDrag(v: View, event: DragEvent) {
        val view = event.localState as? View
        val dest = v as TextView
        // Skips drags within a single container, drags that start in the word row, and targets
        // inside the grid, so only grid-to-word-row moves are judged.
        if (view!!.parent != dest.parent && view.parent != rl_drop && dest.parent != relative_layout_drag) {

            // single() takes the one character of the dragged option; text of any other length
            // throws, and the catch in onDrag swallows it.
            val point = (view as TextView).text.toString().single()
            var indexOfCharInOriginalArray = -1
            for (i in textArray!!.indices) {
                if (textArray!![i] == point)
                {
                    // Keeps the first blank that holds the letter but switches to the blank whose
                    // box is dest. For "APPLE" with blanks [1, 2], dragging 'P' over box 2 gives
                    // index 2 and no feedback; over box 3 ('L') it gives index 1, whose box
                    // differs, so the wrong-answer voice-over and shake run.
                    if (blankPositions!!.indexOf(i)!=-1 && (indexOfCharInOriginalArray == -1 || dropTextViewIds[i] == dest.id))
                    indexOfCharInOriginalArray = i

                }
            }
            if (indexOfCharInOriginalArray != -1) {

                if (dropTextViewIds!!.get(indexOfCharInOriginalArray) != dest.id)
                {
                    speakWrongAttemptVo(interactionData!!)
                    wrongAnswerAnimation(dest)

                }
            } else {
                // A letter that matches no blank at all always gets the wrong-answer feedback.
                speakWrongAttemptVo(interactionData!!)
                wrongAnswerAnimation(dest)
            }

        }
    }

    /**
     * Uses the same guards and index search as validateDrag, but on the real drop it records an
     * analytics attempt and then either fills the blank or logs a miss.
     */
    fun validateDrop(v: View, event: DragEvent) {

        val target = v as TextView
        val view = event.localState as? View

        if (view!!.parent != target.parent && view is TextView && view.parent != rl_drop && target.parent != relative_layout_drag) {

            val sourceView = view
            val point = sourceView.text.toString().single()

            // find the index of char in original char array
            var indexOfCharInOriginalArray = -1
            for (i in textArray!!.indices) {
                if (textArray!![i] == point){
                    if (blankPositions!!.indexOf(i)!=-1 && (indexOfCharInOriginalArray == -1 || dropTextViewIds[i] == target.id))
                    indexOfCharInOriginalArray = i

                }
            }

            if (indexOfCharInOriginalArray != -1) {

                val optionSelected = sourceView.text.toString()
                val dropAttempt = hashMapOf<String, Any>()
                // right_word is the letter at the target box's own position, found through
                // dropTextViewIds, not the letter the dragged option would fit.
                dropAttempt["right_word"] = textArray!![dropTextViewIds.indexOf(target.id)]
                dropAttempt["selected_word"] = optionSelected
                dropAttempt["type"] = "MAKE_WORD"
                // Accepted only when the matched blank is this target and the target is still
                // unfilled, so a second drop on a filled box counts as incorrect.
                if (blankPositions!!.indexOf(indexOfCharInOriginalArray) != -1 && dropDoneTextViews.indexOf(target) == -1
                        && dropTextViewIds!!.get(indexOfCharInOriginalArray) == target.id) {


                    dropAttempt["is_correct"] = true
                    dropDoneTextViews.add(target)
                    //empty the source text view
                    sourceView.text = ""
                    // The emptied grid cell takes the blank-square look, so it reads as used.
                    sourceView.background = resources.getDrawable(R.drawable.abc_square_shape_white_s)
                    setDrop(target, indexOfCharInOriginalArray)


                } else {
                    // A wrong drop appends "INCORRECT" and plays the wrong-attempt voice-over; the
                    // shake comes only from validateDrag on entry.
                    interactionStatus.add("INCORRECT")
                    speakWrongAttemptVo(interactionData!!)
                    dropAttempt["is_correct"] = false
                }


                    // Sent for every drop whose letter matched some blank; a letter outside all
                    // blanks sends nothing here.
                    analyticsEventPublisher.onNext(Pair("Interaction_Spelling",dropAttempt))
            }


        }

    }

    /**
     * Writes the letter at position into the box and schedules the completion check; both real
     * drops and the nudge go through here.
     */
    internal fun setDrop(textView: TextView, position: Int) {
        try {
            textView.text = textArray!![position].toString()
            checkIfAllDropsAreDone(interactionData!!)

        } catch (e: RuntimeException) {
        }

    }

    override fun minimizeVideoScreen() {
        try {
            getminimizeVideoscreenPublisher().onNext(true)

        } catch (e: RuntimeException) {
        }
    }

    /**
     * Runs only while the nudge flag is false. It resets attemptCount to 1, marks the nudge as
     * running and sends false to the player publisher; after 1 s on the main thread it builds the
     * finger overlay and starts the animation chain.
     */
    override fun setUpNudge(activity: Activity) {
        try {
            if (!lattuPreferenceManager!!.inVideoMakeWordInteractionNugge) {
                attemptCount = 1
                isNudgeRunning = true

                getplayExoPlayerPublisher().onNext(false)

                Observable.timer(1000, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {


                            setUpFingerImageWithSquareText()


                            if (context != null) {
                                moveFingerToImage()
                            }


                        }
            }
        } catch (e: RuntimeException) {
        }

    }

    /**
     * Timeline: the voice-over starts at once; at 1 s the finger appears and glides for 1 s to the
     * image centre, shifted 25 dp up and left; at 2 s the image gets a thick green ring; at 4 s
     * moveToblankPosition starts.
     */
    private fun moveFingerToImage() {
        try {
            speakNudgeVo(interactionData!!)
            Observable.timer(1000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {

                        fingerImageWithSquareText!!.visibility=View.VISIBLE

                        val locationTarget = IntArray(2)
                        ivImage!!.getLocationInWindow(locationTarget)

                        val targetX = locationTarget[0].toFloat() + ivImage!!.width / 2 - dpToPixel(context, 25, context)
                        val targetY = locationTarget[1].toFloat() + ivImage!!.height / 2 - dpToPixel(context, 25, context)

                        fingerImageWithSquareText!!.animate().x(targetX).y(targetY).setDuration(1000)
                        Observable.timer(1000, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    ivImage!!.setBackgroundResource(R.drawable.abc_oval_shape_border_green_thick)
                                    val introVo = String.format(context.getString(R.string.word_select_introduction_sentence_vo),
                                            interactionData!!.word!!.word)

                                    // wait for 2 secs and select the first char and drag it to its blank location
                                    Observable.timer(2000, TimeUnit.MILLISECONDS)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe { moveToblankPosition() }

                                }
                    }
        } catch (e: RuntimeException) {
        }

    }

    /**
     * Glides the finger to the first blank, 10 dp below its top edge, then after 1 s plus 2 s
     * starts the per-blank demonstration at slot 0.
     */
    internal fun moveToblankPosition() {
        val locationTarget = IntArray(2)
        blankPositionTextViews!![0].getLocationInWindow(locationTarget)
        val targetX = locationTarget[0].toFloat()
        val targetY = locationTarget[1].toFloat() + dpToPixel(context, 10, context)

        fingerImageWithSquareText!!.animate().x(targetX).y(targetY).setDuration(1000)
        Observable.timer(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    Observable.timer(2000, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { startDraggingTextViews(0) }

                }
    }

    /**
     * Each blank takes about 4 s: the finger glides for 1 s to the grid option in slot pos, at 2 s
     * moveDragTextToDropView picks up the letter, 1 s later the finger carries it to blank pos,
     * and 1 s after that dropTheViewAndRepeat fills it and moves on to pos + 1.
     */
    internal fun startDraggingTextViews(pos: Int) {
        try {
            val locationTarget = IntArray(2)
            toBeDraggedTextViewArray!![pos]!!.getLocationInWindow(locationTarget)
            val targetX = locationTarget[0].toFloat()
            val targetY = locationTarget[1].toFloat()

            fingerImageWithSquareText!!.animate().x(targetX).y(targetY).setDuration(1000)

            Observable.timer(2000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { moveDragTextToDropView(pos) }
        } catch (e: RuntimeException) {
        }

    }

    private fun moveDragTextToDropView(pos: Int) {
        try {
            Observable.timer(1000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        nudgeSquareTextView!!.visibility = View.VISIBLE
                        nudgeSquareTextView!!.text = toBeDraggedTextViewArray!![pos]!!.text.toString()

                        val locationTarget = IntArray(2)
                        blankPositionTextViews!![pos].getLocationInWindow(locationTarget)
                        val targetX = locationTarget[0].toFloat()
                        val targetY = locationTarget[1].toFloat()

                        fingerImageWithSquareText!!.animate().x(targetX).y(targetY).setDuration(1000)

                        // Called right after the glide starts; its own 1 s timer matches the
                        // glide's duration, so the drop lands as the finger arrives.
                        dropTheViewAndRepeat(pos)
                    }
        } catch (e: RuntimeException) {
        }

    }

    private fun dropTheViewAndRepeat(pos: Int) {
        try {
            Observable.timer(1000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // indexOf finds the letter's first occurrence in the word; setDrop only
                        // reads the character there, so with a repeated letter any occurrence
                        // writes the same text.
                        val optionClicked = textArray!!.indexOf(toBeDraggedTextViewArray!![pos]!!.text.toString().single())
                        setDrop(blankPositionTextViews!![pos], optionClicked) // setDrop also calls checkIfAlldropDone
                        nudgeSquareTextView!!.visibility = View.GONE
                        // After the last slot the finger hides, and 3 s later the flag is set.
                        // Boxes built from then on get listeners, and setUpNudge no longer runs
                        // the demonstration.
                        if (pos < toBeDraggedTextViewArray!!.size - 1) {
                            startDraggingTextViews(pos + 1)
                        } else {
                            fingerImageWithSquareText!!.visibility = View.GONE
                            Observable.timer(3000, TimeUnit.MILLISECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe {
                                        lattuPreferenceManager!!.inVideoMakeWordInteractionNugge = true
                                    }

                        }
                    }
        } catch (e: RuntimeException) {
        }

    }

    /**
     * Inflated with no parent and attached through allignViewCentrally. It starts hidden and is
     * moved to the screen centre, so the first glide begins from there.
     */
    private fun setUpFingerImageWithSquareText() {
        try {
            val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            fingerImageWithSquareText = inflater.inflate(R.layout.layout_finger_with_box, null) as ConstraintLayout
            val layoutPrams = ConstraintLayout.LayoutParams(textHeight, textHeight)
            fingerImageWithSquareText!!.layoutParams = layoutPrams
            allignViewCentrally(fingerImageWithSquareText!!, rl_parent)



            nudgeSquareTextView = fingerImageWithSquareText!!.findViewById(R.id.blueBox)
            fingerImageWithSquareText!!.visibility = View.GONE

            val targetX = (screenWidth / 2).toFloat()
            val targetY = (screenHeight / 2).toFloat()

            fingerImageWithSquareText!!.animate().x(targetX).y(targetY)
        } catch (e: RuntimeException) {
        }

    }

    /**
     * Shows the full word under the image and hides the grid with INVISIBLE, which keeps its space
     * in the layout.
     */
    override fun closeVideoInteractionAfterSeconds(activityResponse: ActivityResponse?) {
        try {
            textViewBelowImage!!.visibility = View.VISIBLE
            textViewBelowImage!!.text = interactionData!!.word!!.word
            relative_layout_drag!!.visibility = View.INVISIBLE



            // The word audio plays only once the nudge flag is set: wordAudioUrlEn for
            // selectedLanguage "en", wordAudioUrlEnHi for "hi". Any other language, or a null url,
            // plays nothing.
            if(lattuPreferenceManager!!.inVideoMakeWordInteractionNugge)
            {
                if (lattuPreferenceManager!!.selectedLanguage.equals("en")&& interactionData!!.word!!.wordAudioUrlEn != null)
                    getspeakUrlRecordingPublisher().onNext(interactionData!!.word!!.wordAudioUrlEn!!)
                else if (lattuPreferenceManager!!.selectedLanguage.equals("hi")&& interactionData!!.word!!.wordAudioUrlEnHi != null)
                    getspeakUrlRecordingPublisher().onNext(interactionData!!.word!!.wordAudioUrlEnHi!!)

            }
            // activityResponse!! throws on null, and the catch then skips the parent's closing
            // step.
            super.closeVideoInteractionAfterSeconds(activityResponse!!)
        } catch (e: RuntimeException) {
        }

    }

    /**
     * Defers the parent's check by 2 s on the main thread; each filled blank, real or nudged,
     * schedules its own deferred check.
     */
    override fun checkIfAllDropsAreDone(interactionData: ActivityResponse?) {

        Observable.timer(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { super.checkIfAllDropsAreDone(interactionData!!) }
    }

    /**
     * Supplies the grid cells, one letter box per answer option, and records in
     * toBeDraggedTextViewArray which cell belongs to which blank; setDragView passes the owning
     * view as both activity and makeWordInVideoActivity.
     */
    class TextListAdapter(private val activity: MakeWordInVideoActivity?,private val makeWordInVideoActivity: MakeWordInVideoActivity,private val context: Context?,private val optionList: List<AnswerOptions>?,private val textHeight: Int) : BaseAdapter() {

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
         * Builds a fresh box on every call and ignores convertView, so a repeated call for a
         * position overwrites that blank's slot with the newest box.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val optionItem = optionList!![position]
            val dragTextView = dragTextView
            try {
                dragTextView.tag = optionItem!!.answerId.toString()
                dragTextView.text = optionItem.option
                if (activity!!.lattuPreferenceManager!!.inVideoMakeWordInteractionNugge)
                {
                    dragTextView.setOnTouchListener(makeWordInVideoActivity)
                    dragTextView.setOnDragListener(makeWordInVideoActivity)

                }

                var blankIndex = -1
                // Counts identical options earlier in the list, so that the n-th copy of a letter
                // claims the n-th blank holding that letter.
                val sameOptionsBefore = optionList.take(position).count { it.option == optionItem.option }
                var blanksMatched = 0
                for (i in activity!!.textArray!!.indices) {
                    if (activity.textArray!![i] == optionItem.option!!.single())
                    {
                        // blanksMatched++ compares its old value, and because of the short-circuit
                        // it advances only on blank matches. For "APPLE" with blanks [1, 2] and
                        // options P, P: the first P (0 before) matches only at i = 1 and gets slot
                        // 0; the second P (1 before) also matches at i = 2 and gets slot 1.
                        if (activity.blankPositions!!.indexOf(i)!=-1 && blanksMatched++ <= sameOptionsBefore)
                        {
                            // The slot is the letter's index within blankPositions, not within the
                            // word, so toBeDraggedTextViewArray lines up with
                            // blankPositionTextViews for the nudge. With a repeated letter the
                            // n-th option of that letter takes the n-th matching blank.
                            blankIndex = activity.blankPositions!!.indexOf(i)

                        }
                    }
                }

                if (blankIndex != -1) {
                    activity.toBeDraggedTextViewArray!![blankIndex] = dragTextView
                }

            } catch (e: RuntimeException) {
            }

            return dragTextView
        }

        /**
         * Each read inflates a new circular box, sized textHeight on each side, with its own
         * generated id.
         */
        private val dragTextView: TextView
            get() {
                val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val dragTextView = inflater.inflate(R.layout.layout_list_item_circular_textview, null) as TextView
                try {
                    val layoutParams = ConstraintLayout.LayoutParams(textHeight, textHeight)
                    dragTextView.layoutParams = layoutParams
                    dragTextView.id = View.generateViewId()
                    dragTextView.setTextColor(context.resources.getColor(R.color.white))
                    dragTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    dragTextView.textSize = 24f
                } catch (e: RuntimeException) {
                }

                return dragTextView
            }
    }

    /**
     * Plays the wrong-answer sound and shakes the box; fillAfter false returns the box to its
     * place afterwards. For an unfilled blank only, it also turns the box red and calls vibrate
     * with 1000, and the white square comes back when the shake ends.
     */
    fun wrongAnswerAnimation(textView: TextView) {
        CommonUtils.stopMusic2()
        CommonUtils.playMusic2(context!!, R.raw.wrong_answer, false)
        val animation = AnimationUtils.loadAnimation(context, R.anim.shake_anim)
        animation.fillAfter = false
        textView!!.startAnimation(animation)
        if (dropDoneTextViews.indexOf(textView)==-1 && blankPositionTextViews.indexOf(textView)!=-1) {
            textView.background = resources.getDrawable(R.drawable.abc_square_shape_red_s)
            vibrate(context!!, 1000)
        }


        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                if (dropDoneTextViews.indexOf(textView)==-1 && blankPositionTextViews.indexOf(textView)!=-1) {
                    textView.background = resources.getDrawable(R.drawable.abc_square_shape_white_s)

                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationStart(animation: Animation) {

            }

        })

    }
    /**
     * Starts a drag on whatever touch event arrives, with the view's tag as plain-text clip data
     * and the view itself as local state, which validateDrag and validateDrop read back. API 24
     * and newer use startDragAndDrop, older versions startDrag. Returning false leaves the touch
     * unconsumed.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        try {
            val shadowBuilder = View.DragShadowBuilder(v)
            val item = ClipData.Item(v!!.tag.toString())
            val mimeTypes = arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN)
            val dragData = ClipData(v.tag.toString(), mimeTypes, item)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                v.startDragAndDrop(dragData, shadowBuilder, v, 0)
            } else {
                v.startDrag(dragData, shadowBuilder, v, 0)
            }
        } catch (e: RuntimeException) {
        }

        return false
    }
}
