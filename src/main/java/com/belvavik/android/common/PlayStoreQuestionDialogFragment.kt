/*
 * Shows a yes/no question dialog that reports the answer to its host instead of navigating itself.
 * onAttach takes the rating and feedback subjects from a host that implements
 * PlayStoreReviewProvider. onActivityCreated then binds the buttons: Yes emits on
 * navigateRatingSection, No on navigateFeedbackSection, and both dismiss. onStart styles the
 * window once the dialog exists.
 */
package com.belvavik.android.common

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.belvavik.android.R
import io.reactivex.subjects.PublishSubject
import kotterknife.bindView

class PlayStoreQuestionDialogFragment :  DialogFragment() {
    private val yesButton by bindView<TextView>(R.id.Yes)
    private val noButton  by bindView<TextView>(R.id.No)
    /**
     * These stay null unless the host implements PlayStoreReviewProvider, and the click handlers
     * dereference them with !!, so the host must provide them.
     */
    private var navToFeedbackPublishSubject: PublishSubject<Unit>? = null
    private var navToRatingPublishSubject: PublishSubject<Unit>? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PlayStoreReviewProvider){
            navToFeedbackPublishSubject = context.navigateFeedbackSection
            navToRatingPublishSubject = context.navigateRatingSection
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_play_store_question_dialog, container, false)
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Back presses and outside taps cannot close the dialog, so each close goes through a
        // button and emits exactly one event.
        isCancelable = false
        yesButton.setOnClickListener {
            navToRatingPublishSubject!!.onNext(Unit)
            dismiss()
        }
        noButton.setOnClickListener {
            navToFeedbackPublishSubject!!.onNext(Unit)
            dismiss()
        }
    }
    override fun onStart() {
        super.onStart()
        dialog!!.apply {
            window!!.let {
                it.setGravity(Gravity.CENTER)
                // With CENTER gravity, x and y shift the window 10 pixels from the centre.
                // dimAmount 0.2 dims the screen behind it only lightly.
                val wlp = it.attributes.apply {
                    x = 10
                    y = 10
                    dimAmount = 0.2f
                }
                // The edited attributes are assigned back so the window applies them.
                it.attributes = wlp
                it.setBackgroundDrawableResource(android.R.color.transparent)
            }
        }
    }
}
