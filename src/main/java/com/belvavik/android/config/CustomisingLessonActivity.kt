/*
 * Runs a timed sequence of lesson-customising screens and then opens HomeNewActivity. onCreate
 * posts showScreenTwo after one delay. Each showScreenN then posts one runnable that sets the
 * shared title and monkey image and calls the next step. Each step waits for the one before it, so
 * the screens always appear in order, one delay apart. The back button leaves through
 * onBackPressed.
 */
package com.belvavik.android.config

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.belvavik.android.R
import com.belvavik.android.common.BaseActivity
import com.belvavik.android.media.HomeNewActivity
import com.belvavik.android.utils.Constants
import com.belvavik.android.utils.applyLanguage

class CustomisingLessonActivity : BaseActivity() {
    private var screen2Layout:ConstraintLayout?=null
    private var backButton2: ImageView?=null
    private var screen2Title: TextView?=null
    private var monkeyImage: ImageView?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customising_lesson)
        applyLanguage((lattuPreferenceManager.selectedLanguage)!!,baseContext)
        screen2Layout = findViewById(R.id.screen_2)
        backButton2 = findViewById(R.id.backButton)
        screen2Title = findViewById(R.id.screen_2_title)
        monkeyImage = findViewById(R.id.monkey_image)

        backButton2?.setOnClickListener { onBackPressed() }
        try {
            // This first wait only holds the layout's own screen; the header 2 text shows after
            // two delays, because showScreenTwo waits again before it changes anything.
            Handler().postDelayed({
                showScreenTwo()
            }, Constants.CUSTOMIZING_FRAGMENT_DELAY.toLong())
        }catch (e:IllegalStateException){
        }
    }







    /**
     * With a delay of 1000 ms, header 2 appears at 2 s, header 3 at 3 s, header 4 at 4 s, and
     * header 5 together with the launch at 5 s.
     */
    fun showScreenTwo() {
        try {
            Handler().postDelayed({
                screen2Title?.text = resources.getString(R.string.customizing_lesson_header2_text)
                monkeyImage?.setImageDrawable(resources.getDrawable(R.drawable.progress_bar_screen_2))
                showScreenThree()
            }, Constants.CUSTOMIZING_FRAGMENT_DELAY.toLong())
        }catch (e:IllegalStateException){
        }


    }

    fun showScreenThree() {
        try {
            Handler().postDelayed({
                screen2Title?.text = resources.getString(R.string.customizing_lesson_header3_text)
                monkeyImage?.setImageDrawable(resources.getDrawable(R.drawable.progress_bar_screen_3))
                showScreenFour()
            }, Constants.CUSTOMIZING_FRAGMENT_DELAY.toLong())
        }catch (e:IllegalStateException){
        }


    }

    fun showScreenFour() {
        try {
            Handler().postDelayed({
                screen2Title?.text = resources.getString(R.string.customizing_lesson_header4_text)
                monkeyImage?.setImageDrawable(resources.getDrawable(R.drawable.progress_bar_screen_4))
                showScreenFive()
            }, Constants.CUSTOMIZING_FRAGMENT_DELAY.toLong())
        }catch (e:IllegalStateException){
        }

    }

    /**
     * The header 5 text and image are set in the same runnable that starts HomeNewActivity and
     * finishes this one, so they are visible only for a moment.
     */
    fun showScreenFive() {
        try {
            Handler().postDelayed({
                screen2Title?.text = resources.getString(R.string.customizing_lesson_header5_text)
                monkeyImage?.setImageDrawable(resources.getDrawable(R.drawable.progress_bar_screen_5))
                val intent = Intent(this@CustomisingLessonActivity, HomeNewActivity::class.java)
                // CLEAR_TASK together with NEW_TASK clears the current task, including this
                // activity, before HomeNewActivity starts, so Back from the home screen does not
                // return here.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }, Constants.CUSTOMIZING_FRAGMENT_DELAY.toLong())
        }catch (e:IllegalStateException){
        }

    }

}
