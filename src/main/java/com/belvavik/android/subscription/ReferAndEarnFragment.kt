/*
 * Shows the referral code, offer texts and an earnings table image, and turns taps into events on
 * the host activity's subjects. onAttach collects the two subjects and an event logger from the
 * host. onViewCreated binds views, logs the screen event and wires the earnings, offer-panel and
 * back taps. onActivityCreated runs after the view exists. It fills the code from the arguments
 * and wires copy and share. View fields stay null until onViewCreated, so anything reading them
 * must run after it.
 */
package com.belvavik.android.subscription

import android.app.Fragment
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.belvavik.android.R
import com.belvavik.android.common.EventLogProvider
import com.belvavik.android.config.App
import io.reactivex.subjects.PublishSubject

class ReferAndEarnFragment : Fragment() {

    var myReferralCode: TextView? = null
    var earningTable: ImageView? = null
    var shareWithOtherApp: Button? = null
    var myEarnings: Button? = null
    var backButton: ImageView? = null
    /**
     * Null unless the host implements ReferAndEarnProvider; the tap handlers assume it does.
     */
    var navToEarningFragment: PublishSubject<Unit>? = null
    var backButtonPublisher: PublishSubject<Unit>? = null
    var daysFreeText: TextView? = null
    var freeCashBackText: TextView? = null
    var seeOfferDetails: TextView? = null
    var offersLayout: ConstraintLayout? = null
    var arrowIcon: ImageView? = null
    /**
     * Set only if the host implements EventLogProvider, yet onViewCreated uses it unconditionally.
     */
    private var eventLogger: EventLogProvider? = null
    var navToMyEarning: ImageView? = null


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_refer_and_earn, container, false)

    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // These are the host's own subject instances, so onNext here reaches the activity's
        // subscriptions.
        if (context is ReferAndEarnProvider) {
            navToEarningFragment = context.navToEarningFragment()
            backButtonPublisher = context.backButtonPublisher()
        }
        if (context is EventLogProvider){
            eventLogger = context
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        eventLogger!!.logEvent("Refer_Win")
        myReferralCode = view!!.findViewById(R.id.myReferralCode)
        shareWithOtherApp = view.findViewById(R.id.shareWithOtherApp)
        earningTable = view.findViewById(R.id.tableLayout)
        daysFreeText = view.findViewById(R.id.subtitle1)
        freeCashBackText = view.findViewById(R.id.footer)
        myEarnings = view.findViewById(R.id.myEarnings)
        backButton = view.findViewById(R.id.backButton)
        navToMyEarning = view.findViewById(R.id.navToMyEarning)
        // "hi" selects the Hindi table drawable; every other language value gets the English one.
        if (App.lattuPreferenceManager.selectedLanguage.equals("hi")){
            earningTable!!.setImageDrawable(resources.getDrawable(R.drawable.ic_earning_table_hi))
        } else {
            earningTable!!.setImageDrawable(resources.getDrawable(R.drawable.ic_earning_table_en))
        }
        myEarnings!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                eventLogger!!.logEvent("Refer_My_Earnings")
                // The activity then fetches subscriptions and pushes EarningsFragment.
                navToEarningFragment!!.onNext(Unit)
            }
        })

        seeOfferDetails = view.findViewById(R.id.seeOfferDetails)
        offersLayout = view.findViewById(R.id.offersLayout)
        arrowIcon = view.findViewById(R.id.arrowIcon)
        seeOfferDetails!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                eventLogger!!.logEvent("Refer_Offer_Details")
                // The offers panel opens here and closes through arrowIcon; GONE there also frees
                // its layout space.
                offersLayout!!.visibility = View.VISIBLE
            }
        })

        arrowIcon!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                offersLayout!!.visibility = View.GONE
            }
        })

        backButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The activity's onBackPressed pops the earnings entry if one is stacked,
                // otherwise it leaves the screen.
                backButtonPublisher!!.onNext(Unit)
            }
        })


    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With no arguments the code stays blank, copy and share are never wired, and the offer
        // texts keep their layout values.
        if (arguments != null) {
            // A missing key yields an empty code rather than null.
            val referralCode = arguments.getString("referral_code", "")
            myReferralCode!!.text = referralCode

            myReferralCode!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // A late click can arrive after the activity is gone, and getSystemService
                    // needs a live activity.
                    if (activity == null || activity.isDestroyed) {
                        return
                    }

                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                    val clip = ClipData.newPlainText("referral_code", myReferralCode!!.text.toString())
                    myReferralCode!!.isSelected = true
                    clipboard!!.setPrimaryClip(clip)

                    Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_LONG).show()
                }
            })


            shareWithOtherApp!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    eventLogger!!.logEvent("Refer_Invite_Button")
                    shareWithOtherApps()
                }
            })

            // Returning here skips only the offer texts, since the listeners are already set.
            if (activity == null || activity.isDestroyed) {
                return
            }
            // Offer amounts come from remote config and are formatted into localized templates.
            daysFreeText!!.text = String.format(activity.getString(R.string.days_referred_with_every_download), App.remoteConfig!!.yourDaysFree)
            freeCashBackText!!.text = String.format(activity.getString(R.string.dscount_on_subscription_plans), App.remoteConfig!!.freeCashBack)
        }


    }

    /**
     * Must run while attached, since strings are read through activity. The template receives days
     * free, cashback and the code, in that order.
     */
    fun shareWithOtherApps() {

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        val shareTextString = activity.getString(R.string.share_text)
        val shareText = String.format(shareTextString, App.remoteConfig!!.yourDaysFree, App.remoteConfig!!.freeCashBack, myReferralCode!!.text.toString())
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        sendIntent.type = "text/plain"
        // A chooser with no title makes the user pick the target app on every share.
        startActivity(Intent.createChooser(sendIntent, null))

    }
}
