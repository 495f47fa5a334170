/*
 * Collects a subscriber's name and email for a chosen plan and passes a payment request to the
 * hosting activity. Plan details arrive as fragment arguments in onCreate. onAttach takes the
 * host's two subjects and event logger when the host implements those interfaces. onViewCreated
 * fills the price and discount views, and onActivityCreated wires the pay and back buttons. A
 * valid pay press emits one PaymentModelNew on the payment subject, back emits a fixed string on
 * the navigation subject, and onDestroyView logs whatever name, email and mobile number are held
 * at that moment.
 */
package com.belvavik.android.subscription

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.belvavik.android.R
import com.belvavik.android.common.EventLogProvider
import com.belvavik.android.utils.Constants

import io.reactivex.subjects.PublishSubject

class SubscriptionUserInfoFragment: Fragment() {
    /**
     * Both subjects are replaced in onAttach only when the host is a PaymentPubSubProvider;
     * otherwise emissions go to these private subjects, which nothing outside this fragment holds.
     */
    private var payPubSub: PublishSubject<PaymentModelNew> = PublishSubject.create()
    private var navBackSub: PublishSubject<String> = PublishSubject.create()
    private var mobileNumber: String = ""
    private var paymentPlan: String = ""
    private var paymentAmount: String = ""
    private var userNameEditText : EditText? = null
    private var userEmailEditText : EditText? = null
    private var subscriptionPackageId: Int = 0
    private var percentOff: Int = 0
    private var discount: Int = 0
    private var couponCode: String = ""
    private var referralApplied: Boolean = false

    private var eventLogger: EventLogProvider? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_subscription_user_info, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing keys fall back to an empty string, 0 or false.
        mobileNumber = arguments!!.getString(Constants.MOBILE_NUMBER, "")
        paymentAmount = arguments!!.getString(Constants.SUBSCRIBE_AMOUNT, "")
        paymentPlan = arguments!!.getString(Constants.PLAN_NAME, "")
        // The two numbers have separate roles: percentOff is only displayed, while discount is
        // only forwarded in the payment model.
        discount = arguments!!.getInt("com.belvavik.android_subscription_discount", 0)
        percentOff = arguments!!.getInt("com.belvavik.android_percent_off", 0)
        couponCode = arguments!!.getString(Constants.COUPON_CODE, "")
        subscriptionPackageId = arguments!!.getInt("com.belvavik.android_subscription_package_id", 0)
        referralApplied = arguments!!.getBoolean("com.belvavik.android_referral_applied", false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PaymentPubSubProvider) {
            payPubSub = context.paymentPubSub
            navBackSub = context.navigationPubSub
        }
        if (context is EventLogProvider) {
            eventLogger = context
        }

    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val packageDiscountLayout: ConstraintLayout = view!!.findViewById(R.id.packageDiscountLayout)
        packageDiscountLayout.visibility = View.VISIBLE
        // The layout is made visible above and then hidden unless the activity is alive and
        // percentOff is nonzero. For example, 20 is formatted into package_discount, while 0 hides
        // the row. INVISIBLE keeps the row's space in the layout.
        if(activity != null && !activity!!.isDestroyed) {
            if(percentOff != 0) {
                val packageDiscount: TextView = view.findViewById(R.id.package_discount)
                packageDiscount.text = String.format(activity!!.getString(R.string.package_discount), percentOff)
            } else {
                packageDiscountLayout.visibility = View.INVISIBLE
            }
        } else {
            packageDiscountLayout.visibility = View.INVISIBLE
        }
        val discountedPriceText: TextView = view.findViewById(R.id.discountedPrice)
        discountedPriceText.text = String.format(activity!!.getString(R.string.discounted_price), paymentAmount)
        val forPeriodText: TextView = view.findViewById(R.id.forPeriod)
        forPeriodText.text = paymentPlan
        // Both sides are upper-cased, so "yearly" or "Yearly" also shows the offer. Nothing here
        // hides it, so for other plans its visibility comes from the layout.
        if(paymentPlan.toUpperCase() == "YEARLY".toUpperCase()) {
            val offerLayout: ConstraintLayout = view.findViewById(R.id.offerLayout)
            offerLayout.visibility = View.VISIBLE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        eventLogger?.logEvent("Payment_Info_Screen")
        val userMobileTextView = view?.findViewById<TextView>(R.id.user_mobile)
        userMobileTextView?.text = mobileNumber

        val planNameTextView = view?.findViewById<TextView>(R.id.plan_name)
        planNameTextView?.let {
            it.text = String.format(getString(R.string.plan_name_label), paymentPlan, paymentAmount)
        }

        // Kept in fields so that the click handler and onDestroyView read the current text rather
        // than the text at setup time.
        userNameEditText = view?.findViewById(R.id.user_name)
        userEmailEditText = view?.findViewById(R.id.user_email)

        val payTextView = view ?.findViewById<Button>(R.id.pay)
        payTextView?.setOnClickListener {
                // Emptiness is checked before the email format. Each failing check shows its own
                // toast and emits nothing, so the host only receives requests with both fields
                // filled and an email matching Patterns.EMAIL_ADDRESS.
                if(userNameEditText?.text.toString().isNotEmpty() && userEmailEditText?.text.toString().isNotEmpty()) {
                if(Patterns.EMAIL_ADDRESS.matcher(userEmailEditText?.text.toString()).matches()){
                    eventLogger?.logEvent("Payment_Info_Screen_Next_Button")
                    // Argument order is mobile number, amount, plan, name, email, package id,
                    // discount, coupon code and referral flag; the host depends on this order.
                    payPubSub.onNext(PaymentModelNew(mobileNumber, paymentAmount, paymentPlan, userNameEditText?.text.toString(), userEmailEditText?.text.toString(), subscriptionPackageId, discount, couponCode, referralApplied))
                } else {
                    Toast.makeText(activity, getString(R.string.valid_email), Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(activity, getString(R.string.user_info_calidation_label), Toast.LENGTH_LONG).show()
            }
        }

        val backButton = view?.findViewById<ImageView>(R.id.backButton)
        backButton?.setOnClickListener {
            // Emits on every click; the host decides what to do with this value.
            navBackSub.onNext("com.belvavik.android_parent_zone")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on every view teardown, including when pay was never pressed, so the logged name
        // and email are whatever was last typed.
        val userNameEventLogger: HashMap<String, Any> = hashMapOf()
        userNameEventLogger["com.belvavik.android_name"] = userNameEditText?.text.toString()
        userNameEventLogger["com.belvavik.android_email"] = userEmailEditText?.text.toString()
        userNameEventLogger[Constants.MOBILE_NUMBER] = mobileNumber
        eventLogger?.logEvents("Payment_Info_Details", userNameEventLogger)
    }

}
