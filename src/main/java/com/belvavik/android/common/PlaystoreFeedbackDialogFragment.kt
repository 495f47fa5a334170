/*
 * Shows a non-cancelable dialog that offers to continue the review conversation in a WhatsApp
 * chat. onAttach picks up the host's navigateToWhatsappChat subject and, separately, an optional
 * EventLogProvider. Yes logs "App_Review_Feedback_Whatsapp", emits on the subject and dismisses.
 * No only dismisses, so it sends nothing to the host and logs nothing. onStart centres the window,
 * dims the screen lightly and clears the window background.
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

class PlaystoreFeedbackDialogFragment : DialogFragment() {
    private val yesButton by bindView<TextView>(R.id.Yes)
    private val noButton  by bindView<TextView>(R.id.No)
    private var navToWhatsappPublishSubject: PublishSubject<Unit>? = null
    /**
     * Optional: if the host is not an EventLogProvider, this stays null and the safe call in the
     * Yes handler skips logging.
     */
    private var eventLogger : EventLogProvider? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PlayStoreReviewProvider){
            navToWhatsappPublishSubject = context.navigateToWhatsappChat
        }
        if (context is EventLogProvider){
            eventLogger = context
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_playstore_feedback_dialog, container, false)
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        isCancelable = false
        yesButton.setOnClickListener {
            eventLogger?.logEvent("App_Review_Feedback_Whatsapp")
            // Unlike the logger, this subject is required, because it is dereferenced with !!.
            navToWhatsappPublishSubject!!.onNext(Unit)
            dismiss()
        }
        noButton.setOnClickListener {
            dismiss()
        }
    }
    override fun onStart() {
        super.onStart()
        dialog!!.apply {
            // The window exists only after the dialog is created, which is why styling happens in
            // onStart rather than earlier.
            window!!.let {
                it.setGravity(Gravity.CENTER)
                val wlp = it.attributes.apply {
                    x = 10
                    y = 10
                    dimAmount = 0.2f
                }
                it.attributes = wlp
                // The transparent window background lets the layout's own shape and corners show.
                it.setBackgroundDrawableResource(android.R.color.transparent)
            }
        }
    }
}
