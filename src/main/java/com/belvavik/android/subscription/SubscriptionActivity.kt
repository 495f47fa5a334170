/*
 * Runs a payment as a chain of server calls, each one started from the previous reply. Choosing a
 * plan opens the user-info form, and the form's PaymentModelNew starts generateTransactionId. Its
 * reply feeds generateNewHash, whose hash data opens the PayU browser, and the browser's callback
 * ends in postPaymentStatus. paymentModel is the state the chain shares: it is set when the form
 * submits and read again by retry and by the status post, so it must be set before the browser
 * returns. Package and promo replies reach the plan list through the subscriptionFragment
 * reference, and voucher errors reach the voucher screen through cashVoucherFragment.
 */
package com.belvavik.android.subscription

import android.app.Fragment
import android.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.belvavik.android.R
import com.belvavik.android.common.ApplyPromoResponse
import com.belvavik.android.common.BaseActivity
import com.belvavik.android.common.CashVoucherInfo
import com.belvavik.android.common.HashData
import com.belvavik.android.common.HashInfo
import com.belvavik.android.common.HashNewResponse
import com.belvavik.android.common.PackageResponse
import com.belvavik.android.common.PayUResponse
import com.belvavik.android.common.PaymentStatusRequest
import com.belvavik.android.common.PaymentUpdateResponse
import com.belvavik.android.common.Result
import com.belvavik.android.common.SubscriptionResponse
import com.belvavik.android.common.TransactionIdResponse
import com.belvavik.android.common.TransactionInfo
import com.belvavik.android.common.TransationData
import com.belvavik.android.common.UpdateCashVoucherResponse
import com.belvavik.android.media.HomeNewActivity
import com.belvavik.android.media.ParentSectionActivity
import com.belvavik.android.network.HttpResponseHandler
import com.belvavik.android.utils.Constants
import com.belvavik.android.utils.applyLanguage
import com.belvavik.android.utils.dismissLoading
import com.payu.custombrowser.CustomBrowser
import com.payu.custombrowser.PayUCustomBrowserCallback
import com.payu.custombrowser.bean.CustomBrowserConfig

import io.reactivex.subjects.PublishSubject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.net.URLEncoder

/**
 * Hosts the subscription flow: the current plan or the plan list, promo codes, the user-info form,
 * the payment through the PayU SDK and its result, and cash vouchers. The fragments talk to it only
 * through the PaymentPubSubProvider subjects, which are subscribed once in initPublishers.
 */
class SubscriptionActivity : BaseActivity(), PaymentPubSubProvider {

    /**
     * Carries a screen key: PARENT_ZONE goes back, HOME leaves for the home screen, and
     * PAYMENT_RETRY resends the last form, which opens a new transaction.
     */
    override val navigationPubSub: PublishSubject<String> = PublishSubject.create()
    override val navigationLearningCurriculumScreen: PublishSubject<Unit> = PublishSubject.create()
    override val navigationHomeScreen: PublishSubject<Unit> = PublishSubject.create()
    override val backButtonPubSub: PublishSubject<Unit> = PublishSubject.create()
    override val navigationCashCodeVoucher: PublishSubject<Unit> = PublishSubject.create()
    override val navigationSubscription: PublishSubject<Unit> = PublishSubject.create()
    override val upgradeNowPubSub: PublishSubject<Unit> = PublishSubject.create()
    override val planPubSub: PublishSubject<PaymentPlan> = PublishSubject.create()
    override val promoPackgesPubSub: PublishSubject<String> = PublishSubject.create()
    override val paymentPubSub: PublishSubject<PaymentModelNew> = PublishSubject.create()
    override val paymentPayuPubSub: PublishSubject<HashInfo> = PublishSubject.create()
    override val paymentGooglePayPubSub: PublishSubject<HashInfo> = PublishSubject.create()
    /**
     * These three are private and exposed through the functions below; fetching packages and
     * verifying a voucher are subscribed in initPublishers.
     */
    private val fetchPackagesPubSub: PublishSubject<String> = PublishSubject.create()
    private val updateCashCodePubSub: PublishSubject<String> = PublishSubject.create()
    private val verifyCashCodePubSub: PublishSubject<String> = PublishSubject.create()

    override fun fetchPackages(): PublishSubject<String> {
        return fetchPackagesPubSub
    }

    override fun updateCashCode(): PublishSubject<String> {
        return updateCashCodePubSub
    }

    override fun verifyCashCode(): PublishSubject<String> {
        return verifyCashCodePubSub
    }

    // The payment in progress: the form's details, then the transaction the server opened for it.
    private var paymentModel: PaymentModelNew? = null
    private var transactionData: TransationData? = null

    /**
     * Kept so package and promo replies can update the list on screen; it is null whenever the
     * premium screen is showing.
     */
    private var subscriptionFragment: SubscriptionFragment? = null
    private var cashVoucherFragment: ApplyCashVoucherFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        // The language is applied before any fragment inflates, so every screen's strings come out
        // in the chosen language.
        applyLanguage(lattuPreferenceManager.selectedLanguage, this)
        // A PublishSubject drops events that arrive before it has a subscriber, so the subjects
        // are wired up before the first request can emit into one.
        initPublishers()
        getSubscription()
    }

    private fun initPublishers() {
        navigationPubSub.subscribe {
            when (it) {
                Constants.PARENT_ZONE -> onBackPressed()
                Constants.HOME -> navigateToHome()
                // Retry reuses the stored form details, so the user does not fill the form again.
                Constants.PAYMENT_RETRY -> paymentModel?.let { model -> paymentPubSub.onNext(model) }
            }
        }
        navigationLearningCurriculumScreen.subscribe {
            val intent = Intent(this, ParentSectionActivity::class.java)
            intent.putExtra(Constants.SIDE_FRAGMENT_TYPE, Constants.FRAGMENT_LEARNING_CURRICULUM)
            startActivity(intent)
        }
        navigationHomeScreen.subscribe { navigateToHome() }
        backButtonPubSub.subscribe { onBackPressed() }
        navigationCashCodeVoucher.subscribe {
            // A new voucher screen each time; it is held so a refused code can be shown on it.
            cashVoucherFragment = ApplyCashVoucherFragment()
            showFragment(cashVoucherFragment!!, true)
        }
        // After a payment the current plan is fetched again, so the screen shows the new validity.
        navigationSubscription.subscribe { getSubscription() }
        // Both upgrading and a missing or expired plan ask for packages with referralRewardApplied
        // set to "true".
        upgradeNowPubSub.subscribe { fetchPackagesPubSub.onNext("true") }
        fetchPackagesPubSub.subscribe { fetchPackages(it) }
        planPubSub.subscribe { showUserInfo(it) }
        promoPackgesPubSub.subscribe { fetchPromoPackages(it) }
        paymentPubSub.subscribe {
            // Stored before the request, so retry and postPaymentStatus can read it later.
            paymentModel = it
            generateTransactionId(it)
        }
        paymentPayuPubSub.subscribe { generateNewHash(it) }
        verifyCashCodePubSub.subscribe { updateCashVoucher(it) }
    }

    /**
     * A running plan (the reply is a success and has not expired) shows PremiumSubscriptionFragment;
     * an expired one (402) or any other reply shows the plan list.
     */
    private fun getSubscription() {
        progressBar.visibility = View.VISIBLE
        lattuApiRepository.getSubscription().enqueue(object : Callback<SubscriptionResponse> {
            override fun onFailure(call: Call<SubscriptionResponse>, t: Throwable) {
                dismissLoading(progressBar, this@SubscriptionActivity)
                HttpResponseHandler.handleClientNetworkException(t, this@SubscriptionActivity)
            }

            override fun onResponse(call: Call<SubscriptionResponse>, response: Response<SubscriptionResponse>) {
                progressBar.visibility = View.GONE
                val subscription = response.body()
                if (response.isSuccessful && subscription != null && !subscription.data.hasExpired) {
                    val bundle = Bundle()
                    bundle.putParcelable(Constants.SUBSCRIPTION_MODEL, subscription)
                    val premiumFragment = PremiumSubscriptionFragment()
                    premiumFragment.arguments = bundle
                    // Cleared so that later package or promo replies do not go to a list that is
                    // no longer on screen.
                    subscriptionFragment = null
                    // The premium screen is the root, so Back from it leaves the activity.
                    showFragment(premiumFragment, false)
                } else {
                    fetchPackagesPubSub.onNext("true")
                }
            }
        })
    }

    /**
     * The reply is stored with setPackageResponse before SubscriptionFragment is created, because
     * the fragment reads the stored list when it starts; a list already on screen is updated in
     * place.
     */
    private fun fetchPackages(referralRewardApplied: String) {
        progressBar.visibility = View.VISIBLE
        lattuApiRepository.fetchPackages(referralRewardApplied).enqueue(object : Callback<PackageResponse> {
            override fun onFailure(call: Call<PackageResponse>, t: Throwable) {
                dismissLoading(progressBar, this@SubscriptionActivity)
                HttpResponseHandler.handleClientNetworkException(t, this@SubscriptionActivity)
            }

            override fun onResponse(call: Call<PackageResponse>, response: Response<PackageResponse>) {
                progressBar.visibility = View.GONE
                val packages = response.body()
                if (response.isSuccessful && packages != null) {
                    lattuPreferenceManager.setPackageResponse(Gson().toJson(packages))
                    val shown = subscriptionFragment
                    // The held list is reused only while it is attached and has a view; otherwise
                    // a new one is built from the stored reply.
                    if (shown != null && shown.isAdded && shown.view != null) {
                        shown.updatePackages(packages)
                    } else {
                        subscriptionFragment = SubscriptionFragment()
                        // The list goes onto the back stack only when something is already in the
                        // frame. For example, Upgrade from the premium screen lets Back return to
                        // the plan; on a first load, Back from the list leaves the activity.
                        showFragment(subscriptionFragment!!, fragmentManager.findFragmentById(R.id.frame) != null)
                    }
                } else {
                    HttpResponseHandler.handleHttpNetworkResponse(response, true, this@SubscriptionActivity, null)
                }
            }
        })
    }

    private fun fetchPromoPackages(promoCode: String) {
        progressBar.visibility = View.VISIBLE
        lattuApiRepository.fetchPromoPackages(promoCode).enqueue(object : Callback<ApplyPromoResponse> {
            override fun onFailure(call: Call<ApplyPromoResponse>, t: Throwable) {
                dismissLoading(progressBar, this@SubscriptionActivity)
                // The list is told about the failure, so it can clear its promo state.
                subscriptionFragment?.promoFailed(getString(R.string.something_went_wrong_msg))
                HttpResponseHandler.handleClientNetworkException(t, this@SubscriptionActivity)
            }

            override fun onResponse(call: Call<ApplyPromoResponse>, response: Response<ApplyPromoResponse>) {
                progressBar.visibility = View.GONE
                val promo = response.body()
                val promoData = promo?.data
                if (response.isSuccessful && promoData != null) {
                    subscriptionFragment?.applyPromoOnPackges(promo.message, promoData.subscriptionPackages, promoData.couponCode)
                } else {
                    // A successful reply without data uses the server's message, an HTTP error
                    // uses the message the handler returns, and an empty result falls back to the
                    // invalid-code text.
                    val message = if (response.isSuccessful) promo?.message else
                        HttpResponseHandler.handleHttpNetworkResponse(response, false, this@SubscriptionActivity, null)
                    subscriptionFragment?.promoFailed(if (message.isNullOrEmpty()) getString(R.string.invalid_code) else message)
                }
            }
        })
    }

    private fun showUserInfo(plan: PaymentPlan) {
        val bundle = Bundle()
        bundle.putString(Constants.MOBILE_NUMBER, lattuPreferenceManager.registeredMobileNumber.toString())
        bundle.putString(Constants.SUBSCRIBE_AMOUNT, plan.planAmount)
        bundle.putString(Constants.PLAN_NAME, plan.planName)
        // A missing discount or percent-off is sent to the form as 0.
        bundle.putInt(Constants.DISCOUNT, plan.discount ?: 0)
        bundle.putInt(Constants.PERCENT_OFF, plan.percentOff ?: 0)
        bundle.putString(Constants.COUPON_CODE, plan.couponCode)
        bundle.putInt(Constants.SUBSCRIPTION_PACKAGE_ID, plan.subscriptionPackageId)
        bundle.putBoolean(Constants.REFERRAL_APPLIED, plan.referralRewardApplied)
        val userInfoFragment = SubscriptionUserInfoFragment()
        userInfoFragment.arguments = bundle
        // Kept on the back stack, so Back from the form returns to the plan list.
        showFragment(userInfoFragment, true)
    }

    /**
     * Opens a transaction on the server; the amount it will charge (after discount and reward)
     * replaces the one on the form.
     */
    private fun generateTransactionId(model: PaymentModelNew) {
        // The form's mobile number must be all digits; toLong throws otherwise.
        val transactionInfo = TransactionInfo(model.userName, model.userEmail, model.mobileNumber.toLong(),
                model.couponCode, model.discount, model.subscriptionPackageId, model.referralRewardApplied)
        progressBar.visibility = View.VISIBLE
        lattuApiRepository.generateTransactionId(transactionInfo).enqueue(object : Callback<TransactionIdResponse> {
            override fun onFailure(call: Call<TransactionIdResponse>, t: Throwable) {
                dismissLoading(progressBar, this@SubscriptionActivity)
                HttpResponseHandler.handleClientNetworkException(t, this@SubscriptionActivity)
            }

            override fun onResponse(call: Call<TransactionIdResponse>, response: Response<TransactionIdResponse>) {
                progressBar.visibility = View.GONE
                val transaction = response.body()
                if (response.isSuccessful && transaction != null) {
                    transactionData = transaction.data
                    // The payable amount overwrites the form amount on the stored model, so the
                    // success and failure screens show what was actually charged.
                    model.amount = transaction.data.payableAmount.toString()
                    // The request for the payment hash carries the server's transaction and
                    // payment ids along with the form details.
                    paymentPayuPubSub.onNext(HashInfo(model.userName, model.userEmail, model.mobileNumber.toLong(),
                            model.couponCode, model.discount, model.subscriptionPackageId,
                            transaction.data.txnId, transaction.data.paymentId, model.referralRewardApplied))
                } else {
                    HttpResponseHandler.handleHttpNetworkResponse(response, true, this@SubscriptionActivity, transactionInfo)
                }
            }
        })
    }

    private fun generateNewHash(hashInfo: HashInfo) {
        progressBar.visibility = View.VISIBLE
        lattuApiRepository.generateNewHash(hashInfo).enqueue(object : Callback<HashNewResponse> {
            override fun onFailure(call: Call<HashNewResponse>, t: Throwable) {
                dismissLoading(progressBar, this@SubscriptionActivity)
                HttpResponseHandler.handleClientNetworkException(t, this@SubscriptionActivity)
            }

            override fun onResponse(call: Call<HashNewResponse>, response: Response<HashNewResponse>) {
                progressBar.visibility = View.GONE
                val hash = response.body()
                if (response.isSuccessful && hash != null) {
                    startPayment(hash.data, hashInfo)
                } else {
                    HttpResponseHandler.handleHttpNetworkResponse(response, true, this@SubscriptionActivity, hashInfo)
                }
            }
        })
    }

    /**
     * Hands the payment to the PayU SDK; whatever it answers is reported to the server, which alone
     * extends the subscription.
     */
    private fun startPayment(hashData: HashData, hashInfo: HashInfo) {
        // Form-encoded post data for the SDK: each value is URL-encoded as UTF-8 and the pairs are
        // joined with "&", so a first name of "A B" is sent as "firstname=A+B".
        val postData = listOf(
                "key" to getString(R.string.payu_merchant_key),
                "txnid" to hashData.txnId,
                "amount" to hashData.amount.toString(),
                "productinfo" to hashData.productName,
                "firstname" to hashInfo.firstName,
                "email" to hashInfo.email,
                "phone" to hashInfo.phone.toString(),
                "hash" to hashData.hash
        ).joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        val config = CustomBrowserConfig(getString(R.string.payu_merchant_key), hashData.txnId)
        config.payuPostData = postData
        CustomBrowser().addCustomBrowser(this, config, object : PayUCustomBrowserCallback() {
            override fun onPaymentSuccess(payuResponse: String?, merchantResponse: String?) {
                postPaymentStatus(hashData, toResult(payuResponse))
            }

            override fun onPaymentFailure(payuResponse: String?, merchantResponse: String?) {
                postPaymentStatus(hashData, toResult(payuResponse))
            }

            // The user closing the payment sends no result, which postPaymentStatus turns into the
            // failure screen.
            override fun onPaymentTerminate() {
                postPaymentStatus(hashData, null)
            }
        })
    }

    // The SDK answers with a PayUResponse as JSON text whose result is the transaction; an
    // unreadable answer counts as no result.
    private fun toResult(payuResponse: String?): Result? {
        return try {
            // Gson returns null for null input, so a missing answer also gives no result.
            Gson().fromJson(payuResponse, PayUResponse::class.java)?.result
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    /**
     * Only a result the gateway marks "success" that the server accepts leads to the success screen;
     * everything else ends on the failure screen with retry.
     */
    private fun postPaymentStatus(hashData: HashData, result: Result?) {
        // paymentModel is set by the paymentPubSub subscriber; if this is reached without it, the
        // call throws.
        val model = paymentModel!!
        val request = PaymentStatusRequest(hashData.txnId, hashData.paymentId, result, model.referralRewardApplied)
        progressBar.visibility = View.VISIBLE
        lattuApiRepository.postPaymentStatus(request).enqueue(object : Callback<PaymentUpdateResponse> {
            override fun onFailure(call: Call<PaymentUpdateResponse>, t: Throwable) {
                dismissLoading(progressBar, this@SubscriptionActivity)
                showPaymentFailed(model)
                HttpResponseHandler.handleClientNetworkException(t, this@SubscriptionActivity)
            }

            override fun onResponse(call: Call<PaymentUpdateResponse>, response: Response<PaymentUpdateResponse>) {
                progressBar.visibility = View.GONE
                val update = response.body()
                // The status check ignores case and treats null as not matching: "SUCCESS" passes,
                // while "failure" or a missing result goes to the failure screen.
                if (response.isSuccessful && update != null && result?.status.equals("success", true)) {
                    val bundle = Bundle()
                    bundle.putString(Constants.SUBSCRIBE_AMOUNT, model.amount)
                    // validUpto comes in seconds; the success screen reads milliseconds.
                    bundle.putLong(Constants.VALID_UPTO, update.data.validUpto * 1000)
                    bundle.putString(Constants.PLAN_NAME, update.data.subscriptionPackage)
                    val successFragment = SubscriptionSuccessFragment()
                    successFragment.arguments = bundle
                    // Popped before the result screen is shown, so the result becomes the only
                    // entry.
                    clearBackStack()
                    showFragment(successFragment, false)
                } else {
                    // An HTTP error goes through the shared handler; a successful reply whose
                    // gateway status is not success goes straight to the failure screen.
                    if (!response.isSuccessful) {
                        HttpResponseHandler.handleHttpNetworkResponse(response, false, this@SubscriptionActivity, request)
                    }
                    showPaymentFailed(model)
                }
            }
        })
    }

    private fun showPaymentFailed(model: PaymentModelNew) {
        val bundle = Bundle()
        // The failure screen shows the payable amount; its retry goes back through PAYMENT_RETRY
        // with the same stored model.
        bundle.putString(Constants.SUBSCRIBE_AMOUNT, model.amount)
        val failedFragment = SubscriptionFailedFragment()
        failedFragment.arguments = bundle
        clearBackStack()
        showFragment(failedFragment, false)
    }

    // A payment result replaces the plan and form screens, so Back does not lead into the form again.
    private fun clearBackStack() {
        try {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (e: RuntimeException) {

        }
    }

    /**
     * A voucher the server accepts opens the congratulation dialog; a refused one shows the
     * server's message on the voucher screen.
     */
    private fun updateCashVoucher(cashCode: String) {
        progressBar.visibility = View.VISIBLE
        lattuApiRepository.updateCashVoucher(CashVoucherInfo(cashCode)).enqueue(object : Callback<UpdateCashVoucherResponse> {
            override fun onFailure(call: Call<UpdateCashVoucherResponse>, t: Throwable) {
                dismissLoading(progressBar, this@SubscriptionActivity)
                HttpResponseHandler.handleClientNetworkException(t, this@SubscriptionActivity)
            }

            override fun onResponse(call: Call<UpdateCashVoucherResponse>, response: Response<UpdateCashVoucherResponse>) {
                progressBar.visibility = View.GONE
                val voucher = response.body()
                if (response.isSuccessful && voucher != null) {
                    val bundle = Bundle()
                    bundle.putString("message", voucher.message)
                    val dialog = ApplyCashVoucherCongratulationScreen()
                    dialog.arguments = bundle
                    // This dialog is shown through supportFragmentManager, while the screens in
                    // R.id.frame use the platform fragmentManager.
                    dialog.show(supportFragmentManager, "apply_cash_voucher_congratulation")
                } else {
                    val message = HttpResponseHandler.handleHttpNetworkResponse(response, false, this@SubscriptionActivity, null)
                    // A refused code shows the handler's message, or the invalid-code text when
                    // that message is empty.
                    cashVoucherFragment?.applyFailed(if (message.isNullOrEmpty()) getString(R.string.invalid_code) else message)
                }
            }
        })
    }

    private fun navigateToHome() {
        val intent = Intent(this, HomeNewActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses an existing home screen and removes the activities
        // above it; this activity also finishes itself.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    /**
     * Platform fragments, as in ReferAndEarnActivity: addToBackStack makes Back return to the screen
     * underneath; without it the screen replaces the current one.
     */
    private fun showFragment(fragment: Fragment, addToBackStack: Boolean) {
        try {
            val fragmentTransaction = fragmentManager.beginTransaction()
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null)
            }
            // commitAllowingStateLoss lets a transaction that arrives from a network reply after
            // the state is saved still go through, at the risk of that change being lost if the
            // activity is recreated.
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
