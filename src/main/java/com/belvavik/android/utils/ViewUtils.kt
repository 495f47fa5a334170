/*
 * Helpers for Android screens and views: they switch the app's locale, show and hide a Lottie
 * loading animation while the activity ignores touches, show one-button alerts, read the screen
 * size, and centre or chain children of a ConstraintLayout. Several functions have an overload or
 * an extension twin that forwards to a single body, so the behaviour lives in one place. Every
 * layout change clones the parent's current constraints into a ConstraintSet, edits that set, then
 * applies it back to the parent.
 */
package com.belvavik.android.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.airbnb.lottie.LottieAnimationView
import com.belvavik.android.R
import java.util.Locale

/**
 * Switches the resources of the given context to the language code ("hi", "en"); no code keeps
 * the current locale.
 */
fun applyLanguage(language: String?, context: Context) {
    // A null or empty code returns before anything changes, so both the default locale and the
    // resources keep whatever language they had.
    if (language.isNullOrEmpty()) {
        return
    }
    val locale = Locale(language)
    // setDefault changes the process-wide default locale too, so formatting that uses the default
    // locale follows the new language as well.
    Locale.setDefault(locale)
    // The resources' configuration is copied and the copy is edited, so the live object is not
    // altered before updateConfiguration hands the new one in.
    val configuration = Configuration(context.resources.configuration)
    configuration.setLocale(locale)
    context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
}

/**
 * Shows the loading animation and blocks touches on the activity until dismissLoading.
 */
fun showLoading(progressBar: LottieAnimationView, activity: Activity) {
    // setFlags takes the same value as flag and mask, so it sets only FLAG_NOT_TOUCHABLE and
    // leaves the window's other flags as they were.
    progressBar.visibility = View.VISIBLE
    progressBar.playAnimation()
    activity.window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
}

/**
 * Undoes showLoading; until this runs, the activity's window stays untouchable even when the
 * animation is no longer wanted.
 */
fun dismissLoading(progressBar: LottieAnimationView, activity: Activity) {
    progressBar.cancelAnimation()
    progressBar.visibility = View.GONE
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
}

/**
 * Without a distinct JVM name, this extension and the plain showLoading(LottieAnimationView,
 * Activity) would compile to the same static signature and clash.
 */
@JvmName("showLoadingOn")
fun LottieAnimationView.showLoading(activity: Activity) = showLoading(this, activity)

@JvmName("dismissLoadingOn")
fun LottieAnimationView.dismissLoading(activity: Activity) = dismissLoading(this, activity)

/**
 * The context is cast to Activity, so passing an application or service context throws
 * ClassCastException.
 */
fun showAlertDialog(context: Context, messageId: Int) = showAlertDialog(context as Activity, context.getString(messageId))

/**
 * A null listener still gives a working OK button, because an AlertDialog button dismisses the
 * dialog on its own.
 */
fun showAlertDialog(activity: Activity, message: String?) = activity.showAlertDialog(message, null)

/**
 * An alert with one OK button; nothing is shown on a finishing or destroyed activity.
 */
fun Activity.showAlertDialog(message: String?, onOk: DialogInterface.OnClickListener?) {
    // Showing a dialog on a window that is going away can throw, so the call silently does nothing
    // and the message is dropped.
    if (isFinishing || isDestroyed) {
        return
    }
    AlertDialog.Builder(this, R.style.AlertDialogAppCompat)
        .setMessage(message)
        .setPositiveButton(R.string.ok, onOk)
        .create()
        .show()
}

fun showDialog(activity: Activity, message: String) = activity.showAlertDialog(message, null)

fun shakeView(context: Context, view: View) {
    view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
}

/**
 * A null context gives 0 instead of failing. The value is the current display width in pixels, so
 * it changes with orientation.
 */
fun getScreenWidth(context: Context?): Int = context?.resources?.displayMetrics?.widthPixels ?: 0

fun getScreenHeight(context: Context?): Int = context?.resources?.displayMetrics?.heightPixels ?: 0

fun Activity.getScreenWidth(): Int = getScreenWidth(this)

fun Activity.getScreenHeight(): Int = getScreenHeight(this)

fun dpToPixel(context: Context, dp: Int, resourcesContext: Context): Int = context.dpToPixel(dp, resourcesContext)

/**
 * The millisecond count is widened to Long for the Context extension.
 */
fun vibrate(context: Context, milliseconds: Int) = context.vibrate(milliseconds.toLong())

/**
 * Adds the view to the parent when it has none yet and centres it there.
 */
fun allignViewCentrally(view: View, parent: ConstraintLayout) {
    // ConstraintSet addresses views by id, so a view without one gets a generated id first.
    if (view.id == View.NO_ID) {
        view.id = View.generateViewId()
    }
    // A view that is already a child is not added again, which would otherwise throw.
    if (view.parent == null) {
        parent.addView(view)
    }
    val set = ConstraintSet()
    set.clone(parent)
    set.centerHorizontally(view.id, ConstraintSet.PARENT_ID)
    set.centerVertically(view.id, ConstraintSet.PARENT_ID)
    set.applyTo(parent)
}

@JvmName("allignCentrallyIn")
fun View.allignViewCentrally(parent: ConstraintLayout) = allignViewCentrally(this, parent)

/**
 * Chains the views, already children of the parent, side by side in the middle of it.
 */
fun chainPackedAllViewsHorizontally(ids: MutableList<Int>, weights: MutableList<Float>, parent: ConstraintLayout) =
    chainViews(ids, weights, parent, true, ConstraintSet.CHAIN_PACKED)

fun spreadAllViewsHorizontally(ids: MutableList<Int>, weights: MutableList<Float>, parent: ConstraintLayout) =
    chainViews(ids, weights, parent, true, ConstraintSet.CHAIN_SPREAD)

fun spreadAllViewsVertically(ids: MutableList<Int>, weights: MutableList<Float>, parent: ConstraintLayout) =
    chainViews(ids, weights, parent, false, ConstraintSet.CHAIN_SPREAD)

private fun chainViews(ids: MutableList<Int>, weights: MutableList<Float>, parent: ConstraintLayout,
                       horizontal: Boolean, style: Int) {
    if (ids.isEmpty()) {
        return
    }
    val set = ConstraintSet()
    set.clone(parent)
    // Missing weights become 0. For example, ids [a, b, c] with weights [2f] give [2, 0, 0], and
    // any extra weights are ignored.
    val chainWeights = FloatArray(ids.size) { weights.getOrElse(it) { 0f } }
    if (horizontal) {
        set.createHorizontalChain(ConstraintSet.PARENT_ID, ConstraintSet.LEFT, ConstraintSet.PARENT_ID,
            ConstraintSet.RIGHT, ids.toIntArray(), chainWeights, style)
        // The chain fixes only the main axis, so each view is also centred on the cross axis to
        // stay in the middle of the parent.
        ids.forEach { set.centerVertically(it, ConstraintSet.PARENT_ID) }
    } else {
        set.createVerticalChain(ConstraintSet.PARENT_ID, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM, ids.toIntArray(), chainWeights, style)
        ids.forEach { set.centerHorizontally(it, ConstraintSet.PARENT_ID) }
    }
    set.applyTo(parent)
}
