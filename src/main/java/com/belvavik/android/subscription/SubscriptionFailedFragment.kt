/*
 * Shows the failed-payment screen and turns its button taps into navigation events for the host
 * activity. onAttach takes shared subjects and an event logger from the host when it implements
 * the matching interfaces. onCreateView inflates the layout, and onActivityCreated fills in the
 * amount and wires the buttons to emit on those subjects. The fragment only emits; the host
 * subscribes and decides what each string or signal means.
 */
package com.belvavik.android.subscription

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.belvavik.android.R
import com.belvavik.android.common.EventLogProvider
import com.belvavik.android.common.PlayStoreReviewProvider

import io.reactivex.subjects.PublishSubject

class SubscriptionFailedFragment: Fragment(){

    private var eventLogger: EventLogProvider? = null
    private var navPubSub: PublishSubject<String>? = null
    private var navToWhatsapp: PublishSubject<Unit>? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if(context is PaymentPubSubProvider){
            navPubSub = (context).navigationPubSub
        }
        if(context is PlayStoreReviewProvider){
            navToWhatsapp = context.navigateToWhatsappChat
        }
        if(context is EventLogProvider){
            eventLogger = context
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.subscription_payment_failed,container,false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        eventLogger?.logEvent("Subscription_Fail_Screen")
        // The amount is read from the fragment arguments, with an empty string when the key is
        // absent. It is substituted into the localized failure message, so the arguments bundle
        // must be set before this runs.
        view?.findViewById<TextView>(R.id.transaction_status)?.text = String.format(getString(R.string.payment_failed_string), arguments.getString("com.belvavik.android_subscription_amount", ""))
        view?.findViewById<View>(R.id.backButton)?.setOnClickListener {
            // The host tells the home and retry actions apart only by this string, so it must
            // match what the host's subscriber checks for.
            navPubSub!!.onNext("com.belvavik.android_payment_Home")
        }
        view?.findViewById<View>(R.id.retry_button)?.setOnClickListener {
            navPubSub!!.onNext("com.belvavik.android_payment_retry")
        }
        view?.findViewById<View>(R.id.whatsapp_us)?.setOnClickListener {
            if(eventLogger!= null)
                eventLogger!!.logEvent("WhatsApp_paymentfail")
            // This subject is set only when the host implements PlayStoreReviewProvider.
            navToWhatsapp!!.onNext(Unit)
        }
    }
}
