/*
 * Runs a matching exercise in which the learner drags image cards onto text cards. The answers of
 * the DragImage data feed both columns in the same order, so index i in every drag_* and drop_*
 * list refers to the same answer; only the on-screen order of the drop column is shuffled. A touch
 * on a drag card starts a drag that carries the card itself as local state. A drop on another card
 * is checked by validateDrag and validateDrop. A correct drop fills in the target through
 * dropDragViewToCorrectDropView, and a wrong one shakes the target and skips the question.
 */
package com.belvavik.android.course.english

import android.content.ClipData
import android.content.ClipDescription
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.belvavik.android.R
import com.belvavik.android.common.DragImage
import com.belvavik.android.config.App
import com.belvavik.android.utils.CommonUtils
import com.belvavik.android.utils.spreadAllViewsVertically
import com.belvavik.android.utils.vibrate

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotterknife.bindView

class DragImageEndVideoActivity : EndInteractionParent(), View.OnTouchListener, View.OnDragListener {
    /**
     * Set once in onActivityCreated from setPlayerData, and read later by checkIfAllDropsAreDone.
     */
    var interactionData: DragImage? = null

    val relative_layout_drag_parent: ConstraintLayout by bindView(R.id.rl_drag_parent)

    /**
     * Option texts in answer order, so an index from drag_cardViewIds or drop_cardViewIds names a
     * word here.
     */
    private var textArray: MutableList<String>? = null
    private val dragImageViews = mutableListOf<ImageView>()
    private val dropImageViews = mutableListOf<ImageView>()

    /**
     * One zero weight per drag card, passed with drag_cardViewIds to spreadAllViewsVertically.
     */
    private val drag_cardWeights = mutableListOf<Float>()
    private val drag_cardViewIds = mutableListOf<Int>()
    private val drag_ImageViewIds = mutableListOf<Int>()

    private val drop_cardViewIds = mutableListOf<Int>()
    private val drop_ImageViewIds = mutableListOf<Int>()
    private val drop_TextViewIds = mutableListOf<Int>()
    /**
     * Drop card ids that have already received their correct image; it blocks a second completion
     * and stops the red highlight on a finished card.
     */
    val drop_DoneViewIds = mutableListOf<Int>()
    private val drop_AnimViewIds = mutableListOf<Int>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.layout_end_video_drag_image,
            container, false
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Nothing is built if either value is null, so every list stays empty and the view shows
        // only the inflated layout.
        if (setPlayerData != null && setPlayerData?.activityReponse != null) {
            eventLogger!!.logEvent("Practice_Questions_Drag_Image")
            interactionData = setPlayerData!!.activityReponse as DragImage
            // Drag cards are built before drop cards, and both loops walk the answers in the same
            // order, which keeps the parallel lists in step.
            setDragView()
            setDropView()
            // Publishes the question prompt; a null prompt throws here, because the double-bang is
            // outside any catch.
            getspeakSentenceRecordingPublisher().onNext(interactionData!!.questionPrompt!!)
        }
    }

    override fun setDragView() {
        try {
            interactionData?.let {
                // A null answer or answer list throws NullPointerException, which the outer catch
                // swallows, leaving no cards.
                val answers = it.answer!!.answers!!
                val totalCount = answers.size
                totalWordsCount = totalCount
                // Each pass adds one entry to drag_cardViewIds, drag_ImageViewIds, dragImageViews
                // and drag_cardWeights, so all four keep the same length as answers.
                for (i in 0..(totalCount - 1)) {
                    val cardView = getCardView()
                    cardView.apply {
                        setOnDragListener(this@DragImageEndVideoActivity)
                        setOnTouchListener(this@DragImageEndVideoActivity)
                    }
                    drag_cardViewIds.add(cardView.id)

                    val imageView = getImageView()
                    imageView.apply {
                        setBackgroundResource(R.drawable.abc_circle_shape_text)
                        if (activity != null && !activity!!.isDestroyed) {
                            try {
                                // Glide loads the option image at a tenth of its size first as a
                                // thumbnail, then the full image, into the drag card's circle.
                                Glide.with(activity!!)
                                    .load(answers.get(i).option)
                                    .thumbnail(0.1f)
                                    .into(this)
                            } catch (e: RuntimeException) {

                            }
                        }
                    }
                    drag_ImageViewIds.add(imageView.id)
                    dragImageViews.add(imageView)

                    drag_cardWeights.add(0f)

                    cardView.addView(imageView)
                    relative_layout_drag_parent.addView(cardView)
                }
                // Places the drag cards in answer order.
                spreadAllViewsVertically(drag_cardViewIds, drag_cardWeights,relative_layout_drag_parent)
            }
        } catch (e: RuntimeException) {

        }
    }


    override fun setDropView() {
        val interactionDataBundle = HashMap<String, Any>()
        interactionDataBundle.put(
            "type",
            "DRAG_IMAGE"
        )
        try {
            // Rebuilt from scratch, so textArray[i] is the option text of answers[i].
            textArray = mutableListOf()
            val answers = (setPlayerData?.activityReponse as DragImage).answer!!.answers!!
            for (i in 0..(answers.size - 1)) {
                textArray?.add(answers.get(i).optionText!!)
            }
            textArray?.let {
                for (i in 0..(it.size - 1)) {
                    val cardView = getCardView()
                    drop_cardViewIds.add(cardView.id)

                    // The drop image view starts empty on a white circle and is filled only by a
                    // correct drop.
                    val imageView = getImageView()
                    drop_ImageViewIds.add(imageView.id)
                    dropImageViews.add(imageView)
                    cardView.addView(imageView)

                    val textView = getTextView()
                    textView.setText(it[i])
                    drop_TextViewIds.add(textView.id)
                    cardView.addView(textView)

                    // An invisible looping success animation, one per drop card, shown briefly on
                    // a correct match.
                    val lottieAnimationview = getLottieAnimationview()
                    drop_AnimViewIds.add(lottieAnimationview.id)
                    cardView.addView(lottieAnimationview)

                    // weightFloatArray and rl_drop are inherited, and one zero weight is added per
                    // drop card.
                    weightFloatArray.add(0f)
                    rl_drop.addView(cardView)

                }
                // Drop targets are laid out in random order
                val shuffled_dropIds = drop_cardViewIds.shuffled() as MutableList<Int>
                // Only the layout order is shuffled; drop_cardViewIds keeps answer order, so
                // matching by index still pairs each image with its own text.
                spreadAllViewsVertically(shuffled_dropIds, weightFloatArray,rl_drop)

            }
        } catch (e: RuntimeException) {

        }
    }


    /**
     * The animation is already playing and looping while hidden, so a later change of visibility
     * shows it without restarting it.
     */
    private fun getLottieAnimationview(): LottieAnimationView {
        if (activity != null && !activity!!.isDestroyed) {
            val animView = LottieAnimationView(activity!!)
            try {
                animView.apply {
                    layoutParams =
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                    id = View.generateViewId()
                    setVisibility(View.INVISIBLE)
                    setAnimation("success_animation.json")
                    playAnimation()
                    loop(true)
                }
            } catch (e: RuntimeException) {

            }
            return animView
        } else {
            // When there is no live activity, the view returned has no generated id and no
            // animation.
            return LottieAnimationView(context)
        }
    }

    /**
     * White 17sp centred label that fills the drop card.
     */
    private fun getTextView(): TextView {
        if (activity != null && !activity!!.isDestroyed) {
            val view = TextView(activity!!)

            try {
                view.apply {
                    layoutParams =
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                    id = View.generateViewId()
                    setTextSize(17f)
                    setTextColor(resources.getColor(R.color.white));
                    setGravity(Gravity.CENTER)
                }

            } catch (e: RuntimeException) {

            }
            return view
        } else {
            return TextView(context)
        }
    }

    /**
     * Padded view on a white circle background that fills its card; the fallback branch returns a
     * view with no generated id.
     */
    private fun getImageView(): ImageView {
        if (activity != null && !activity!!.isDestroyed) {
            val imageView = ImageView(activity!!)
            try {
                imageView.apply {
                    setBackgroundResource(R.drawable.abc_circle_shape_white_s)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                    setPadding(10, 10, 10, 10)
                    id = View.generateViewId()
                }
            } catch (e: RuntimeException) {

            }
            return imageView
        } else {
            return ImageView(context)
        }
    }

    /**
     * Every card, drag or drop, gets this class as touch and drag listener, so a drop on either
     * column reaches onDrag.
     */
    private fun getCardView(): CardView {
        if (activity != null && !activity!!.isDestroyed) {
            val cardView = CardView(activity!!)
            try {
                cardView.apply {
                    setOnDragListener(this@DragImageEndVideoActivity)
                    setOnTouchListener(this@DragImageEndVideoActivity)
                    // Square side of 22% of screenHeight with a radius of half that, so the card
                    // is a circle; for screenHeight 1000 it is 220 by 220 with radius 110.
                    layoutParams = ConstraintLayout.LayoutParams(
                        (screenHeight * 0.22).toInt(),
                        (screenHeight * 0.22).toInt()
                    )
                    cardElevation = 2f
                    radius = screenHeight * 0.11f
                    id = View.generateViewId()
                    // The tag becomes the label and text of the drag's ClipData in onTouch.
                    tag = id.toString()
                }

            } catch (e: RuntimeException) {

            }
            return cardView

        } else {
            return CardView(context)
        }
    }

    /**
     * dragIndex is an answer index, valid for both the drag_* and the drop_* lists.
     */
    private fun dropDragViewToCorrectDropView(dragIndex: Int) {
        try {
            //Drag View
            val imageView = relative_layout_drag_parent.findViewById<ImageView>(
                drag_ImageViewIds.get(dragIndex)
            )
            // Empties the dragged card so it reads as used, leaving only the white circle.
            imageView.apply {
                setImageDrawable(null)
                setBackground(resources.getDrawable(R.drawable.abc_circle_shape_white_s))
            }
            //ImageView Drop
            val dropImageView = rl_drop.findViewById<ImageView>(
                drop_ImageViewIds.get(dragIndex)
            )
            val answers = (setPlayerData?.activityReponse as DragImage).answer!!.answers!!
            if (activity != null && !activity!!.isDestroyed) {
                try {
                    Glide.with(activity!!)
                        .load(answers.get(dragIndex).option)
                        .thumbnail(0.1f)
                        .into(dropImageView)
                } catch (e: RuntimeException) {

                }
            }

            // The drop card now shows the answer image in place of its text.
            dropImageView.setBackground(resources.getDrawable(R.drawable.abc_circular_drawable))

            //Text
            val textView = rl_drop.findViewById<TextView>(
                drop_TextViewIds.get(dragIndex)
            )

            textView.setVisibility(View.GONE)

            val lanimView =
                rl_drop.findViewById<LottieAnimationView>(drop_AnimViewIds.get(dragIndex))

            lanimView.setVisibility(View.VISIBLE)

            // Hides the success animation 2000 ms later on the main thread; nothing keeps the
            // subscription.
            Observable.timer(
                2000L,
                TimeUnit.MILLISECONDS
            )
                .observeOn(
                    AndroidSchedulers.mainThread()
                )
                .subscribe(object : Consumer<Long> {
                    override fun accept(t: Long?) {
                        lanimView.setVisibility(View.INVISIBLE)
                    }
                })



            // Word audio is sent only for the languages "en" and "hi"; any other language, or a
            // null URL, sends nothing.
            if (App.lattuPreferenceManager.inVideoImageDragInteractionNugge) {
                if (App.lattuPreferenceManager.selectedLanguage == "en") {
                    if (answers.get(dragIndex).wordAudioUrlEn != null) {
                        getspeakUrlRecordingPublisher().onNext(answers.get(dragIndex).wordAudioUrlEn!!)

                    }
                } else if (App.lattuPreferenceManager.selectedLanguage == "hi") {
                    if (answers.get(dragIndex).wordAudioUrlEnHi != null) {
                        getspeakUrlRecordingPublisher().onNext(answers.get(dragIndex).wordAudioUrlEnHi!!)
                    }
                }
            }

            checkIfAllDropsAreDone(interactionData!!)
        } catch (e: RuntimeException) {


        }
    }


    /**
     * Every touch event on a drag card or drag image starts a drag, with the touched view as local
     * state; views whose ids are in neither drag list are ignored.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        try {
            val shadowBuilder = View.DragShadowBuilder(v)
            val item = ClipData.Item(v.tag.toString())
            val mimeTypes = arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN)
            val data = ClipData(v.tag.toString(), mimeTypes, item)
            if (drag_ImageViewIds.indexOf(v.id) != -1 ||
                drag_cardViewIds.indexOf(v.id) != -1
            ) {
                // Android N and later use startDragAndDrop; older releases use the deprecated
                // startDrag with the same arguments.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val dragFlags = 0
                    v.startDragAndDrop(data, shadowBuilder, v, dragFlags)
                } else {
                    @Suppress("DEPRECATION")
                    v.startDrag(data, shadowBuilder, v, 0)
                }
            }

        } catch (e: RuntimeException) {

        }
        // Returning false leaves the touch unconsumed.
        return false

    }

    override fun onDrag(v: View, event: DragEvent): Boolean {
        try {
            // Counts every drag event delivered to any card, not only drops.
            attemptCount++
            when (event.action) {
                // Accepting the drag here, on a plain-text clip, is what lets this view receive
                // the later drag events.
                DragEvent.ACTION_DRAG_STARTED -> return event.clipDescription.hasMimeType(
                    ClipDescription.MIMETYPE_TEXT_PLAIN
                )

                DragEvent.ACTION_DRAG_ENTERED -> return true

                DragEvent.ACTION_DRAG_LOCATION -> return true

                DragEvent.ACTION_DRAG_EXITED -> {
                    v.invalidate()
                    return true
                }

                DragEvent.ACTION_DROP -> {
                    // Only a drop is judged: passing over another card on the way is no answer.
                    validateDrag(v, event)
                    validateDrop(v, event)
                    return true
                }

                DragEvent.ACTION_DRAG_ENDED -> {
                    return true
                }
            }
        } catch (e: RuntimeException) {

        }
        return false
    }

    /**
     * Shakes the target when a drag card lands on a drop card that is not its match. A drop onto a
     * card in the same column as the dragged card is ignored.
     */
    fun validateDrag(v: View, event: DragEvent) {
        val owner = v as CardView
        val view = event.localState as? View
        // Finds the dragged card's answer index. A local state that is not a registered drag card
        // gives -1, and the get below then throws, which onDrag catches.
        val view_index = drag_cardViewIds.indexOf(view!!.id)
        if (view is CardView
            && owner.id != drop_cardViewIds.get(view_index)
            && owner.parent != view.parent
        ) {
            wrongAnswerAnimation(owner)
        }
    }

    /**
     * Records the outcome of a drop onto a card in the other column. Example with answers A, B, C:
     * drag card 1 dropped on drop_cardViewIds[1] is correct; dropped on drop_cardViewIds[2] it is
     * marked wrong.
     */
    fun validateDrop(v: View, event: DragEvent) {
        val view = event.localState as CardView
        val owner = v as CardView
        // Two cards with the same parent are in the same column, so dropping an image onto another
        // image card is no answer.
        if (owner.parent != view.parent) {
            val index_dragged = drag_cardViewIds.indexOf(view.id)
            val correctDropId = drop_cardViewIds.get(index_dragged)
            val interactionDataBundle = HashMap<String, Any>();
            interactionDataBundle.put(
                "right_word",
                textArray?.get(index_dragged)!!
            )
            interactionDataBundle.put(
                "selected_word",
                textArray?.get(
                    drop_cardViewIds.indexOf(owner.id)
                )!!
            )
            interactionDataBundle.put(
                "type",
                "DRAG_IMAGE"
            )
            // A second correct drop of the same image is treated as wrong, because its target is
            // already in drop_DoneViewIds.
            if (owner.id == correctDropId &&
                drop_DoneViewIds.indexOf(correctDropId) == -1
            ) {
                interactionDataBundle.put("is_correct", true)
                drop_DoneViewIds.add(
                    correctDropId
                )
                dropDragViewToCorrectDropView(
                    index_dragged
                )

            } else {
                interactionDataBundle.put("is_correct", false)
                // Only wrong drops add to interactionStatus here.
                interactionStatus.add("INCORRECT")
            }
        }
    }


    /**
     * Plays the wrong-answer sound, shakes the drop card and, if it is not yet done, marks it red
     * and vibrates. When the shake ends the question is skipped.
     */
    override fun wrongAnswerAnimation(view: View) {
        try {
            if (activity != null && !activity!!.isDestroyed) {
                CommonUtils.stopMusic2()
                CommonUtils.playMusic2(activity!!, R.raw.wrong_answer, false)
                val owner = view as CardView
                val cardViewId = owner.id;
                val animation1 = AnimationUtils.loadAnimation(activity, R.anim.shake_anim)
                animation1.fillAfter = false
                owner.startAnimation(animation1)

                // The card is looked up in drop_cardViewIds, so this expects a drop card; any
                // other card gives index -1 and throws into the catch.
                val imageview = owner.findViewById<ImageView>(
                    drop_ImageViewIds.get(
                        drop_cardViewIds.indexOf(cardViewId)
                    )
                )
                if (drop_DoneViewIds.indexOf(cardViewId) == -1) {
                    imageview.setBackground(resources.getDrawable(R.drawable.abc_circle_shape_red_s))
                    activity!!.vibrate(1000)
                }

                animation1.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationEnd(p0: Animation?) {
                        // Runs after the shake, restoring the white circle on cards that are not
                        // yet done.
                        if (drop_DoneViewIds.indexOf(cardViewId) == -1) {
                            imageview.setBackground(resources.getDrawable(R.drawable.abc_circle_shape_white_s))
                            // isSkipped makes sure skipQuestion is scheduled only once, even if
                            // several wrong drops end their shakes. The drag column is hidden so
                            // that no more drops can be made during the 500 ms delay.
                            if (!isSkipped) {
                                isSkipped = true
                                relative_layout_drag_parent.setVisibility(View.GONE)
                                Handler().postDelayed({
                                    skipQuestion()
                                }, 500)

                            }
                        }
                    }

                    override fun onAnimationRepeat(p0: Animation?) {

                    }

                    override fun onAnimationStart(p0: Animation?) {
                    }

                })
            }
        } catch (e: RuntimeException) {

        }


    }



    override fun spokenWord(string: String) {
        TODO("not implemented")
    }

    override fun speechRecordingeEnded() {
        TODO("not implemented")
    }

}
