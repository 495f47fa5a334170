/*
 * Runs the onboarding screen where the user picks between two language options while a muted,
 * looping bundled video plays and a remote voice-over starts shortly after the screen becomes
 * visible. A tap on a language button sets languageToLoad, applies it to the base context, stores
 * it in lattuPreferenceManager and then calls changeLanguageText. That order matters because
 * changeLanguageText reads the stored preference, not the field, to decide which button to
 * highlight. The Next button stores the current choice again and opens
 * IntroductionVideoTutorialActivity.
 */
package com.belvavik.android.config

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView

import com.belvavik.android.R
import com.belvavik.android.common.BaseActivity
import com.belvavik.android.utils.applyLanguage

class SelectLanguageActivity : BaseActivity(), View.OnClickListener {

    private var hindiSignUpButton: Button? = null
    private var englishSignUpButton: Button? = null
    private var nextButton: Button? = null
    var teachEnglishTextView: TextView? = null
    /**
     * Defaults to "hi", so a fresh start applies and stores Hindi before any tap.
     */
    var languageToLoad: String = "hi"
    var videoView: VideoView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_language)
        // A recreated screen keeps the language the user already picked.
        if (savedInstanceState != null) languageToLoad = lattuPreferenceManager.selectedLanguage!!

        // The language is applied and stored before changeLanguageText runs, because that method
        // picks the highlighted button from the stored value.
        applyLanguage(languageToLoad, baseContext)

        lattuPreferenceManager.setSelectedLanguage(languageToLoad)

        logEvent("onboarding_screen")
        // This event is logged on every creation, even when a recreated screen restores English.
        logEvent("create_account_button_HI")


        hindiSignUpButton = findViewById(R.id.hindiButton)
        englishSignUpButton = findViewById(R.id.englishButton)
        nextButton = findViewById(R.id.next_button)
        teachEnglishTextView = findViewById(R.id.textView3)


        hindiSignUpButton!!.setOnClickListener(this)
        englishSignUpButton!!.setOnClickListener(this)
        nextButton!!.setOnClickListener(this)
        changeLanguageText()

        try {

            videoView = findViewById(R.id.videoView)
            videoView!!.setBackgroundColor(Color.WHITE)
            // Builds an android.resource URI from the package name and the raw resource id, so
            // VideoView plays the clip bundled in the APK.
            val uri = Uri.parse("android.resource://$packageName/${R.raw.language_select_video}")
            videoView!!.setVideoURI(uri)
            videoView!!.start()
            // Clear the white background once playback has started
            Handler().postDelayed({
                videoView!!.setBackgroundColor(Color.TRANSPARENT)
            }, 100)
            // Looping and muting are set in the prepared callback because the MediaPlayer is only
            // handed over there.
            videoView!!.setOnPreparedListener { mediaPlayer ->
                mediaPlayer.isLooping = true
                mediaPlayer.setVolume(0f, 0f)
            }
        } catch (e: RuntimeException) {

        }

    }

    override fun onStart() {
        super.onStart()
        // The voice-over is scheduled one second after every onStart, so it plays again each time
        // the screen becomes visible.
        Handler().postDelayed({

            speakUrlRecording(App.remoteConfig.selectLanguageVoiceOverUrl, this)

        }, 1000)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {

            // Each language branch follows the same order: set the field, apply it, store it,
            // refresh the buttons, then play a confirmation voice-over.
            R.id.hindiButton -> {
                logEvent("create_account_button_HI")
                languageToLoad = "hi"
                applyLanguage(languageToLoad, baseContext)
                lattuPreferenceManager.setSelectedLanguage(languageToLoad)
                changeLanguageText()
                speakUrlRecording(App.remoteConfig.hindiLanguageSelectedVoiceOverUrl, this)

            }
            R.id.englishButton -> {
                logEvent("create_account_button_EN")


                languageToLoad = "en"
                applyLanguage(languageToLoad, baseContext)
                lattuPreferenceManager.setSelectedLanguage(languageToLoad)


                changeLanguageText()
                speakUrlRecording(App.remoteConfig.englishLanguageSelectedVoiceOverUrl, this)

            }
            // The choice is applied and stored once more before leaving, so the next screen sees
            // whatever languageToLoad holds.
            R.id.next_button -> {

                applyLanguage(languageToLoad, baseContext)

                lattuPreferenceManager.setSelectedLanguage(languageToLoad)
                startActivity(Intent(this, IntroductionVideoTutorialActivity::class.java))
            }
        }
    }

    /**
     * Only a stored value equal to "en" highlights the English button with a blue background and
     * white text. Any other value, null included, highlights the Hindi button; for example, a null
     * preference makes equals("en") false and selects the Hindi branch.
     */
    private fun changeLanguageText() {


        if (lattuPreferenceManager.selectedLanguage.equals("en")) {
            findViewById<Button>(R.id.englishButton).background =
                resources.getDrawable(R.drawable.abc_rectangular_button_drawable_blue)

            findViewById<Button>(R.id.englishButton).setTextColor(resources.getColor(R.color.white))

            findViewById<Button>(R.id.hindiButton).background =
                resources.getDrawable(R.drawable.abc_rectangular_lang_button_drawable)
            findViewById<Button>(R.id.hindiButton).setTextColor(resources.getColor(R.color.slate_grey))
        } else {
            findViewById<Button>(R.id.englishButton).background =
                resources.getDrawable(R.drawable.abc_rectangular_lang_button_drawable)
            findViewById<Button>(R.id.englishButton).setTextColor(resources.getColor(R.color.slate_grey))
            findViewById<Button>(R.id.hindiButton).background =
                resources.getDrawable(R.drawable.abc_rectangular_button_drawable_blue)
            findViewById<Button>(R.id.hindiButton).setTextColor(resources.getColor(R.color.white))
        }


        // All labels are read from resources again on each call, so they follow the resource
        // configuration that is current after a language change.
        nextButton!!.text = resources.getString(R.string.next_button_text)
        teachEnglishTextView!!.text = resources.getString(R.string.teach_english)

        findViewById<Button>(R.id.englishButton).text =
            resources.getString(R.string.english_only_text)
        findViewById<Button>(R.id.hindiButton).text =
            resources.getString(R.string.english_plus_hindi)
    }

    /**
     * Restarts playback each time the screen comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        videoView!!.start()
    }

}
