/*
 * Asks whether the user will rate the app on the Play Store. The layout depends on the host:
 * SubscriptionActivity gets the large variant. On Yes, the dialog logs "App_Review_Rating_5Star",
 * stores isReviewDone = true under the user's registered mobile number in App.playstoreReviewNode,
 * and emits on the host's navigateToPlaystore subject. No only dismisses, so nothing is recorded.
 * The subject and logger come from onAttach, which runs before onCreateView and onActivityCreated.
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
import com.belvavik.android.config.App
import com.belvavik.android.subscription.SubscriptionActivity
import io.reactivex.subjects.PublishSubject
import kotterknife.bindView

class PlaystoreRatingDialogFragment :  DialogFragment() {
    private val yesButton by bindView<TextView>(R.id.Yes)
    private val noButton  by bindView<TextView>(R.id.No)
    private var navToPlaystorePublishSubject: PublishSubject<Unit>? = null
    private var eventLogger: EventLogProvider? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The host activity is already attached here, so this check sees the real host.
        return if (activity is SubscriptionActivity) {
            inflater.inflate(R.layout.fragment_playstore_rating_dialog_large, container, false)
        } else {
            inflater.inflate(R.layout.fragment_playstore_rating_dialog, container, false)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PlayStoreReviewProvider){
            navToPlaystorePublishSubject = context.navigateToPlaystore
        }
        // If the host does not log events, eventLogger stays null and the Yes handler skips
        // logging without failing.
        if (context is EventLogProvider){
            eventLogger = context
        }
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        isCancelable = false
        yesButton.setOnClickListener {
            eventLogger?.logEvent("App_Review_Rating_5Star")
            // Remember that this user has completed the Play Store review
            App.playstoreReviewNode.child(App.lattuPreferenceManager.registeredMobileNumber.toString())
                    .child("isReviewDone").setValue(true)
            // This subject must have been set in onAttach, because it is dereferenced with !!.
            navToPlaystorePublishSubject!!.onNext(Unit)
            dismiss()
        }
        noButton.setOnClickListener {
            // Declining records nothing, so isReviewDone keeps whatever value it had before.
            dismiss()
        }
    }
    override fun onStart() {
        super.onStart()
        dialog!!.apply {
            window!!.let {
                it.setGravity(Gravity.CENTER)
                // Uses the same centred position, 10-pixel offsets and 0.2 dim as the other review
                // dialogs, so all three look alike.
                val wlp = it.attributes.apply {
                    x = 10
                    y = 10
                    dimAmount = 0.2f
                }
                it.attributes = wlp
                it.setBackgroundDrawableResource(android.R.color.transparent)
            }
        }
    }
}
