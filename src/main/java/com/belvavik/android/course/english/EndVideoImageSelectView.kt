/*
 * A four-choice picture quiz view. setData stores four answer options and the correct answer text,
 * and loads the option images. Clicking an image compares that option's text with the answer. Each
 * click first sends the option's audio URL for the chosen language through speakVoPulbishSubject.
 * A match then gets a green border and its pair partner is hidden, while a miss shakes red and
 * fires wrongAttemptPublishSubject. Both outcomes also go out on imageClickedObservable. Click
 * listeners are only attached when that observable is subscribed and read jsonOptions then, so
 * setData must run before subscribing.
 */
package com.belvavik.android.course.english

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.belvavik.android.R
import com.belvavik.android.common.AnswerOptions
import com.belvavik.android.config.LattuPreferenceManager
import com.belvavik.android.utils.getScreenWidth
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import kotterknife.bindView

class EndVideoImageSelectView(context: Context, attributeSet: AttributeSet? = null) :
    ConstraintLayout(context , attributeSet) {

    /**
     * Inflating with attachToRoot true puts the layout's children inside this view, which is where
     * the bindView lookups below find them.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_end_video_image_select_view, this, true)

    }

    private val imageView1: ImageView by bindView(R.id.imageView1)
    private val imageView2: ImageView by bindView(R.id.imageView2)
    private val imageView3: ImageView by bindView(R.id.imageView3)
    private val imageView4: ImageView by bindView(R.id.imageView4)

    private val cardView1: CardView by bindView(R.id.cardView1)

    private val cardView2: CardView by bindView(R.id.cardView2)

    private val cardView3: CardView by bindView(R.id.cardView3)

    private val cardView4: CardView by bindView(R.id.cardView4)

    private val constraintLayout3: ConstraintLayout by bindView(R.id.constraintLayout3)

    private val constraintLayout2: ConstraintLayout by bindView(R.id.constraintLayout2)



    /**
     * Filled by setData from the activity passed in.
     */
    var screenWidth = 0

    /**
     * Copied unchanged into every click emission; this class never changes it, so callers set it.
     */
    var firstAttempCount = 0

    /**
     * Index 0 to 3 map to imageView1 to imageView4 and cardView1 to cardView4.
     */
    var jsonOptions : List<AnswerOptions>? = null

    /**
     * Kept only so disableAllViewsNew can test the activity's type.
     */
    private var thisActivity:Activity? = null

    /**
     * Fires once per wrong click, next to the shake of the clicked card.
     */
    val wrongAttemptPublishSubject = PublishSubject.create<Unit>()
    /**
     * Each value is ((isCorrect, firstAttempCount), (answerId, optionText)); a correct click on
     * imageView3 with count 0 gives ((true, 0), (its answerId, its text)).
     */
    val imageClickedObservable : Observable<Pair<Pair<Boolean,Int>,Pair<Int,String>>>

    /**
     * Only builds the cold observable; no view or option is touched until someone subscribes.
     */
    init {
        imageClickedObservable = getImageClickObservable()
    }

    /**
     * Created on first use and read on every speakVo call.
     */
    val lattuPreferenceManager by lazy { LattuPreferenceManager(context) }
    /**
     * Carries audio URLs for a subscriber to play.
     */
    var speakVoPulbishSubject : PublishSubject<String>? = PublishSubject.create<String>()

    /**
     * The create block runs on each subscribe, and setOnClickListener keeps a single listener per
     * view, so a later subscription rebinds all four images to its own emitter. If the list does
     * not hold exactly four options, no listeners are attached and nothing is emitted.
     */
    private fun getImageClickObservable(): Observable<Pair<Pair<Boolean,Int>,Pair<Int,String>>> {
        return Observable.create<Pair<Pair<Boolean,Int>,Pair<Int,String>>> { emitter->

                if(jsonOptions!!.size == 4){

                    // The four listeners differ only in index and views. Audio is requested before
                    // the result is judged, so it plays for right and wrong picks alike.
                    imageView1.setOnClickListener {
                        val selectedOption = jsonOptions!![0].optionText!!
                        val answerId = jsonOptions!![0].answerId!!

                        speakVo(jsonOptions!![0].wordAudioUrlEn, jsonOptions!![0].wordAudioUrlEnHi)

                        // Plain string equality with correctAnswer, so two options sharing the
                        // same text would both count as correct.
                        if(selectedOption == correctAnswer){
                            hideView(imageView1)
                            correctAns(cardView1,imageView1)
                            emitter.onNext(Pair(Pair( true,firstAttempCount),Pair(answerId,selectedOption)))

                        }else{

                            wrongAnswerAnimation(cardView1,imageView1)
                            wrongAttemptPublishSubject.onNext(Unit)
                            emitter.onNext(Pair(Pair( false,firstAttempCount),Pair(answerId,selectedOption)))

                        }

                    }

                    imageView2.setOnClickListener {
                        val selectedOption = jsonOptions!![1].optionText!!
                        val answerId = jsonOptions!![1].answerId!!


                        speakVo(jsonOptions!![1].wordAudioUrlEn, jsonOptions!![1].wordAudioUrlEnHi)

                        if(selectedOption == correctAnswer){
                            hideView(imageView2)
                            correctAns(cardView2,imageView2)
                            emitter.onNext(Pair(Pair(true, firstAttempCount),Pair(answerId,selectedOption)))

                        }else{

                            wrongAttemptPublishSubject.onNext(Unit)
                            wrongAnswerAnimation(cardView2,imageView2)
                            emitter.onNext(Pair(Pair(false, firstAttempCount),Pair(answerId,selectedOption)))

                        }
                    }
                    imageView3.setOnClickListener {
                        val selectedOption = jsonOptions!![2].optionText!!
                        val answerId = jsonOptions!![2].answerId!!

                        speakVo(jsonOptions!![2].wordAudioUrlEn, jsonOptions!![2].wordAudioUrlEnHi)

                        if(selectedOption == correctAnswer){
                            hideView(imageView3)
                            correctAns(cardView3,imageView3)
                            emitter.onNext(Pair(Pair(true,firstAttempCount),Pair(answerId,selectedOption)))


                        }else{

                            wrongAttemptPublishSubject.onNext(Unit)
                            wrongAnswerAnimation(cardView3,imageView3)
                            emitter.onNext(Pair(Pair(false, firstAttempCount),Pair(answerId,selectedOption)))
                        }
                    }
                    imageView4.setOnClickListener {
                        val selectedOption = jsonOptions!![3].optionText!!
                        val answerId = jsonOptions!![3].answerId!!

                        speakVo(jsonOptions!![3].wordAudioUrlEn, jsonOptions!![3].wordAudioUrlEnHi)

                        if(selectedOption == correctAnswer){
                            hideView(imageView4)
                            correctAns(cardView4,imageView4)
                            emitter.onNext(Pair(Pair(true,firstAttempCount),Pair(answerId,selectedOption)))

                        }else{
                            wrongAttemptPublishSubject.onNext(Unit)
                            wrongAnswerAnimation(cardView4,imageView4)
                            emitter.onNext(Pair(Pair(false, firstAttempCount),Pair(answerId,selectedOption)))

                        }

                    }

            }

        }
    }

    /**
     * Set by setData and compared against each clicked option's text.
     */
    var correctAnswer : String = ""

    /**
     * Picks the English URL when the stored language is "en" and the Hindi URL when it is "hi".
     * Any other language, or a null URL for the chosen one, sends nothing.
     */
    fun speakVo(engurl: String?, hinurl: String?) {
        if(lattuPreferenceManager.selectedLanguage =="en"){
            if(engurl != null ){

                speakVoPulbishSubject!!.onNext(engurl)
            }

        }else if(lattuPreferenceManager.selectedLanguage== "hi"){
            if(hinurl != null){
                speakVoPulbishSubject!!.onNext(hinurl)
            }
        }

    }

    /**
     * Unconditional, unlike disableAllViewsNew.
     */
    fun disableAllViews(){
        imageView1.isEnabled = false
        imageView2.isEnabled = false
        imageView3.isEnabled = false
        imageView4.isEnabled = false
    }

    /**
     * Acts only when setData received an EnglishPracticeActivity, where it runs after each
     * wrong-answer shake. In that activity one wrong pick therefore locks all four images, and
     * elsewhere this does nothing.
     */
    fun disableAllViewsNew(){
        if(thisActivity is EnglishPracticeActivity){
            imageView1.isEnabled = false
            imageView2.isEnabled = false
            imageView3.isEnabled = false
            imageView4.isEnabled = false
        }



    }

    /**
     * Options load in list order with a 0.1 size thumbnail first. Lists not of size four leave the
     * images empty. A RuntimeException thrown while loading is caught, so images queued before it
     * keep loading.
     */
    fun setData(jsonArray: List<AnswerOptions>,correctOption:String,questionsPromt:String,thisActivity:Activity){
        this.correctAnswer = correctOption
        this.jsonOptions = jsonArray

        screenWidth = getScreenWidth(thisActivity)
        this.thisActivity = thisActivity

        try{

            if(jsonArray.size == 4){
                Glide.with(context).load(jsonArray[0].option).thumbnail(0.1f).into(imageView1)
                Glide.with(context).load(jsonArray[1].option).thumbnail(0.1f).into(imageView2)
                Glide.with(context).load(jsonArray[2].option).thumbnail(0.1f).into(imageView3)
                Glide.with(context).load(jsonArray[3].option).thumbnail(0.1f).into(imageView4)



            }



        }catch (ex:RuntimeException){

        }

    }

    private fun wrongAnswerAnimation(cardView: CardView,imageView: ImageView) {

        // fillAfter false returns the card to its original place once the shake ends.
        val shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake_anim)
        shakeAnimation.fillAfter = false
        imageView.background = resources.getDrawable(R.drawable.abc_oval_shape_border_red)
        cardView.startAnimation(shakeAnimation)
        shakeAnimation.setAnimationListener(object : Animation.AnimationListener{
            // Ending the shake drops the red border by painting the image background white, then
            // may lock the images.
            override fun onAnimationEnd(p0: Animation?) {
                disableAllViewsNew()
                imageView.setBackgroundColor(resources.getColor(R.color.white))

            }

            override fun onAnimationRepeat(p0: Animation?) {

            }

            override fun onAnimationStart(p0: Animation?) {
            }

        })
    }

    private fun correctAns(cardView: CardView,imageView: ImageView){

        // The green border stays; nothing later resets it.
        imageView.background = resources.getDrawable(R.drawable.abc_oval_shape_border_green)

    }

    /**
     * Views are matched by reference. Images 1 and 2 form a pair, as do 3 and 4. A correct pick
     * hides that pair's ConstraintLayout and the partner card, so a correct imageView3 hides
     * constraintLayout3 and cardView4.
     */
    private fun hideView(imageView: ImageView){

        if(imageView == imageView1){

            constraintLayout2.visibility = View.GONE
            cardView2.visibility = View.GONE
        }else if(imageView == imageView2 ){

            constraintLayout2.visibility = View.GONE
            cardView1.visibility = View.GONE
        }else if(imageView == imageView3 ){

            constraintLayout3.visibility = View.GONE
            cardView4.visibility = View.GONE
        }
        else if(imageView == imageView4 ){

            constraintLayout3.visibility = View.GONE
            cardView3.visibility = View.GONE
        }
    }
}
