/*
 * Shows the child's quiz score, then plays a voice-over and moves on to the home screen on its
 * own. The total and correct counts come in as intent extras. The child's name comes from the
 * profile JSON stored in preferences. Both delayed actions go through one Handler. onDestroy
 * cancels whatever is still pending, so neither runs after the screen is gone.
 */
package com.belvavik.android.media

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.widget.TextView
import com.google.gson.Gson
import com.belvavik.android.R
import com.belvavik.android.common.BaseActivity
import com.belvavik.android.config.App
import com.belvavik.android.user.ChildModel
import com.belvavik.android.utils.applyLanguage

class QuizResult : BaseActivity() {

    /**
     * These are kept as the strings read from the intent and are only put into text, never parsed
     * as numbers. They stay null if the extra is missing.
     */
    private var correctQuesCount: String? = null
    private var totalQuizQuesCount: String? = null
    private var tvQuestionCorrectTitle: TextView? = null
    private var tvCustomizing: TextView? = null
    /**
     * Created with the activity on the main thread, so the posted voice-over and navigation run on
     * the UI thread.
     */
    private val handler = Handler()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz_result)

        // The voice-over starts one second after creation, before the language is applied below,
        // unless the screen is destroyed first.
        handler.postDelayed(Runnable { playPostQuizVoiceOver() }, 1000)
        applyLanguage(App.lattuPreferenceManager.selectedLanguage, this.baseContext)
        val currentProfile = App.lattuPreferenceManager.currentChildProfile

        // These must be read before setCurrentProfileQuestionCount, which formats them into the
        // title.
        totalQuizQuesCount = intent.getStringExtra("total_quiz_count")
        correctQuesCount = intent.getStringExtra("correct_quiz_answers_count")

        tvQuestionCorrectTitle = findViewById(R.id.tv_question_correct_title)
        tvCustomizing = findViewById(R.id.customizing)
        setCurrentProfileQuestionCount()
        // Home opens six seconds after creation unless the screen is destroyed first, and this
        // screen finishes so back does not return to the result.
        openHomeActivity()
    }
    
    private fun openHomeActivity() {
        handler.postDelayed(Runnable {
            startActivity(Intent(this, HomeNewActivity::class.java))
            finish()
        }, 6000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback and message on this handler, which covers
        // both the voice-over and the home navigation.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Decodes the stored profile with Gson on each call. It changes nothing, leaving the layout's
     * text, if the JSON is null or empty or the profile has no name.
     */
    private fun setCurrentProfileQuestionCount() {
        val json = App.lattuPreferenceManager.currentChildProfile
        if (json != null && json.isNotEmpty()) {
            val profile = Gson().fromJson(json, ChildModel::class.java)
            if (profile != null && profile?.name != null) {
                // Only the order of the count arguments differs between the two branches. With 3
                // correct out of 5, English passes (name, "3", "5") and every other language
                // passes (name, "5", "3").
                if(App.lattuPreferenceManager.selectedLanguage == "en") {
                    val title = String.format(
                        getString(R.string.total_quiz_correct_answers),
                        profile?.name,
                        correctQuesCount,
                        totalQuizQuesCount
                    )
                    // The formatted title is parsed as HTML, so markup in the string resource is
                    // shown as styling.
                    tvQuestionCorrectTitle!!.text = Html.fromHtml(title)

                    val letsPlayText = String.format(
                        getString(R.string.customizing_quiz_text),
                        profile?.name
                    )
                    tvCustomizing!!.text = letsPlayText
                }else{
                    val title = String.format(
                        getString(R.string.total_quiz_correct_answers),
                        profile?.name,
                        totalQuizQuesCount,
                        correctQuesCount
                    )
                    tvQuestionCorrectTitle!!.text = Html.fromHtml(title)

                    val letsPlayText = String.format(
                        getString(R.string.customizing_quiz_text),
                        profile?.name
                    )
                    tvCustomizing!!.text = letsPlayText
                }
            }
        }
    }
    
    fun playPostQuizVoiceOver(){
        // Only "hi" gets the Hindi recording. Every other language, including English, gets the
        // English URL.
        if(App.lattuPreferenceManager.selectedLanguage == "hi") {
            val url = App.remoteConfig.getPostQuizHinVoiceOverUrl()!!
            speakUrlRecording(url, this)
        }else{
            val url = App.remoteConfig.getPostQuizEngVoiceOverUrl()!!
            speakUrlRecording(url, this)
        }
    }
}
