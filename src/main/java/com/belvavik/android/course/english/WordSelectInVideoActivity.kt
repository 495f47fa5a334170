/*
 * Shows an in-video word-select exercise: the word's picture goes into iv_image and the answer
 * options become shuffled text tiles, and the learner taps the one that matches the word.
 * setDropView builds the tiles hidden. showVideoInteraction pulses the panel, slides rl_drop_inner
 * in on the next pre-draw pass, then reveals the tiles one by one. validateTextViewClick scores
 * each tap and publishes analytics, and taps reset tapCount, the counter of a 5-second Handler
 * loop that shakes the correct tile as a reminder. On a run where the preference flag is still
 * false, setUpNudge instead plays a timed demo: a finger image moves to the picture, then to the
 * correct tile, and answers it.
 */
package com.belvavik.android.course.english

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.Slide
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.bumptech.glide.Glide
import com.belvavik.android.R
import com.belvavik.android.common.ActivityResponse
import com.belvavik.android.common.WordSelect
import com.belvavik.android.utils.allignViewCentrally
import com.belvavik.android.utils.dpToPixel
import com.belvavik.android.utils.shakeView
import com.belvavik.android.utils.spreadAllViewsHorizontally
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import kotterknife.bindView

class WordSelectInVideoActivity(context: Context): InVideoActivityParent(context),ViewTreeObserver.OnPreDrawListener {
    internal val iv_image: ImageView by bindView(R.id.iv_image)
    private val pickupTitle: TextView by bindView(R.id.pickupTitle)
    var data : WordSelect? = null
    val rl_drop_list_view: ConstraintLayout by bindView(R.id.rl_drop_listview)
    val rl_drop_inner: ConstraintLayout by bindView(R.id.rl_drop_inner)
    val rl_drop_parent : FrameLayout by bindView(R.id.rl_drop_parent)
    /**
     * Every option TextView in creation order, including the one wrapped in the correct-answer
     * ConstraintLayout; used to apply the shared text size and to disable all options after a
     * correct tap.
     */
    var mutableListOfTextViews : MutableList<TextView> = mutableListOf()
    var correcTextView : TextView? = null
    /**
     * Ids of the views placed directly in rl_drop_list_view, in the shuffled answer order: the
     * TextView id for a wrong option, the wrapper ConstraintLayout id for the correct one.
     * showTextViews reveals them in this order.
     */
    var mutableListOfTextViewIds : MutableList<Int> = mutableListOf()
    /**
     * Hand icon centred in the correct option's wrapper. It stays null until a correct option is
     * built, and validateTextViewClick ignores taps while it is null; the nudge uses its window
     * position as the target on the correct tile.
     */
    var tapAnimations: ImageView? = null
    private var runnable: Runnable? = null
    var wrongCount:Int = 0
    /**
     * Shared size for every option, set through TextView.textSize, so it is in scaled pixels;
     * setDropView lowers it for long options.
     */
    var maxTextSize : Float = 0f
    /**
     * Number of reminder-loop ticks since the last tap.
     */
    var tapCount = 0
    var interactionData: WordSelect? = null
    var nudgeFingerImage: ImageView? = null
    /**
     * Reusable buffers for getLocationInWindow, with x at index 0 and y at index 1.
     */
    var imageViewPairOfCord = IntArray(2)
    var textViewPairOfCord = IntArray(2)
    override fun inflateLayout() {
        try {
            LayoutInflater.from(context).inflate(R.layout.layout_in_video_word_select_activity, this, true)
        }catch (e:RuntimeException){}
    }


    override fun setDragView() {
        // Stores the response in the field; moveFingerToImage later reads it with !!, so this must
        // run before setUpNudge starts the demo.
        this.interactionData = setPlayerData!!.activityReponse as WordSelect
        try {
            Glide.with(context)
                    .load(interactionData!!.word!!.wordImgUrl)
                    .thumbnail(0.1f)
                    .into(iv_image)
        }catch (e:RuntimeException){}

    }

    /**
     * Red background and a shake; fillAfter false puts the view back, and when the shake ends the
     * option is re-enabled and restored to white with black text so it can be tapped again.
     */
    override fun wrongAnswerAnimation(textView: View) {
        try {
            (textView as TextView).background = resources.getDrawable(R.drawable.word_select_red_background)
            val bounce = AnimationUtils.loadAnimation(context, R.anim.shake_anim)
            bounce.fillAfter = false
            textView.startAnimation(bounce)
            bounce.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    textView.isEnabled = true
                    textView.background = resources.getDrawable(R.drawable.word_select_white_background)
                    textView.setTextColor(resources.getColor(R.color.black))
                }

                override fun onAnimationRepeat(animation: Animation?) {

                }

                override fun onAnimationStart(animation: Animation?) {

                }
            })
        }catch (e:RuntimeException){}
        }

    /**
     * The tile keeps only its green background and loses its text before the parent's animation
     * runs.
     */
    override fun correctAnswerAnimation(textView: TextView) {
        try {
            textView.background = resources.getDrawable(R.drawable.word_select_green_background)
            textView.text = ""
            super.correctAnswerAnimation(textView)
        }catch (e:RuntimeException){}

    }

    override fun setDropView() {
        // Starts at 1.5% of screen height. Each option longer than 6 characters offers 3% of
        // screen height scaled by 6/length, and the smallest value wins. With screenHeight 1080
        // the start is 16.2; a 10-letter option offers 32.4 × 0.6 = 19.44 and changes nothing, and
        // a 15-letter one offers 12.96, which becomes the size. Only options over 12 characters
        // can lower it.
        maxTextSize = screenHeight.toFloat() * 0.015f
        var map = hashMapOf<String, Any>()
        map.put("type", "WORD_SELECT")
        analyticsEventPublisher.onNext(Pair("Interaction_Identify_Presented", map))
        try {
            val interactionData = setPlayerData!!.activityReponse as WordSelect
            val answers = interactionData.answer!!.answers!!
            // The shuffle here fixes the reveal order. Each option adds one 0f weight and one id,
            // keeping weightFloatArray and the id list the same length. A RuntimeException part
            // way through ends the loop, and the options already added stay in place.
            answers.shuffled().forEach { answerOption ->
                weightFloatArray.add(0f)
                val textView = getDropTextView()
                textView.text = answerOption.option!!
                if (answerOption.option!!.length > 6){
                    val initialSize = ((screenHeight.toFloat() * 0.03f) * (6f / answerOption.option!!.length))
                    if (maxTextSize > initialSize){
                        maxTextSize = initialSize
                    }
                }
                // Click listeners are attached only if the preference flag is already true at this
                // point; otherwise these options get no listener in this run. setUpNudge is where
                // the flag turns true.
                if(lattuPreferenceManager.inVideoWordSelectInteractionNugge){
                    textView.setOnClickListener {
                        getDecreaseExoplayervolume().onNext(true)
                        speakOptionVo(answerOption)
                        validateTextViewClick(textView,interactionData)
                    }
                }

                // Case-insensitive match against the target word. If several options match, each
                // gets its own wrapper and reminder loop, and correcTextView and tapAnimations end
                // up pointing at the last one.
                if (answerOption.option!!.uppercase() == interactionData.word!!.word!!.uppercase()) {
                    setupViewForCorrectOption(textView,0)
                } else {
                    setupViewForWrongOptions(textView,0)
                }
                mutableListOfTextViews.add(textView)
            }
            val randomList = mutableListOfTextViewIds.shuffled()
            // A second shuffle of the ids, so the horizontal order is independent of the reveal
            // order.
            spreadAllViewsHorizontally(randomList as MutableList<Int>, weightFloatArray, rl_drop_list_view)
            // Runs only after every option's length has been checked, so all tiles get the same,
            // smallest required size.
            setTextViewSize()
        }catch (e:RuntimeException){}

    }

    private fun setTextViewSize() {
        mutableListOfTextViews.forEach {
            it.textSize = maxTextSize
        }
    }

    /**
     * A fresh view id lets findViewById and the layout helpers address the option.
     */
    private fun getDropTextView():TextView {
        val textView = TextView(context)
        try {
            textView.background = resources.getDrawable(R.drawable.word_select_white_background)
            textView.setTextColor(resources.getColor(R.color.black))
            textView.id = View.generateViewId()
            textView.gravity = Gravity.CENTER
        }catch (e:RuntimeException){}
        return textView
    }

    /**
     * Wrong options sit directly in rl_drop_list_view at 20% of screen height and start invisible
     * until showTextViews reveals them. In ConstraintLayout a width of 0 means match constraint,
     * so the width comes from the horizontal spread.
     */
    private fun setupViewForWrongOptions(textView: TextView,textViewWidth:Int) {
        val textViewHeight = (screenHeight * 0.2).toInt()
        val margin = (0.015 * screenWidth).toInt()
        val layoutParams = ConstraintLayout.LayoutParams(textViewWidth,textViewHeight)
        layoutParams.setMargins(0, margin, 0, margin);
        textView.layoutParams = layoutParams
        textView.visibility = View.INVISIBLE
        rl_drop_list_view.addView(textView)
        mutableListOfTextViewIds.add(textView.id)
    }
    /**
     * The wrapper, not the TextView, is hidden, listed and later revealed; it exists so the hand
     * icon can be centred over the correct option.
     */
    private fun setupViewForCorrectOption(textView: TextView,textViewWidth:Int) {

        val constraintLayout = setUpCorrectAnsConstaintLayout (
                textView,textViewWidth)
        constraintLayout.visibility = View.INVISIBLE
        mutableListOfTextViewIds.add(constraintLayout.id)
        rl_drop_list_view.addView(constraintLayout)
        this.correcTextView = textView
        // The no-argument Handler posts to the calling thread's looper. The first run is posted at
        // once and takes tapCount from 0 to 1. Only detaching from the window ends the loop; a
        // correct answer does not.
        val handler = Handler()
        runnable = object : Runnable {
            override fun run() {
                // The runnable runs every 5 seconds while the interaction is in the window. tapCount
                // reaches 3, 6 and 9 at about 15, 30 and 45 seconds after the last reset, and only
                // those ticks shake the correct option. After 9 no more shakes happen unless a tap
                // resets the count.
                if (tapCount == 3 ||tapCount == 6||tapCount == 9){
                    if (!isNudgeRunning){
                        shakeViewAnimation(textView)
                    }
                }
                tapCount++
                if (isAttachedToWindow) handler.postDelayed(runnable, 5*1000)
            }
        }
        handler.post(runnable)
    }
    /**
     * Gives the wrapper a margin of 1% of screen width on every side, and each call creates a new
     * hand icon through setUpTapAnimations.
     */
    private fun setUpCorrectAnsConstaintLayout (textView: TextView,textViewWidth:Int): ConstraintLayout {
        val margin = (0.01 * screenWidth).toInt()
        val constraintLayout = ConstraintLayout(context)
        try {
            val layoutParams = ConstraintLayout.LayoutParams(textViewWidth, (screenHeight * 0.2).toInt())
            layoutParams.setMargins(margin, margin, margin, margin)
            constraintLayout.layoutParams = layoutParams
            constraintLayout.id = View.generateViewId()
            //Text view fills the wrapping constraint layout
            val textViewParam= ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            textView.layoutParams = textViewParam
            constraintLayout.addView(textView)
            setUpTapAnimations()
            allignViewCentrally(tapAnimations!!, constraintLayout)
        }catch (e:RuntimeException){}

        return constraintLayout
    }
    /**
     * A correct tap disables every option for good. A wrong tap disables only that option until
     * wrongAnswerAnimation's shake ends and re-enables it. Each tap resets the reminder count,
     * hides the hand and adds one status to interactionStatus.
     */
    fun validateTextViewClick(textView: TextView, interactionData: WordSelect) {
        if(tapAnimations != null){
            var isCorrect = false
            // Read before correctAnswerAnimation clears the text.
            val selectedWord = textView.text.toString()
            // The next reminder shake then comes on the fourth tick after this tap, between 15 and
            // 20 seconds later depending on where the 5-second tick falls.
            tapCount = 0
            tapAnimations!!.visibility = View.INVISIBLE
            attemptCount += 1
            val resultStatus :String
            if(textView.text.toString().uppercase()==interactionData.word!!.word!!.uppercase()){
                disableAllTextViews()
                correctAnswerAnimation(textView)
                speakCorrectAnswerVo(interactionData)
                resultStatus ="CORRECT"
                isCorrect = true
            }else{
                speakWrongAttemptVo(interactionData)
                textView.isEnabled = false
                wrongAnswerAnimation(textView)
                resultStatus ="INCORRECT"
            }
            interactionStatus.add(resultStatus)
            var map = hashMapOf<String, Any>()
            map.put("right_word", interactionData.word!!.word!!)
            map.put("selected_word", selectedWord)
            map.put("is_correct", isCorrect)
            map.put("type", "WORD_SELECT")
            // Counts a correct tap every time, but a wrong tap only while the count is still 0.
            // For example, wrong, wrong, correct gives 1, 1, 2.
            if (wrongCount == 0 && !isCorrect || isCorrect){
                wrongCount++
            }
            analyticsEventPublisher.onNext(Pair("Interaction_Identify", map))
        }
    }



    /**
     * The hand is sized 20 by 20 through dpToPixel and starts invisible; it shows only during a
     * reminder shake.
     */
    private fun setUpTapAnimations() {
        try {
            val mInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            tapAnimations = mInflater.inflate(R.layout.layout_finger_image, null) as ImageView
            val layoutParams = ConstraintLayout.LayoutParams(dpToPixel(context, 20, context), dpToPixel(context, 20, context))
            tapAnimations!!.layoutParams = layoutParams
            tapAnimations!!.setImageDrawable(resources.getDrawable(R.drawable.hand))
            tapAnimations!!.id = View.generateViewId()
            tapAnimations!!.visibility = View.INVISIBLE
        }catch (e:RuntimeException){}
    }
    /**
     * Includes the correct option, so no further taps reach validateTextViewClick.
     */
    private fun disableAllTextViews() {
        (0..(mutableListOfTextViews.size -1)).forEach {
            mutableListOfTextViews[it].isEnabled = false
        }
    }
    /**
     * The colour animation and the hand run only when no nudge is in progress, because both are
     * started from a listener that is set only then. During a nudge only the plain shake plays.
     */
    private fun shakeViewAnimation(textView: TextView) {
        try {
            val bounce = AnimationUtils.loadAnimation(context, R.anim.shake_anim)
            bounce.fillAfter = false
            bounce.duration = 200
            textView.startAnimation(bounce)
            // The background moves through green, red and blue over 200 ms, then reverses twice,
            // and turns white again when that ends, after the 200 ms shake.
            val anim = ObjectAnimator.ofInt(textView, "backgroundColor", Color.GREEN, Color.RED, Color.BLUE)
            anim.duration = 200
            anim.setEvaluator(ArgbEvaluator())
            anim.repeatMode = ValueAnimator.REVERSE
            anim.repeatCount = 2
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    textView.background = resources.getDrawable(R.drawable.word_select_white_background)
                }
            })
            if (!isNudgeRunning){
                tapAnimations!!.visibility = View.VISIBLE
                bounce.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationEnd(animation: Animation) {
                        // The reminder ends here: the animation is cleared, the background turns
                        // white and the hand hides again.
                        textView.clearAnimation()
                        textView.background = resources.getDrawable(R.drawable.word_select_white_background)
                        tapAnimations!!.visibility = View.INVISIBLE
                    }

                    override fun onAnimationRepeat(animation: Animation?) {

                    }

                    override fun onAnimationStart(animation: Animation?) {
                        anim.start()
                    }
                })
            }

        }catch (e:RuntimeException){}

    }

    /**
     * Opening sequence: a pulse on relative_layout_drag_parent, after 500 ms a one-shot pre-draw
     * hook, then the slide in animateDrop, then the staggered reveal of the options.
     */
    override fun showVideoInteraction() {
        try {
            super.showVideoInteraction()
            relative_layout_drag_parent.startAnimation(AnimationUtils.loadAnimation(context, R.anim.pulse))
            Observable.timer(500,TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        animateDropView()
                    })
        }catch (e:RuntimeException){}
    }
    fun animateDropView(){
        // Waiting for the next pre-draw pass starts the slide only once the layout is ready to
        // draw.
        rl_drop_parent.viewTreeObserver.addOnPreDrawListener(this)
    }
    override fun onPreDraw(): Boolean {
        // Removing the listener first makes this run once per registration; returning true lets
        // the frame draw.
        rl_drop_parent.viewTreeObserver.removeOnPreDrawListener(this)
        animateDrop()
        return true
    }
    fun animateDrop(){
        val slide = Slide(Gravity.LEFT)
        slide.duration = 500
        slide.startDelay = 100

        slide.addListener(object : Transition.TransitionListener{
            override fun onTransitionEnd(transition: Transition) {

                // Stops the pulse once the panel is in place, then starts revealing the options.
                relative_layout_drag_parent.clearAnimation()
                showTextViews(0)
            }

            override fun onTransitionResume(transition: Transition) {

            }

            override fun onTransitionPause(transition: Transition) {

            }

            override fun onTransitionCancel(transition: Transition) {

            }

            override fun onTransitionStart(transition: Transition) {

            }
        })

        // The transition must begin before the visibility change so TransitionManager animates
        // rl_drop_inner in from the left, lasting 500 ms after a 100 ms delay.
        TransitionManager.beginDelayedTransition(rl_drop_parent, slide)

        rl_drop_inner.visibility = View.VISIBLE
    }
    /**
     * Reveals the view at this position after 500 ms, then schedules the next one. With three
     * options they appear 500, 1000 and 1500 ms after the slide ends, and the recursion stops at
     * the last id.
     */
    fun showTextViews(position: Int){
        Observable.timer(500,TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val  textview = findViewById<View>(mutableListOfTextViewIds[position])
                    textview.visibility = View.VISIBLE
                    if (mutableListOfTextViewIds.size - 1 > position){
                        showTextViews(position.plus(1))
                    }
                })
    }

    override fun minimizeVideoScreen() {
        try {
            // Emits false on the minimize publisher and changes no layout here.
            this.getminimizeVideoscreenPublisher().onNext(false)
        }catch (e:RuntimeException){}
    }

    /**
     * During a nudge the hand is removed and the picture shakes. In every case the title and
     * options are hidden and the picture is replaced by the tick before the parent closes.
     */
    override fun closeVideoInteractionAfterSeconds( interactionData: ActivityResponse?) {
        try {
            if (isNudgeRunning){
                tapAnimations!!.visibility = View.GONE
                shakeView(context, iv_image)
            }
            pickupTitle.visibility = View.GONE
            rl_drop_list_view.visibility = View.GONE
            iv_image.setImageDrawable(resources.getDrawable(R.drawable.word_select_correct_tick))
            super.closeVideoInteractionAfterSeconds(interactionData)
        }catch (e:RuntimeException){}

    }

    override fun closeVideoInteraction() {
        try {
            super.closeVideoInteraction()
            // tapAnimations stays null when no correct option was built.
            if (tapAnimations != null){
                tapAnimations!!.visibility = View.INVISIBLE
            }
        }catch (e:RuntimeException){}
    }

    /**
     * Runs the demo only while the preference flag is false, then sets it true. It counts as one
     * attempt and sets isNudgeRunning, which suppresses the reminder's colour and hand. It also
     * emits false on the play publisher before the finger starts moving.
     */
    override fun setUpNudge(activity: Activity) {
        try {
            if(!lattuPreferenceManager.inVideoWordSelectInteractionNugge){
                attemptCount = 1
                isNudgeRunning = true
                getplayExoPlayerPublisher().onNext(false)
                lattuPreferenceManager.inVideoWordSelectInteractionNugge = true
                moveFingerToImage()
            }
        }catch (e:RuntimeException){}

    }
    /**
     * Builds the large finger as a square 15% of screen height on each side (162 px at height
     * 1080), centred in rl_parent and hidden, and starts it moving toward half the screen width
     * and height.
     */
    fun setUpFingerWordSelectNudgeImageView() {
        try {
            val mInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            nudgeFingerImage = mInflater.inflate(R.layout.layout_finger_image, null) as ImageView
            val fingerSize = (0.15 * screenHeight).toInt()
            val layoutParams = ConstraintLayout.LayoutParams(
                    fingerSize,
                    fingerSize)
            nudgeFingerImage!!.layoutParams = layoutParams
            nudgeFingerImage!!.id = View.generateViewId()
            allignViewCentrally(nudgeFingerImage!!, rl_parent)
            nudgeFingerImage!!.visibility = View.GONE
            val interactionScreenWidth = screenWidth / 2
            val interactionScreenHeight = screenHeight / 2
            val x = interactionScreenWidth.toFloat()
            val y = interactionScreenHeight.toFloat()
            nudgeFingerImage!!.animate().x(x).y(y)
        }catch (e:RuntimeException){}
    }
    /**
     * Timeline from this call: the nudge voice-over plays at once, the finger is built at 1 s,
     * then shown and sent to the picture at 2 s. It is sent to the correct tile at 5 s and hidden
     * at 8 s, when the correct tile is shown as answered.
     */
    private fun moveFingerToImage() {
        try {
            speakNudgeVo(interactionData!!)

            Observable.timer(1000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // If context is null when the timer fires, the rest of the demo is
                        // skipped.
                        if (context!= null) {
                            setUpFingerWordSelectNudgeImageView()
                            Observable.timer(1000, TimeUnit.MILLISECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        nudgeFingerImage!!.visibility = View.VISIBLE
                                        iv_image.getLocationInWindow(imageViewPairOfCord)
                                        // Aims at the picture's centre from its window position,
                                        // shifted left by dpToPixel(context, 25, context).
                                        val x = imageViewPairOfCord[0].toFloat() + iv_image.width/2 - dpToPixel(context, 25, context)
                                        val y = imageViewPairOfCord[1].toFloat()+ iv_image.height/2
                                        nudgeFingerImage!!.animate().x(x).y(y).setDuration(1000)
                                        speakVoOfImage()
                                    })
                        }
                    })
        }catch (e:RuntimeException){}
    }
    /**
     * Waits 1 s, then calls moveFingerToTextView, which waits a further 2 s.
     */
    internal fun speakVoOfImage() {
        val duration:Long = 1000
        try {
            Observable.timer(duration, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        moveFingerToTextView()
                    }
        }catch (e:RuntimeException){}
    }

    private fun moveFingerToTextView() {
        val duration:Long = 2000
        try {
            Observable.timer(duration, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // The hand icon sits in the centre of the correct option, so its window
                        // position serves as the finger's target, with the same left shift used
                        // for the picture.
                        tapAnimations!!.getLocationInWindow(textViewPairOfCord)
                        val x =  textViewPairOfCord[0].toFloat() + tapAnimations!!.width/2 - dpToPixel(context, 25, context)
                        val y = textViewPairOfCord[1].toFloat() + tapAnimations!!.height/2
                        nudgeFingerImage!!.animate().x(x).y(y).setDuration(1000)
                        speakVoOfTextView()
                    }
        }catch (e:RuntimeException){}

    }
    /**
     * Waits 1 s and then 2 s more before finishing the demo.
     */
    private fun speakVoOfTextView() {
        val duration:Long = 1000
        try {
            Observable.timer(duration, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        Observable.timer(2000, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    // Ends the demo by hiding the finger and showing the correct
                                    // option as answered, which also clears its text;
                                    // isNudgeRunning is not reset here.
                                    nudgeFingerImage!!.visibility = View.GONE
                                    correctAnswerAnimation(correcTextView!!)
                                }
                    }
        }catch (e:RuntimeException){}
    }
}
