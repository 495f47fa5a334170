/*
 * Adds Context helpers for vibration, dp-to-pixel conversion and UXCam session recording, plus two
 * properties that read a trial video limit from remote config and account status from the
 * preference manager. setUpUXCam should run before stopRecording ends and uploads the session.
 */
package com.belvavik.android.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.TypedValue

import com.belvavik.android.config.App
import com.belvavik.android.config.LattuPreferenceManager
import com.uxcam.UXCam

fun Context.vibrate(milliseconds: Long = 500) {
    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    if (vibrator.hasVibrator()) {
        // API 26 and above use a one-shot effect at default amplitude.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            //deprecated in API 26
            vibrator.vibrate(milliseconds)
        }
    }
}


/**
 * Uses the context argument's display metrics, not the receiver's; toInt truncates, so 26.25
 * becomes 26.
 */
fun Context.dpToPixel(dp: Int, context: Context): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
}

fun Context.setUpUXCam(){
        UXCam.startWithKey("UXCAM_APP_KEY");
        UXCam.setMultiSessionRecord(false)
        UXCam.startNewSession()
}

fun Context.stopRecording(){
    UXCam.stopSessionAndUploadData();

}


/**
 * With a limit of 3, indices 0 to 2 are free; a limit of 0 gives an empty range.
 */
val Int.isFreeVideoIndex get() = this in 0..App.remoteConfig.unlockVideoCountInTrial - 1

val Context.isAccountActive get() = LattuPreferenceManager(this).isAccountActive
