/*
 * Starts a single free-form English speech recognition for a speak exercise and reports back to
 * its fragment. The best match goes to spokenWord, and speechRecordingeEnded follows on results,
 * on error and when the permission is missing. The caller owns the returned recogniser and
 * destroys it, as startSpeechRecognition does before starting a new one.
 */
package com.belvavik.android.course.english

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Listens once with Android's speech recogniser for a speak exercise and hands it the best match,
 * then tells it the recording ended. Without the microphone permission it asks for it, ends the
 * recording and returns null.
 */
fun Activity.recogniseSpeechFor(fragment: EndInteractionParent): SpeechRecognizer? {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
        // Asks for RECORD_AUDIO with request code 1 and ends the recording at once, so this
        // attempt hears nothing.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        fragment.speechRecordingeEnded()
        return null
    }
    val speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
    speechRecognizer.setRecognitionListener(object : RecognitionListener {
        // The other callbacks are left empty; only final results and errors are acted on.
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onError(error: Int) {
            fragment.speechRecordingeEnded()
        }

        override fun onResults(results: Bundle?) {
            val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            // Android ranks matches most likely first, so index 0 is the best guess; null or empty
            // results still end the recording.
            if (matches != null && matches.isNotEmpty()) {
                fragment.spokenWord(matches[0])
            }
            fragment.speechRecordingeEnded()
        }
    })
    val recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    // Locale.ENGLISH.toString() is "en", so recognition targets English, while the text-to-speech
    // engine is set to Hindi.
    recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.ENGLISH.toString())
    recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)
    // Listening starts at once, and results arrive later on the listener.
    speechRecognizer.startListening(recognizerIntent)
    return speechRecognizer
}
