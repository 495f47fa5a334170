/*
 * Hosts one fragment container and moves between a referral-code screen and an earnings screen. On
 * creation it subscribes to two subjects and then requests the user's referral code. If that
 * request succeeds, ReferAndEarnFragment is shown with the code. If it returns 404, an apply
 * request is posted instead, and its response supplies the code. Fragments reach the subjects
 * through ReferAndEarnProvider: a signal on one fetches subscriptions and pushes EarningsFragment,
 * and a signal on the other runs onBackPressed. Each request makes the progress bar visible before
 * it is enqueued.
 */
package com.belvavik.android.subscription

import android.app.Fragment
import android.os.Bundle
import android.view.View
import com.belvavik.android.R
import com.belvavik.android.common.ApplyReferalCode
import com.belvavik.android.common.ApplyReferalData
import com.belvavik.android.common.ApplyReferalResponse
import com.belvavik.android.common.BaseActivity
import com.belvavik.android.common.SubscriptionsListData
import com.belvavik.android.common.SubscriptionsListResponse
import com.belvavik.android.network.HttpResponseHandler
import com.belvavik.android.utils.applyLanguage
import com.belvavik.android.utils.dismissLoading
import io.reactivex.subjects.PublishSubject
import org.parceler.Parcels
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReferAndEarnActivity : BaseActivity(), ReferAndEarnProvider {

    /**
     * Fragments emit on this when the user asks for earnings, so they never need a reference to
     * the activity type itself.
     */
    val navToEarningsFragment: PublishSubject<Unit> = PublishSubject.create<Unit>()
    /**
     * Emitting here runs onBackPressed, so a fragment's own back arrow behaves like the system
     * back key.
     */
    val backButtonPublisher: PublishSubject<Unit> = PublishSubject.create<Unit>()

    override fun navToEarningFragment(): PublishSubject<Unit> {
        return navToEarningsFragment
    }

    override fun backButtonPublisher(): PublishSubject<Unit> {
        return backButtonPublisher
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        // Uses the stored language selection, so layout strings follow the user's choice rather
        // than the device locale.
        applyLanguage(lattuPreferenceManager.selectedLanguage, baseContext)
        initPublishers()
    }

    /**
     * PublishSubject does not replay, so both subscriptions must exist before fetchReferralCode
     * can put a fragment on screen that might emit.
     */
    fun initPublishers() {
        navToEarningsFragment.subscribe { it -> fetchSubscriptionsList() }
        backButtonPublisher.subscribe { it -> onBackPressed() }
        fetchReferralCode()
    }

    private fun fetchReferralCode() {
        // On Android, Retrofit delivers enqueue callbacks on the main thread, so the view changes
        // inside them are allowed.
        var call = lattuApiRepository.fetchReferralCode()
        progressBar.visibility = View.VISIBLE
        call.enqueue(object : Callback<ApplyReferalResponse> {
            override fun onFailure(call: Call<ApplyReferalResponse>?, t: Throwable) {
                progressBar.visibility = View.GONE
                HttpResponseHandler.handleClientNetworkException(t, this@ReferAndEarnActivity)
            }

            override fun onResponse(
                call: Call<ApplyReferalResponse>?,
                response: Response<ApplyReferalResponse>
            ) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    val referralResponse = response.body()
                    var bundle = Bundle()
                    // The code sits under the body's data field and is passed under
                    // "referral_code", the key ReferAndEarnFragment reads in onActivityCreated.
                    bundle.putString("referral_code", referralResponse!!.data.code)
                    var referAndEarnFragment = ReferAndEarnFragment()
                    referAndEarnFragment.arguments = bundle
                    // Type 0 replaces the container without a back stack entry, so this screen is
                    // the container's root.
                    showFragment(referAndEarnFragment, 0)
                } else {
                    if (response.code() == 404) {
                        // Not found: apply an empty code for the current child
                        var applyReferralCodePayload = ApplyReferalCode("", lattuPreferenceManager.currentChildId)
                        // In this path the code shown comes from the apply response, not from the
                        // fetch.
                        applyReferralCode(applyReferralCodePayload)
                    } else {
                        // Other error statuses go to the shared handler and no fragment is shown.
                        HttpResponseHandler.handleHttpNetworkResponse(response, false, this@ReferAndEarnActivity, null)
                    }
                }
            }
        })
    }

    private fun applyReferralCode(applyReferralCodePayload: ApplyReferalCode) {
        var call = lattuApiRepository.applyReferralCode(applyReferralCodePayload)
        progressBar!!.visibility = View.VISIBLE
        call.enqueue(object : Callback<ApplyReferalData> {
            override fun onFailure(call: Call<ApplyReferalData>, t: Throwable) {
                dismissLoading(progressBar, this@ReferAndEarnActivity)
                HttpResponseHandler.handleClientNetworkException(t, this@ReferAndEarnActivity)
            }

            override fun onResponse(
                call: Call<ApplyReferalData>,
                response: Response<ApplyReferalData>
            ) {
                // INVISIBLE keeps the bar's layout space, unlike the GONE used by the other
                // requests.
                progressBar!!.visibility = View.INVISIBLE
                if (response.isSuccessful) {
                    val data = response.body()
                    var bundle = Bundle()
                    // Unlike the fetch response, this body carries the code directly, with no data
                    // wrapper.
                    bundle.putString("referral_code", data!!.code)
                    var referAndEarnFragment = ReferAndEarnFragment()
                    referAndEarnFragment.arguments = bundle
                    showFragment(referAndEarnFragment, 0)
                } else {
                    HttpResponseHandler.handleHttpNetworkResponse(response, false, this@ReferAndEarnActivity, null)
                }
            }
        })
    }

    /**
     * Runs only when a fragment emits on navToEarningsFragment.
     */
    private fun fetchSubscriptionsList() {
        var call = lattuApiRepository.fetchUserSubscriptions()
        progressBar.visibility = View.VISIBLE
        call.enqueue(object : Callback<SubscriptionsListResponse> {
            override fun onFailure(call: Call<SubscriptionsListResponse>?, t: Throwable) {
                progressBar.visibility = View.GONE
                HttpResponseHandler.handleClientNetworkException(t, this@ReferAndEarnActivity)
            }

            override fun onResponse(
                call: Call<SubscriptionsListResponse>?,
                response: Response<SubscriptionsListResponse>
            ) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    val subscriptionsList = response.body()
                    var bundle = Bundle()
                    // Parceler wraps the list data so the plain class can travel as a Parcelable
                    // in the Bundle.
                    bundle.putParcelable(
                        "com.belvavik.android_subscriptions_list",
                        Parcels.wrap<SubscriptionsListData>(subscriptionsList!!.data!!)
                    )
                    var earningsFragment = EarningsFragment()
                    earningsFragment.arguments = bundle
                    // Type 1 adds a back stack entry, so onBackPressed from the earnings screen
                    // pops back to the referral screen instead of leaving.
                    showFragment(earningsFragment, 1)
                } else {
                    HttpResponseHandler.handleHttpNetworkResponse(response, false, this@ReferAndEarnActivity, null)
                }
            }
        })
    }

    /**
     * Only type 1 pushes onto the back stack; any other value just replaces. The same fade
     * animators serve enter, exit, pop-enter and pop-exit. commitAllowingStateLoss lets a network
     * callback commit after onSaveInstanceState, at the cost of the change possibly not surviving
     * state restore. A RuntimeException from the transaction is caught and ignored, leaving the
     * current fragment in place.
     */
    private fun showFragment(fragment: Fragment, type: Int) {
        try {
            val fragmentTransaction = fragmentManager.beginTransaction()
            if (type == 1) {
                fragmentTransaction.addToBackStack(null)
            }
            fragmentTransaction.setCustomAnimations(
                    R.animator.fade_in_custom,
                    R.animator.fade_out_custom,
                    R.animator.fade_in_custom, R.animator.fade_out_custom
            ).replace(R.id.frame, fragment)
                    .commitAllowingStateLoss()
        } catch (e: RuntimeException) {

        }
    }
}
