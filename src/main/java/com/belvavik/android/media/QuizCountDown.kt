/*
 * Shows a screen before the quiz that greets the current child by name and plays a voice-over one
 * second after creation. The user can skip to HomeNewActivity, or press play to hide the controls
 * and run a CountDownAnimation on the timer text. When that animation reports its end,
 * QuizActivity starts in a cleared task.
 */
package com.belvavik.android.media

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.belvavik.android.R
import com.belvavik.android.common.BaseActivity
import com.belvavik.android.config.App
import com.belvavik.android.user.ChildModel

class QuizCountDown : BaseActivity() {
    private var tvDoItLater: TextView? = null
    private var context: Context? = null
    private var countDownAnimation: CountDownAnimation? = null
    private var tvCountDownTimer: TextView? = null
    private var ivPlayBtn: ImageView? = null
    private var playBtnLayout: ConstraintLayout? = null
    private var tvIntroText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz_count_down)

        // The voice-over is scheduled one second after creation, whether or not play or skip is
        // pressed.
        Handler().postDelayed({playQuizStartVoiceOver()}, 1000)

        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        initialize()

        val currentChildProfile = App.lattuPreferenceManager.currentChildProfile
        // The profile is JSON text parsed with Gson into ChildModel. Without a stored profile or a
        // name, the intro keeps its layout text.
        if (currentChildProfile != null && currentChildProfile.isNotEmpty()) {
            val gson = Gson()
            val currentChild = gson.fromJson(currentChildProfile, ChildModel::class.java)
            if (currentChild?.name != null) {
                // The name is passed twice to fill two placeholders in quiz_sub_text.
                tvIntroText!!.text = String.format(getString(R.string.quiz_sub_text), currentChild.name, currentChild.name)
            }
        }

        tvDoItLater!!.setOnClickListener {
            logEvent("Onboarding_Quiz_Skip")
            // Finishing after the start keeps this screen out of the back stack.
            startActivity(Intent(this, HomeNewActivity::class.java))
            finish()
        }

        ivPlayBtn!!.setOnClickListener {
            // Play and skip are hidden so neither can be pressed again while the countdown runs.
            playBtnLayout!!.visibility = View.GONE
            tvDoItLater!!.visibility = View.GONE
            tvCountDownTimer!!.visibility = View.VISIBLE
            startCountDownTimer()
        }
    }
    private fun initialize() {
        context = this
        tvDoItLater = findViewById(R.id.tv_do_it_later)
        tvCountDownTimer = findViewById(R.id.tv_timer)
        ivPlayBtn = findViewById(R.id.iv_play)
        playBtnLayout = findViewById(R.id.play_layout)
        tvIntroText = findViewById(R.id.tv_intro_text)
    }
    private fun startCountDownTimer() {

        logEvent("Onboarding_Quiz_Play")

        countDownAnimation = CountDownAnimation(tvCountDownTimer, 5)
        countDownAnimation!!.start()
        // Scales from full size down to nothing about the view's centre. It is given to
        // CountDownAnimation as its animation.
        val anim: Animation = ScaleAnimation(
                1f,
                0f,
                1f,
                0f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        )
        countDownAnimation!!.animation = anim
        countDownAnimation!!.setCountDownListener(object : CountDownAnimation.CountDownListener {
            override fun onCountDownEnd(animation: CountDownAnimation) {
                startQuizActivity()
            }
        })
    }
    private fun startQuizActivity() {
        val intent = Intent(this, QuizActivity::class.java)
        // NEW_TASK with CLEAR_TASK clears the existing task, including this screen, so back from
        // the quiz does not return to the countdown.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    fun playQuizStartVoiceOver() {
        // "hi" selects the Hindi voice-over URL from remote config, and any other language selects
        // the English one.
        if (lattuPreferenceManager.selectedLanguage.equals("hi")) {
            val quizStartVoiceOverUrl: String = App.remoteConfig.startQuizHinVoiceOverUrl
            speakUrlRecording(quizStartVoiceOverUrl, this);

        } else {
            val quizStartVoiceOverUrl: String = App.remoteConfig.startQuizEngVoiceOverUrl
            speakUrlRecording(quizStartVoiceOverUrl, this);
        }
    }
}
