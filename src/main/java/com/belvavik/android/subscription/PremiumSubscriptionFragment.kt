/*
 * Shows the user's current premium subscription, its plan name and expiry date, read from a
 * Parcelable SubscriptionResponse in the fragment arguments. onAttach takes three subjects from
 * the host when it implements PaymentPubSubProvider, and onViewCreated wires the back, upgrade and
 * curriculum buttons to emit Unit on them. onActivityCreated then fills the text views, so the
 * model must already be set from the arguments by then.
 */
package com.belvavik.android.subscription

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.belvavik.android.R
import com.belvavik.android.common.SubscriptionResponse

import io.reactivex.subjects.PublishSubject

import java.text.SimpleDateFormat
import java.util.Date

class PremiumSubscriptionFragment : Fragment() {

    /**
     * Holds its own subject until onAttach swaps in the host's; with a host that is not a
     * provider, back taps reach no subscriber.
     */
    private var navPubSub: PublishSubject<Unit>? = PublishSubject.create()
    private var upgradeNowPubSub: PublishSubject<Unit>? = null
    private var learningCurriculumSub: PublishSubject<Unit>? = null
    private lateinit var paymentModel: SubscriptionResponse

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            // paymentModel must be set here, because onActivityCreated reads it unconditionally
            // and an unset lateinit throws.
            paymentModel = getParcelable("com.belvavik.android_subscription_model")
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Only a provider host supplies the subjects; otherwise upgradeNowPubSub and
        // learningCurriculumSub stay null and the safe calls drop those taps.
        if (context is PaymentPubSubProvider) {
            context.backButtonPubSub.apply {
                navPubSub = this
            }

            context.navigationLearningCurriculumScreen.apply {
                learningCurriculumSub = this
            }

            context.upgradeNowPubSub.apply {
                upgradeNowPubSub = this
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_premium_account, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view?.apply {
            findViewById<ImageView>(R.id.backButton)?.setOnClickListener {
                navPubSub?.onNext(Unit)
            }
        }
        view?.findViewById<Button>(R.id.upgrade_now)?.setOnClickListener {
            upgradeNowPubSub?.onNext(Unit)
        }

        view?.findViewById<Button>(R.id.learning_curriculum)?.setOnClickListener {
            learningCurriculumSub?.onNext(Unit)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.apply {
            findViewById<TextView>(R.id.valid_up_to_date)?.apply {
                // validUpto is taken as seconds; for example 86400 becomes 02/01/1970 when the
                // default time zone is UTC.
                val date = getDateTime(paymentModel.data.validUpto.toLong())
                this.text = String.format(getString(R.string.valid_upto_date_label), date)
            }
            findViewById<TextView>(R.id.subscription_plan)?.apply {

                this.text = String.format(
                    getString(R.string.subscription_plan_label),
                    paymentModel.data.subscriptionPackage
                )
            }
        }
    }

    // ts is in seconds
    private fun getDateTime(ts: Long): String {
        return try {
            val sdf = SimpleDateFormat("dd/MM/yyyy")
            // Multiplying by 1000 turns seconds into the milliseconds Date expects; formatting
            // uses the default time zone and locale.
            sdf.format(Date(ts * 1000))
        } catch (e: Exception) {
            // On failure the exception text itself is shown where the date would be.
            e.toString()
        }
    }


}
