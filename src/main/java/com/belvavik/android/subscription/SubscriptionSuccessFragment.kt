/*
 * Shows the payment-success screen with the paid amount, today's date and the plan's expiry date,
 * then moves on by itself. onAttach replaces the default subjects with the host's shared ones.
 * onViewCreated reads the plan details from the arguments, fills in the text and wires the
 * buttons. It also starts a three-second timer that emits on the subscription-navigation subject
 * unless onDestroyView disposes of it first.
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

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class SubscriptionSuccessFragment: Fragment(){

    /**
     * Each subject starts as a fresh local instance. If the host is not a PaymentPubSubProvider,
     * emitting still works, but nobody receives the events.
     */
    private var navigationPubSub: PublishSubject<String> = PublishSubject.create()
    private var navigateToSubscription: PublishSubject<Unit> = PublishSubject.create()
    private var navigateToHome: PublishSubject<Unit> = PublishSubject.create();
    private var planAmount: String = ""
    private var planName: String=""
    private var validUpto: Long=0;
    private var timerDisposable: Disposable? = null
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if(context is PaymentPubSubProvider){
            navigationPubSub = context.navigationPubSub
            navigateToSubscription = context.navigationSubscription
            navigateToHome = context.navigationHomeScreen
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.subscription_payment_success,container,false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments the defaults stay in place: an empty amount and plan name, and a
        // validity of 0 ms.
        if(arguments != null){
            planAmount = arguments.getString("com.belvavik.android_subscription_amount")
            validUpto = arguments.getLong("com.belvavik.android_valid_upto")
            planName = arguments.getString("com.belvavik.android_subscription_plan")
        }
        // One day/month/year pattern in the device time zone formats both dates. For example, with
        // a UTC zone, a validUpto of 86400000 prints as 02/01/1970.
        var subscriptionDateFormat = SimpleDateFormat("dd/MM/yyyy")

        view?.findViewById<TextView>(R.id.payment_status)?.text = String.format(getString(R.string.payment_success_string), planAmount,subscriptionDateFormat.format(Date()))

        view?.findViewById<TextView>(R.id.validUpto)?.text = String.format(getString(R.string.payment_validity_string), planName, subscriptionDateFormat.format(Date(validUpto)))

        view?.findViewById<View>(R.id.backButton)?.setOnClickListener {
            if(navigationPubSub != null)
                navigationPubSub.onNext("com.belvavik.android_payment_Home")
        }

        view?.findViewById<View>(R.id.continueLearning)?.setOnClickListener {
            if(navigateToHome != null)
                navigateToHome.onNext(Unit)
        }

        // Move on to the subscription screen after three seconds
        timerDisposable = Observable.timer(3000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // This fires once, 3000 ms after the view is created, and runs on the main
                    // thread because of observeOn.
                    if(navigateToSubscription != null)
                        navigateToSubscription.onNext(Unit)
                }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // If the view is destroyed within the three seconds, disposing here cancels the pending
        // automatic navigation.
        timerDisposable?.dispose()
    }
}
