/*
 * Runs an in-video matching exercise in which the learner drags circular picture cards onto cards
 * labelled with text. setDragView builds one picture card per answer in the drag row, and
 * setDropView builds one label card per answer in the drop row. Both rows are indexed by answer
 * position, so drag card i belongs with drop card i. Touch starts a platform drag whose local
 * state is the source card, and onDrag sends enter and drop events to validateDrag and
 * validateDrop, which compare the target with drop_cardViewIds at the dragged index. While the
 * stored inVideoImageDragInteractionNugge flag is false, setUpNudge plays a timed demonstration:
 * startAnimation, makeDragViewGreen, moveDragViewToDropView and dropImageToItsPlace repeat for
 * each index, and the flag is set at the end. Almost every method swallows RuntimeException, so
 * bad data leaves the screen partly built instead of crashing.
 */
package com.belvavik.android.course.english

import android.animation.Animator
import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.DragEvent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.belvavik.android.R
import com.belvavik.android.common.DragImage
import com.belvavik.android.utils.CommonUtils
import com.belvavik.android.utils.allignViewCentrally
import com.belvavik.android.utils.spreadAllViewsHorizontally
import com.belvavik.android.utils.vibrate

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

/**
 * Acts as the touch and drag listener for its own cards. Drop cards come from the same cardView
 * getter as drag cards, so they receive drag events as targets.
 */
class DragImageInVideoActivity(context: Context) : InVideoActivityParent(context),
    View.OnTouchListener, View.OnDragListener {

    /**
     * Must run before setUpNudge or any drop, because it stores interactionData and fills the
     * drag-side lists that later steps read by index. A failed cast or a null answers list is
     * caught here, and the row is left empty.
     */
    override fun setDragView() {
        try {
            interactionData = setPlayerData!!.activityReponse as DragImage
            totalWordsCount = interactionData!!.answer!!.answers!!.size
            for ((index, data) in interactionData!!.answer!!.answers!!.withIndex()) {
                val cardView = cardView
                if (lattuPreferenceManager!!.inVideoImageDragInteractionNugge) {
                    cardView.setOnDragListener(this)
                    cardView.setOnTouchListener(this)
                }
                // These lists grow together, so position i in drag_cardViewIds, drag_ImageViewIds
                // and dragImageViews always refers to answer i.
                drag_cardViewIds.add(cardView.id)
                val imageView = imageView
                imageView.setBackgroundResource(R.drawable.abc_circle_shape_text)
                try {
                    // If the image load throws, the card is still added and shows only its circle
                    // background.
                    Glide.with(context).load(data.option).thumbnail(0.1f).into(imageView)
                } catch (ignore: RuntimeException) {
                }
                drag_ImageViewIds.add(imageView.id)
                dragImageViews.add(imageView)
                // Every drag card gets the same zero weight, which is passed to
                // spreadAllViewsHorizontally with the ids in build order.
                drag_cardWeights.add(0.0f)
                cardView.addView(imageView)
                relative_layout_drag_parent.addView(cardView)
                if (index == interactionData!!.answer!!.answers!!.size - 1) {
                    break
                }
            }
            spreadAllViewsHorizontally(
                drag_cardViewIds,
                drag_cardWeights,
                relative_layout_drag_parent
            )
        } catch (ignore: RuntimeException) {
        }
    }

    /**
     * The "presented" analytics event is published before anything is built, so it is sent even if
     * building fails.
     */
    override fun setDropView() {
        val hashMap = HashMap<String, Any>()
        hashMap["type"] = "DRAG_IMAGE"
        analyticsEventPublisher.onNext(Pair("Interaction_Identify_Presented", hashMap))
        try {
            textArray = ArrayList()
            // Reads the answers straight from activityReponse in the same order as setDragView,
            // which keeps drop index i matched to drag index i.
            for ((index, data) in (setPlayerData!!.activityReponse as DragImage?)!!.answer!!.answers!!.withIndex()) {
                // A null optionText throws here. It is caught, and then no drop cards are built at
                // all.
                textArray!!.add(data.optionText!!)
                if (index == (setPlayerData!!.activityReponse as DragImage?)!!.answer!!.answers!!.size - 1) {
                    break
                }
            }
            for ((index, data) in textArray!!.withIndex()) {
                val cardView = cardView
                drop_cardViewIds.add(cardView.id)
                val imageView = imageView
                drop_ImageViewIds.add(imageView.id)
                dropImageViews.add(imageView)
                cardView.addView(imageView)
                val textView = textView
                textView.text = textArray!![index]
                drop_TextViewIds.add(textView.id)
                cardView.addView(textView)
                // Each drop card holds its image, its label and a looping success animation that
                // stays hidden until a correct drop.
                val lottieAnimationview = lottieAnimationview
                drop_AnimViewIds.add(lottieAnimationview.id)
                cardView.addView(lottieAnimationview)
                weightFloatArray.add(0.0f)
                rl_drop!!.addView(cardView)
                if (index == textArray!!.size - 1) {
                    break
                }
            }
            // shuffled() returns a new list, so drop_cardViewIds keeps answer order for the index
            // lookups while only the layout helper gets the mixed order. For example, ids [A, B,
            // C] might be passed as [C, A, B].
            spreadAllViewsHorizontally(
                drop_cardViewIds.shuffled() as MutableList<Int>,
                weightFloatArray,
                rl_drop!!
            )
        } catch (ignore: RuntimeException) {
        }
    }

    /**
     * Like the other view getters below, each read creates and returns a brand-new view with a
     * fresh generated id. Nothing is cached, so every "val x = x" in the builders makes a new
     * view. The animation starts playing and looping while the view is invisible.
     */
    private val lottieAnimationview: LottieAnimationView
        get() {
            val viewHolder = LottieAnimationView(context)
            try {
                viewHolder.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                viewHolder.id = View.generateViewId()
                viewHolder.visibility = View.INVISIBLE
                viewHolder.setAnimation("success_animation.json")
                viewHolder.playAnimation()
                viewHolder.loop(true)
            } catch (ignore: RuntimeException) {
            }
            return viewHolder
        }
    /**
     * Fills its card and centres 17sp white text, so the label sits over the card's image.
     */
    private val textView: TextView
        get() {
            val viewHolder = TextView(context)
            try {
                viewHolder.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                viewHolder.id = View.generateViewId()
                viewHolder.textSize = 17f
                viewHolder.setTextColor(resources.getColor(R.color.white))
                viewHolder.setGravity(Gravity.CENTER)
            } catch (ignore: RuntimeException) {
            }
            return viewHolder
        }
    /**
     * The white circle background with 10px padding is the empty-slot look that
     * dropDragViewToCorrectDropView and wrongAnswerAnimation restore.
     */
    private val imageView: ImageView
        get() {
            val viewHolder = ImageView(context)
            try {
                viewHolder.setBackgroundResource(R.drawable.abc_circle_shape_white_s)
                viewHolder.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                viewHolder.setPadding(10, 10, 10, 10)
                viewHolder.id = View.generateViewId()
            } catch (ignore: RuntimeException) {
            }
            return viewHolder
        }
    /**
     * The card is a square whose side is 22% of screenHeight, and its corner radius is half that
     * side, so it draws as a circle. For example, with screenHeight 1000 the card is 220 by 220
     * with radius 110. The tag holds the id as text and is used as the ClipData label in onTouch.
     * Listeners are attached only if the flag is already true when the card is built.
     */
    private val cardView: CardView
        get() {
            val viewHolder = CardView(context)
            try {
                if (lattuPreferenceManager!!.inVideoImageDragInteractionNugge) {
                    viewHolder.setOnDragListener(this)
                    viewHolder.setOnTouchListener(this)
                }
                viewHolder.layoutParams = ConstraintLayout.LayoutParams(
                    (screenHeight * 0.22).toInt(),
                    (screenHeight * 0.22).toInt()
                )
                viewHolder.cardElevation = 2f
                viewHolder.radius = screenHeight * 0.11f
                viewHolder.id = View.generateViewId()
                viewHolder.tag = viewHolder.id.toString()
            } catch (ignore: RuntimeException) {
            }
            return viewHolder
        }

    /**
     * Inflates the layout straight into this view (attachToRoot true). This supplies the
     * containers the builders add cards to.
     */
    public override fun inflateLayout() {
        try {
            LayoutInflater.from(context)
                .inflate(R.layout.layout_in_video_image_drag_activity, this, true)
        } catch (ignore: RuntimeException) {
        }
    }

    override fun minimizeVideoScreen() {
        try {
            getminimizeVideoscreenPublisher().onNext(false)
        } catch (ignore: RuntimeException) {
        }
    }

    /**
     * Runs only while the flag is false. It sets attemptCount to 1, marks the nudge as running and
     * publishes false to the player publisher. Three chained one-second timers follow: build the
     * overlay, show it, then move to index 0, so the pointer starts moving about 3 s after the
     * call. The isDestroyed check guards only the first timer step.
     */
    override fun setUpNudge(activity: Activity) {
        try {
            if (!lattuPreferenceManager!!.inVideoImageDragInteractionNugge) {
                attemptCount = 1
                isNudgeRunning = true
                getplayExoPlayerPublisher().onNext(false)
                Observable.timer(1000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (!activity.isDestroyed) {
                            setUpFingerImageWithCircle()
                            Observable.timer(1000, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                                    // finger Image  With Circle
                                    fingerImageWithCircle!!.visibility = View.VISIBLE
                                    // Cursor to first Drag View
                                    Observable.timer(1000, TimeUnit.MILLISECONDS)
                                        .observeOn(AndroidSchedulers.mainThread()).subscribe {
                                            startAnimation(0)
                                        }
                                }
                        }
                    }
            }
        } catch (ignore: RuntimeException) {
        }
    }

    /**
     * Speaks the nudge voice and then builds the pointer overlay. The overlay uses the same
     * 22%-of-screenHeight size and half-side radius as the real cards, so the carried picture
     * looks like a card. It stays invisible until the second timer in setUpNudge. The final
     * animate() call moves its left and top edges to the screen midpoint; with screenWidth 1080
     * and screenHeight 1920 that is x 540 and y 960.
     */
    internal fun setUpFingerImageWithCircle() {
        try {
            speakNudgeVo(interactionData!!)
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            fingerImageWithCircle  = inflater.inflate(R.layout.layout_finger_with_circle,  null) as ConstraintLayout
            val params = ConstraintLayout.LayoutParams((screenHeight * 0.22).toInt(),(screenHeight * 0.22).toInt())
            fingerImageWithCircle !!.layoutParams = params
            nudgeCardViewWithCircle  = fingerImageWithCircle!!.findViewById(R.id.cardView)
            nudgeCircularImageView  = nudgeCardViewWithCircle!!.findViewById(R.id.image)
            nudgeCardViewWithCircle!!.cardElevation= 2f
            nudgeCardViewWithCircle!!.radius= screenHeight * 0.11f
            fingerImageWithCircle !!.layoutParams = params
            allignViewCentrally(fingerImageWithCircle!!, rl_parent!!)
            fingerImageWithCircle !!.visibility = View.INVISIBLE
            val x = (screenWidth / 2).toFloat()
            val y = (screenHeight / 2).toFloat()
            fingerImageWithCircle!!.animate().x(x).y(y)
        } catch (ignore: RuntimeException) {
        }
    }

    /**
     * Moves the overlay over one second to the window position of the drag image at pos. When the
     * move ends, the chain continues with makeDragViewGreen for the same pos. A pos outside
     * dragImageViews throws, is caught, and stops the demonstration.
     */
    fun startAnimation(pos: Int) {
        try {
            val srcContent = dragImageViews[pos]
            val location = IntArray(2)
            srcContent.getLocationInWindow(location)
            fingerImageWithCircle!!.animate()
                .x(location[0].toFloat())
                .y(location[1].toFloat())
                .setDuration(1000)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        makeDragViewGreen(pos)
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
        } catch (ignore: RuntimeException) {
        }
    }

    /**
     * Turns both the drag image and the drop image at pos green to show the matching pair before
     * the carry starts.
     */
    private fun makeDragViewGreen(pos: Int) {
        try {
            // From Drag View
            val srcContent = dragImageViews[pos]

            // Drop View
            val dropImageView = dropImageViews[pos]
            srcContent.setBackgroundResource(R.drawable.abc_green_shape_circle)
            dropImageView.setBackgroundResource(R.drawable.abc_green_shape_circle)
            nudgeCircularImageView!!.visibility = View.VISIBLE
            moveDragViewToDropView(pos)
        } catch (ignore: RuntimeException) {
        }
    }

    /**
     * The answer at pos is captured now, and the timer body uses it one second later. At that
     * point the overlay's image shows the answer picture and the overlay glides for one second to
     * the drop image's window position, then hands off to dropImageToItsPlace.
     */
    private fun moveDragViewToDropView(pos: Int) {
        try {
            // From Drag View
            val dragImageView = dragImageViews[pos]

            // View to Drop
            val dropImageView = dropImageViews[pos]
            val dragCardViewCord = IntArray(2)
            dragImageView.getLocationInWindow(dragCardViewCord)
            val data = (setPlayerData!!.activityReponse as DragImage?)!!.answer!!.answers!![pos]
            Observable.timer(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    nudgeCircularImageView!!.setBackgroundResource(R.drawable.abc_circle_shape_text)
                    try {
                        Glide.with(context).load(data.option).thumbnail(0.1f)
                            .into(nudgeCircularImageView!!)
                    } catch (ignore: RuntimeException) {
                    }
                    nudgeCardViewWithCircle!!.visibility = View.VISIBLE
                    val location = IntArray(2)
                    dropImageView.getLocationInWindow(location)
                    fingerImageWithCircle!!.animate()
                        .x(location[0].toFloat())
                        .y(location[1].toFloat())
                        .setDuration(1000)
                        .setListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                dropImageToItsPlace(pos)
                            }

                            override fun onAnimationCancel(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                        })
                }
        } catch (ignore: RuntimeException) {
        }
    }

    /**
     * Applies the same result as a real correct drop, then continues with the next index until the
     * last one. With 3 answers the chain runs 0, 1, 2. At 2, which equals size - 1, the pointer is
     * hidden. The flag is set 3 s later, so cards built after that get their listeners.
     */
    internal fun dropImageToItsPlace(pos: Int) {
        dropDragViewToCorrectDropView(pos)
        nudgeCardViewWithCircle!!.visibility = View.GONE
        if (pos < dragImageViews.size - 1) {
            startAnimation(pos + 1)
        } else {
            fingerImageWithCircle!!.visibility = View.GONE

            // Make Nudge Watched is true
            Observable.timer(3000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    lattuPreferenceManager!!.inVideoImageDragInteractionNugge = true
                }
        }
    }

    /**
     * Shows the correct-drop result for one pair. The drag image is cleared back to an empty white
     * circle, the answer picture moves into the drop image, the label is hidden and the success
     * animation appears for 2 s. Word audio plays only when the flag is true, so the demonstration
     * stays silent. It plays only for "en" or "hi", and any other language gets no audio. After 2
     * s, checkIfAllDropsAreDone is called with interactionData, including during the
     * demonstration.
     */
    private fun dropDragViewToCorrectDropView(dragIndex: Int) {
        try {
            // DragCircularImageView
            val DragCircularImageView =
                relative_layout_drag_parent!!.findViewById<ImageView>(drag_ImageViewIds[dragIndex])
            DragCircularImageView.setImageDrawable(null)
            DragCircularImageView.setBackground(resources.getDrawable(R.drawable.abc_circle_shape_white_s))
            val DropCircularImageView = rl_drop!!.findViewById<ImageView>(drop_ImageViewIds[dragIndex])
            val answers = (setPlayerData!!.activityReponse as DragImage?)!!.answer!!.answers
            try {
                Glide.with(context).load(answers!![dragIndex].option).thumbnail(0.1f).into(DropCircularImageView)
            } catch (ignore: RuntimeException) {
            }
            DropCircularImageView.setBackground(resources.getDrawable(R.drawable.abc_circular_drawable))
            val textView = rl_drop!!.findViewById<TextView>(drop_TextViewIds[dragIndex])
            textView.visibility = View.GONE
            val lanimView = rl_drop!!.findViewById<LottieAnimationView>(drop_AnimViewIds[dragIndex])
            lanimView.visibility = View.VISIBLE
            Observable.timer(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe { lanimView.visibility = View.INVISIBLE }
            if (lattuPreferenceManager!!.inVideoImageDragInteractionNugge) {
                if (lattuPreferenceManager!!.selectedLanguage.equals("en")) {
                    if (answers!![dragIndex].wordAudioUrlEn != null) {
                        getspeakUrlRecordingPublisher().onNext(answers[dragIndex].wordAudioUrlEn!!)
                    }
                }
                if (lattuPreferenceManager!!.selectedLanguage.equals("hi")) {
                    if (answers!![dragIndex].wordAudioUrlEnHi != null) {
                        getspeakUrlRecordingPublisher().onNext(answers[dragIndex].wordAudioUrlEnHi!!)
                    }
                }
            }
            Observable.timer(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe { checkIfAllDropsAreDone(interactionData!!) }
        } catch (ignore: RuntimeException) {
        }
    }


    /**
     * Starts a drag only for views in the drag lists. Drop cards share this listener but never
     * start a drag. The source view is passed as local state, and validateDrag and validateDrop
     * cast it back to a CardView. API 24 and above use startDragAndDrop, and older versions use
     * startDrag.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        try {
            val dragShadow = View.DragShadowBuilder(v)
            val item = ClipData.Item(v.tag.toString())
            val clipData =
                ClipData(v.tag.toString(), arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN), item)
            if (drag_ImageViewIds.indexOf(v.id) != -1 || drag_cardViewIds.indexOf(v.id) != -1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    v.startDragAndDrop(clipData, dragShadow, v, 0)
                } else {
                    v.startDrag(clipData, dragShadow, v, 0)
                }
            }
        } catch (ignore: RuntimeException) {
        }
        return false
    }

    /**
     * Every drag event, not just every drop, publishes to the volume publisher and increments
     * attemptCount. A single drag can therefore add several counts.
     */
    override fun onDrag(v: View, event: DragEvent): Boolean {
        getDecreaseExoplayervolume().onNext(true)
        try {
            attemptCount += 1
            when (event.action) {
                // onTouch always creates a plain-text clip, so this accepts its own drags and
                // turns down others.
                DragEvent.ACTION_DRAG_STARTED -> return event.clipDescription.hasMimeType(
                    ClipDescription.MIMETYPE_TEXT_PLAIN
                )
                DragEvent.ACTION_DRAG_ENTERED -> {
                    validateDrag(v, event)
                    return true
                }
                DragEvent.ACTION_DRAG_EXITED -> {
                    v.invalidate()
                    return true
                }
                DragEvent.ACTION_DRAG_LOCATION -> {}
                DragEvent.ACTION_DRAG_ENDED -> return true
                // After validating the drop, control falls through to return true, just as it does
                // for ACTION_DRAG_LOCATION.
                DragEvent.ACTION_DROP -> validateDrop(v, event)
                else -> return false
            }
            return true
        } catch (ignore: RuntimeException) {
        }
        return false
    }


    /**
     * The parallel lists are filled in answer order by setDragView and setDropView. Lookups use
     * indexOf(id) in one list and then read the same position in another.
     */
    private val drag_cardWeights = ArrayList<Float>()
    private val drag_cardViewIds = ArrayList<Int>()
    private val drag_ImageViewIds = ArrayList<Int>()
    private val drop_cardViewIds = ArrayList<Int>()
    private val drop_ImageViewIds = ArrayList<Int>()
    private val drop_TextViewIds = ArrayList<Int>()
    /**
     * Holds the drop card ids that have already been matched correctly. It blocks a second correct
     * drop on the same card and keeps the red flash off finished cards.
     */
    private val drop_DoneViewIds = ArrayList<Int>()
    private val drop_AnimViewIds = ArrayList<Int>()

    /**
     * Runs as the drag enters a card. It shakes the card only if the card is in a different row
     * from the source and is not the right drop card. For example, dragging index 1 over
     * drop_cardViewIds[2] shakes, while over drop_cardViewIds[1] nothing happens. An unknown
     * source gives index -1, and the list read then throws, which onDrag catches.
     */
    fun validateDrag(v: View, event: DragEvent) {
        val targetCardView = v as CardView
        val sourceCardView = event.localState as? View
        val draggedIndex = drag_cardViewIds.indexOf(sourceCardView!!.id)

        if (sourceCardView is CardView && targetCardView.id != drop_cardViewIds[draggedIndex] && targetCardView.parent != sourceCardView.parent) {
            wrongAnswerAnimation(targetCardView)
        }
    }

    /**
     * Only drops into the other row count. right_word is the label at the dragged index, and
     * selected_word is the label at the target's index in drop_cardViewIds. Dropping drag 0 on
     * drop_cardViewIds[0] is correct the first time. A repeat drop there fails the done check and
     * is recorded as incorrect. The analytics event is sent in both cases.
     */
    fun validateDrop(v: View, event: DragEvent) {
        val sourceCardView = event.localState as CardView
        val targetCardView = v as CardView
        Log.d(targetCardView.getParent().toString(), sourceCardView.getParent().toString())
        if (targetCardView.getParent() != sourceCardView.parent) {
            val draggedIndex = drag_cardViewIds.indexOf(sourceCardView!!.id)
            val right_ViewId = drop_cardViewIds[draggedIndex]
            val hashMap = HashMap<String, Any>()
            hashMap["right_word"] = textArray!![draggedIndex]
            hashMap["selected_word"] = textArray!![drop_cardViewIds.indexOf(targetCardView.id)]
            hashMap["type"] = "DRAG_IMAGE"
            if (targetCardView.id == right_ViewId && drop_DoneViewIds.indexOf(right_ViewId) == -1) {
                hashMap["is_correct"] = true
                drop_DoneViewIds.add(right_ViewId)
                dropDragViewToCorrectDropView(draggedIndex)
            } else {
                hashMap["is_correct"] = false
                speakWrongAttemptVo(interactionData!!)
                interactionStatus.add("INCORRECT")
            }
            analyticsEventPublisher.onNext(Pair("Interaction_Identify", hashMap))
        }
    }

    /**
     * Set in setDragView. It is read by validateDrop, the nudge voice and checkIfAllDropsAreDone,
     * and the !! reads throw until it is set.
     */
    var interactionData: DragImage? = null
    var nudgeCardViewWithCircle : CardView ?=null
    var nudgeCircularImageView :  ImageView ?=null
    private val dragImageViews: MutableList<ImageView> = ArrayList()
    private val dropImageViews: MutableList<ImageView> = ArrayList()
    /**
     * Set in setDropView. Its indexes match drop_cardViewIds, and validateDrop reads words from it
     * by those indexes.
     */
    private var textArray: MutableList<String>? = null
    /**
     * Null until setUpFingerImageWithCircle runs. Every demonstration step reads it with !!.
     */
    internal var fingerImageWithCircle: ConstraintLayout? = null

    /**
     * Restarts the wrong-answer sound and shakes the target. The target must be a drop card,
     * because its image is found through drop_ImageViewIds; any other card throws and the
     * exception is caught. Cards that are not yet done flash red and vibrate for 1000 ms, then
     * return to white when the shake ends. The done check is repeated at the end, so a card
     * matched during the shake stays as it is.
     */
    override fun wrongAnswerAnimation(view: View) {
        try {
            CommonUtils.stopMusic2()
            CommonUtils.playMusic2(context, R.raw.wrong_answer, false)
            val targetCardView = view as CardView
            val Tid = targetCardView.id
            val shakeAnimation = AnimationUtils.loadAnimation(
                context, R.anim.shake_anim
            )
            shakeAnimation.fillAfter = false
            targetCardView.startAnimation(shakeAnimation)
            val imageview =
                targetCardView.findViewById<ImageView>(drop_ImageViewIds[drop_cardViewIds.indexOf(Tid)])
            if (drop_DoneViewIds.indexOf(Tid) == -1) {
                imageview.background = resources.getDrawable(R.drawable.abc_circle_shape_red_s)
                vibrate(context, 1000)
            }
            shakeAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(finishedAnimation: Animation) {
                    if (drop_DoneViewIds.indexOf(Tid) == -1) {
                        imageview.background =
                            resources.getDrawable(R.drawable.abc_circle_shape_white_s)
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        } catch (ignore: RuntimeException) {
        }
    }
}
