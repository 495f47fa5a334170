/*
 * Shows a form for entering a cash voucher code. Tapping apply with an empty field shows an error
 * at once, and otherwise sends the code to the host's verify subject. The host reports a rejected
 * code by calling applyFailed, which shows the reason in red. The back button emits on the host's
 * navigation subject, and a voucher-redeem event is logged once the activity is created.
 */
package com.belvavik.android.subscription

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belvavik.android.R
import com.belvavik.android.common.EventLogProvider
import io.reactivex.subjects.PublishSubject

class ApplyCashVoucherFragment : Fragment() {
    private var promoCodeTextView: TextView? = null
    private var errorMessageTextView: TextView? = null
    private var applyPromoCodeButton: TextView? = null
    /**
     * This holds the code from the latest apply tap and is cleared by applyFailed.
     */
    private var couponCode = ""
    /**
     * These defaults are fresh subjects with no subscribers, so onAttach replaces them with the
     * host's subjects for emissions to reach it.
     */
    private var verifyCashCodePubSub: PublishSubject<String> = PublishSubject.create()
    private var updateCashCodePubSub: PublishSubject<String> = PublishSubject.create()
    private var navPubSub: PublishSubject<Unit> = PublishSubject.create()
    private var eventLogger: EventLogProvider? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PaymentPubSubProvider) {
            verifyCashCodePubSub = context.verifyCashCode()
            updateCashCodePubSub = context.updateCashCode()
            navPubSub = context.backButtonPubSub
        }

        if(context is EventLogProvider) {
            eventLogger = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_apply_cash_voucher, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        promoCodeTextView = view.findViewById(R.id.promoCodeText)
        errorMessageTextView = view.findViewById(R.id.messageTextView)

        applyPromoCodeButton = view.findViewById(R.id.promoCodeButton)
        applyPromoCodeButton!!.setOnClickListener {
            couponCode = promoCodeTextView!!.text.toString()
            // Only a completely empty field is caught here; input such as " " still goes on to
            // verification.
            if(couponCode == ""){
                //let the user know that the coupon code is empty
                val errorMessage = resources.getString(R.string.enter_cash_voucher_code)
                applyFailed(errorMessage)
            }
            else {
                //invoke the pubsub
                verifyCashCodePubSub.onNext(couponCode)
            }
        }

        val backButton = view.findViewById<ImageView>(R.id.backButton)
        // The ?. skips the listener if the layout has no view with this id.
        backButton?.setOnClickListener {
            navPubSub.onNext(Unit)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The logger used here is the host set in onAttach.
        eventLogger!!.logEvent("Reedeem_Voucher")
    }


    /**
     * If the activity is null or destroyed, this returns without touching views or resources.
     * Otherwise it clears couponCode and shows the message. For example, tapping apply on an empty
     * field passes the enter_cash_voucher_code string here.
     */
    fun applyFailed(message: String) {
        if (activity == null || activity!!.isDestroyed)
            return

        couponCode = ""
        errorMessageTextView!!.visibility = View.VISIBLE
        errorMessageTextView!!.text = message
        errorMessageTextView!!.setTextColor(resources.getColor(R.color.red))
    }
}
