package com.belvavik.android.media

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.TextView

/**
 * Counts down from startCount to 1 in the given TextView, one number a second, playing the
 * animation on each number; after the last one the view is hidden and the listener is told.
 */
class CountDownAnimation(private val textView: TextView?, private val startCount: Int) {

    private var currentCount: Int = 0
    private var countDownListener: CountDownListener? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * A fade-out by default. An animation without a duration gets one second, so it lasts as long
     * as each number is shown.
     */
    var animation: Animation = AlphaAnimation(1.0f, 0.0f).apply { duration = 1000 }
        set(value) {
            field = value
            if (field.duration == 0L) {
                field.duration = 1000
            }
        }

    private val countDown = Runnable {
        // The count goes down after a number is shown, so the step after the one showing 1 finds 0
        // and ends the countdown.
        if (currentCount > 0) {
            textView?.text = currentCount.toString()
            textView?.startAnimation(animation)
            currentCount--
        } else {
            textView?.visibility = View.GONE
            countDownListener?.onCountDownEnd(this)
        }
    }

    /**
     * The first number shows at once and each later step runs a second after the previous one, so
     * the listener is called startCount seconds after this call.
     */
    fun start() {
        // Drops every pending step of an earlier start, so calling start again does not run two
        // countdowns over each other.
        handler.removeCallbacks(countDown)
        textView?.text = startCount.toString()
        textView?.visibility = View.VISIBLE
        currentCount = startCount
        handler.post(countDown)
        // For startCount 3: "3" at 0 s, "2" at 1 s, "1" at 2 s, then the view is hidden and the
        // listener called at 3 s.
        for (i in 1..startCount) {
            handler.postDelayed(countDown, i * 1000L)
        }
    }

    fun setCountDownListener(countDownListener: CountDownListener) {
        this.countDownListener = countDownListener
    }

    interface CountDownListener {
        fun onCountDownEnd(animation: CountDownAnimation)
    }
}
