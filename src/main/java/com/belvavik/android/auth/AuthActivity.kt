/*
 * Runs the sign-in flow. onCreate picks the first screen: it opens child-profile creation when a
 * token is stored but no child profiles are, and otherwise adds the request-OTP fragment.
 * Fragments report user actions by pushing values into the PublishSubjects that this activity
 * exposes through NavigationProvider, and navigationSubscriber routes each subject to a handler.
 * Requesting an OTP swaps in the verify screen, resending shows an alert, verified or skip-OTP
 * sign-in calls the sign-in API, and referral codes are validated against the server. Each API
 * call is an asynchronous Retrofit enqueue that shows the progress bar before it starts. A
 * successful sign-in stores the token and child profiles in preferences, then finishes the
 * activity into either the home screen or child-profile creation.
 */
package com.belvavik.android.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.belvavik.android.R
import com.belvavik.android.appevent.EventsLoggerFactory
import com.belvavik.android.common.ApplyReferalCode
import com.belvavik.android.common.AuthErrorResponse
import com.belvavik.android.common.AuthResponse
import com.belvavik.android.common.BaseActivity
import com.belvavik.android.common.MobileRegistrationModel
import com.belvavik.android.common.SignInModel
import com.belvavik.android.common.ValidateReferalResponse
import com.belvavik.android.common.VerifyMobileResponse
import com.belvavik.android.config.App
import com.belvavik.android.media.HomeNewActivity
import com.belvavik.android.network.HttpResponseHandler
import com.belvavik.android.user.ChildModel
import com.belvavik.android.user.CreateChildProfileActivity
import com.belvavik.android.utils.applyLanguage
import com.belvavik.android.utils.dismissLoading
import com.belvavik.android.utils.showAlertDialog
import com.belvavik.android.utils.showLoading
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import org.parceler.Parcels
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the NavigationProvider for its fragments. Every getter returns the same subject instance
 * for the activity's lifetime, so values a fragment emits reach the subscriptions made in
 * navigationSubscriber.
 */
class AuthActivity : BaseActivity(), NavigationProvider, LoginVoiceOverProvider {

    /**
     * Written with the model of the most recent OTP request; nothing in this class reads it
     * afterwards.
     */
    private var registrationModel: MobileRegistrationModel? = null

    /**
     * PublishSubjects do not replay, so any value pushed before navigationSubscriber subscribes is
     * lost; onCreate subscribes right after choosing the first screen.
     */
    private val navigateToOtpVerifyFragmentPublishSubject = PublishSubject.create<MobileRegistrationModel>()
    private val navigateToLastFragmentPublishSubject = PublishSubject.create<Unit>()
    private val loginWithoutOtpPublishSubject = PublishSubject.create<Unit>()
    private val signToHomeActivityAfterOtpVerifySubject = PublishSubject.create<SignInModel>()
    private var resendOtpPublishSubject = PublishSubject.create<MobileRegistrationModel>()
    private val validateReferralCodePubSub = PublishSubject.create<String>()
    private var applyReferralCodePubSub = PublishSubject.create<ApplyReferalCode>()

    /**
     * Kept so that referral validation results can be sent back to the request fragment. It stays
     * null when onCreate forwards straight to child-profile creation, and then those results are
     * dropped.
     */
    private var requestOtpFragment: RequestOtpFragment? = null
    /**
     * Collects the subscriptions that onDestroy disposes.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Returns the field itself, so this fragment-facing getter and the activity's own subscription
     * share one stream.
     */
    override fun navigateToOtpVerifyFragmentPublishSubject(): PublishSubject<MobileRegistrationModel> {
        return navigateToOtpVerifyFragmentPublishSubject
    }

    override fun resendOtpPublishSubject(): PublishSubject<MobileRegistrationModel> {
        return resendOtpPublishSubject
    }

    override fun navigateToLastFragmentViewPublishSubject(): PublishSubject<Unit> {
        return navigateToLastFragmentPublishSubject
    }

    override fun navigateToHomeActivityAfterOtpVerify(): PublishSubject<SignInModel> {
        return signToHomeActivityAfterOtpVerifySubject
    }

    override fun loginWithoutOtpPublishSubject(): PublishSubject<Unit> {
        return loginWithoutOtpPublishSubject
    }

    override fun validateReferralCode(): PublishSubject<String> {
        return validateReferralCodePubSub
    }

    override fun applyReferralCode(): PublishSubject<ApplyReferalCode> {
        return applyReferralCodePubSub
    }

    /**
     * Language is applied from the saved preference before any fragment is added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        applyLanguage(lattuPreferenceManager.selectedLanguage, baseContext)
        val childProfileJson = lattuPreferenceManager.childProfiles
        // Both preference values are force-unwrapped, so the preference manager must return
        // non-null strings here.
        if (childProfileJson!!.isEmpty()) {
            val authToken = lattuPreferenceManager.authToken
            // A stored token with no child profiles means the user already signed in but never
            // created a child. They go straight to profile creation, and finish() removes this
            // activity from the back stack.
            if (authToken!!.isNotEmpty()) {
                val intent = Intent(this, CreateChildProfileActivity::class.java)
                intent.putExtra("IS_FIRST_TIME_LOGIN", true)
                startActivity(intent)
                finish()
            } else {
                showRequestOtpFragment()
            }
        } else {
            showRequestOtpFragment()
        }
        // Runs on every path, including the one that has just called finish(), so the
        // subscriptions exist until onDestroy.
        navigationSubscriber()
        showKeyboard(this)
    }

    /**
     * Wires each subject to its handler. Only the OTP request, OTP resend and post-verify sign-in
     * subscriptions are added to compositeDisposable.
     */
    private fun navigationSubscriber() {
        navigateToLastFragmentPublishSubject.subscribe({
            // Pops the back stack entry that showFragment added, so a request from the verify
            // screen returns to the request-OTP fragment.
            onBackPressed()
        }, {

        })
        validateReferralCodePubSub.subscribe {
            validateReferralCode(it)
        }
        // The skip-OTP path signs in with the Firebase instance id as client id, no mobile number
        // or OTP, and consent set to false.
        loginWithoutOtpPublishSubject.subscribe {
            logEvent("Signup_Screen_Later_Button")
            val appInstanceId = FirebaseInstanceId.getInstance().id
            lattuPreferenceManager.setAppInstanceId(appInstanceId)
            val signInModel = SignInModel(null, null, appInstanceId, false)
            signInUserWithoutOtp(signInModel)
        }
        // Saves the model and asks the server to send an OTP. Only a successful response whose
        // body has a null error moves on to the verify screen.
        compositeDisposable.add(navigateToOtpVerifyFragmentPublishSubject.subscribe({ model ->
            registrationModel = model
            showLoading(progressBar, this)
            lattuApiRepository.requestOtp(model).enqueue(object : Callback<VerifyMobileResponse> {
                override fun onResponse(call: Call<VerifyMobileResponse>?, response: Response<VerifyMobileResponse>) {
                    if (response.isSuccessful) {
                        val verifyMobileResponse = response.body()
                        if (verifyMobileResponse != null) {
                            dismissLoading(progressBar, this@AuthActivity)
                            if (verifyMobileResponse.error == null) {
                                showVerifyOtpScreen(model)
                            }
                        }
                    } else {
                        // HTTP errors are handed to the shared handler together with the request
                        // model.
                        HttpResponseHandler.handleHttpNetworkResponse(response, true, this@AuthActivity, model)
                        dismissLoading(progressBar, this@AuthActivity)
                    }
                }

                override fun onFailure(call: Call<VerifyMobileResponse>?, t: Throwable?) {
                    showErrorMsg(t as Exception)
                    dismissLoading(progressBar, this@AuthActivity)
                }
            })
        }, {

        }))

        // Sends the same OTP request as the first submission, but on success it only shows an "OTP
        // sent" alert and stays on the current screen.
        compositeDisposable.add(resendOtpPublishSubject.subscribe({ model ->
            showLoading(progressBar, this)
            lattuApiRepository.requestOtp(model).enqueue(object : Callback<VerifyMobileResponse> {
                override fun onResponse(call: Call<VerifyMobileResponse>?, response: Response<VerifyMobileResponse>) {
                    if (response.isSuccessful) {
                        val verifyMobileResponse = response.body()
                        if (verifyMobileResponse != null) {
                            dismissLoading(progressBar, this@AuthActivity)
                            if (verifyMobileResponse.error == null) {
                                showAlertDialog(this@AuthActivity, resources.getString(R.string.otp_sent))
                            }
                        }
                    } else {
                        HttpResponseHandler.handleHttpNetworkResponse(response, true, this@AuthActivity, model)
                        dismissLoading(progressBar, this@AuthActivity)
                    }
                }

                override fun onFailure(call: Call<VerifyMobileResponse>?, t: Throwable?) {
                    showErrorMsg(t as Exception)
                    dismissLoading(progressBar, this@AuthActivity)
                }
            })
        }, {

        }))

        // The fragment supplies the verified credentials; the instance id is stored and set as
        // clientId, and consent is forced to false before signing in.
        compositeDisposable.add(signToHomeActivityAfterOtpVerifySubject.subscribe({ signInModel ->
            val appInstanceId = FirebaseInstanceId.getInstance().id
            lattuPreferenceManager.setAppInstanceId(appInstanceId)
            signInModel.clientId = appInstanceId
            signInModel.waconsent = false
            signInUserWithCredential(signInModel)
        }, {

        }))
    }


    /**
     * Signs in with a verified mobile number and, on success, chooses the next screen from the
     * child profiles in the response.
     */
    private fun signInUserWithCredential(model: SignInModel) {

        showLoading(progressBar!!, this)
        App.lattuApiRepository.signIn(model).enqueue(object : Callback<AuthResponse> {
            override fun onResponse(call: Call<AuthResponse>?, response: Response<AuthResponse>) {
                if (response.isSuccessful) {
                    val authResponse = response.body()
                    if (authResponse != null) {
                        // A sign-in counts as successful only when the token is non-empty.
                        // Otherwise nothing is stored, the user stays on this screen, and only the
                        // loading indicator is cleared below.
                        if (authResponse.token.isNotEmpty()) {
                            App.lattuPreferenceManager.storeAuthToken(authResponse.token)
                            // The mobile number is force-unwrapped here, so callers on this path
                            // must have filled it in.
                            App.lattuPreferenceManager.setMobileNumber(model.mobileNumber!!)
                            if (EventsLoggerFactory.getLogger() != null) {
                                // The phone number is sent to the events logger with a "+91"
                                // prefix, for example 9876543210 becomes +919876543210.
                                EventsLoggerFactory.getLogger()?.pushClevertapUserProfile("Phone", "+91" + model.mobileNumber)
                            }
                            // The whole profile list is stored as JSON, and the first entry
                            // becomes the current child. For example, with profiles [A, B], A's
                            // JSON and A's id are saved as current. The first entry's id must be
                            // non-null.
                            if (authResponse.childProfiles.isNotEmpty()) {
                                val childProfileJson = Gson().toJson(authResponse.childProfiles)
                                App.lattuPreferenceManager.setChildProfiles(childProfileJson)
                                val currentChildJson = Gson().toJson(authResponse.childProfiles[0])
                                App.lattuPreferenceManager.setCurrentChildProfile(currentChildJson)
                                val childModel =
                                    Gson().fromJson<ChildModel>(currentChildJson, ChildModel::class.java)
                                App.lattuPreferenceManager.currentChildId = childModel.id!!
                                val intent = Intent(this@AuthActivity, HomeNewActivity::class.java)
                                // CLEAR_TASK with NEW_TASK empties the task, so pressing back on
                                // the next screen cannot return to sign-in.
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            } else {
                                val intent = Intent(
                                    this@AuthActivity,
                                    CreateChildProfileActivity::class.java
                                )
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                intent.putExtra("IS_FIRST_TIME_LOGIN", true)
                                startActivity(intent)
                            }
                            finish()
                        }

                    }
                } else {
                    try {
                        // Error handling is skipped once the activity is destroyed, and any
                        // RuntimeException it throws is swallowed so the callback finishes.
                        if (!response.isSuccessful && !isDestroyed) {
                            HttpResponseHandler.handleHttpNetworkResponse(
                                response,
                                true,
                                this@AuthActivity,
                                model
                            )
                        }
                    } catch (e: RuntimeException) {

                    }

                }
                // Reached on every response branch, so the loader is cleared whether sign-in
                // succeeded, failed or returned an empty token.
                dismissLoading(progressBar!!, this@AuthActivity)
            }

            override fun onFailure(call: Call<AuthResponse>?, t: Throwable?) {
                HttpResponseHandler.handleClientNetworkException(t, this@AuthActivity)
                dismissLoading(progressBar!!, this@AuthActivity)
            }
        })
    }

    /**
     * Passes the mobile number as a long argument to the verify fragment; the model must be
     * non-null.
     */
    private fun showVerifyOtpScreen(model: MobileRegistrationModel?) {
        val fragment = OtpVerifyViewFragment()
        val bundle = Bundle()
        bundle.putLong("com.belvavik.android_mobile_number", model!!.mobileNumber)
        fragment.arguments = bundle
        showFragment(fragment)
    }

    /**
     * Adds the request fragment without a back stack entry, so it is the root screen that later
     * fragments return to.
     */
    private fun showRequestOtpFragment() {
        if (null != supportFragmentManager) {
            try {
                requestOtpFragment = RequestOtpFragment()
                supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(
                        R.animator.fade_in_custom, R.animator.fade_out_custom,
                        R.animator.fade_in_custom, R.animator.fade_out_custom
                    )
                    .add(R.id.frame, requestOtpFragment!!)
                    .commit()
            } catch (e: RuntimeException) {
                // Just need to catch exceptions.
            }

        }
    }

    /**
     * Replaces the current fragment and records the change on the back stack, so back or
     * onBackPressed restores the previous fragment.
     */
    private fun showFragment(fragment: Fragment) {
        if (null != supportFragmentManager) {
            try {
                supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(
                        R.animator.fade_in_custom, R.animator.fade_out_custom,
                        R.animator.fade_in_custom, R.animator.fade_out_custom
                    )
                    .addToBackStack(null)
                    .replace(R.id.frame, fragment)
                    .commit()
            } catch (e: RuntimeException) {
                // Just need to catch exceptions.
            }

        }
    }

    /**
     * Signs in without a mobile number. Unlike signInUserWithCredential, it stores no phone
     * number, and on the no-profile path it starts profile creation without the task-clearing
     * flags.
     */
    private fun signInUserWithoutOtp(model: SignInModel) {
        progressBar.visibility = View.VISIBLE
        lattuApiRepository.signIn(model).enqueue(object : Callback<AuthResponse> {
            override fun onResponse(call: Call<AuthResponse>?, response: Response<AuthResponse>) {
                // The progress bar is hidden first, before any branch of the response handling
                // runs.
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    val authResponse = response.body()
                    if (authResponse != null) {
                        if (authResponse.token.isNotEmpty()) {
                            lattuPreferenceManager.storeAuthToken(authResponse.token)
                            // Same profile handling as the credential path: the full list is
                            // stored, and the first entry becomes the current child along with its
                            // id.
                            if (authResponse.childProfiles.isNotEmpty()) {
                                val childProfileJson = Gson().toJson(authResponse.childProfiles)
                                lattuPreferenceManager.setChildProfiles(childProfileJson)
                                val currentChildJson = Gson().toJson(authResponse.childProfiles[0])
                                lattuPreferenceManager.setCurrentChildProfile(currentChildJson)
                                val childModel =
                                    Gson().fromJson<ChildModel>(currentChildJson, ChildModel::class.java)
                                lattuPreferenceManager.currentChildId = childModel.id!!
                                val intent =
                                    Intent(this@AuthActivity, HomeNewActivity::class.java)
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                                finish()
                            } else {
                                val intent = Intent(
                                    this@AuthActivity,
                                    CreateChildProfileActivity::class.java
                                )
                                intent.putExtra("IS_FIRST_TIME_LOGIN", true)
                                startActivity(intent)
                                finish()
                            }
                        }

                    }
                } else if (!response.isSuccessful) {
                    // The error body is parsed as AuthErrorResponse and its message shown in a
                    // dialog; any RuntimeException from parsing or display is ignored.
                    try {
                        val gson = Gson()
                        val errorResponse = gson.fromJson(
                            response.errorBody()?.string(),
                            AuthErrorResponse::class.java
                        )
                        showAlertDialog(this@AuthActivity, errorResponse.message)
                    } catch (ex: RuntimeException) {
                    }

                }
            }

            override fun onFailure(call: Call<AuthResponse>?, t: Throwable?) {
                progressBar.visibility = View.GONE
                showErrorMsg(t as Exception)
            }
        })

    }

    /**
     * Checks a referral code with the server and reports the outcome to requestOtpFragment. Both
     * outcomes are ignored when that fragment is null.
     */
    private fun validateReferralCode(referralCode: String) {
        progressBar!!.visibility = View.VISIBLE
        lattuApiRepository.validateReferralCode(referralCode).enqueue(object : Callback<ValidateReferalResponse> {
            override fun onResponse(
                call: Call<ValidateReferalResponse>,
                response: Response<ValidateReferalResponse>
            ) {
                progressBar!!.visibility = View.INVISIBLE
                if (response.isSuccessful) {
                    val validateReferralCodeResponse = response.body()
                    if (requestOtpFragment != null) {
                        // The stored code is the one echoed back in the response data, not the raw
                        // input. The response body must be non-null.
                        lattuPreferenceManager.setReferralCode(validateReferralCodeResponse!!.data.code)
                        logEvent("Refer_Code_Apply")
                        requestOtpFragment!!.referralApplySuccess(validateReferralCodeResponse.data.message)
                    }
                }else{
                    if (requestOtpFragment != null) {
                        // A rejected code clears any previously stored referral code, then the
                        // handler's return value is passed to the fragment as the failure result.
                        lattuPreferenceManager.setReferralCode("")
                        requestOtpFragment!!
                            .referralApplyFailed(
                                HttpResponseHandler.handleHttpNetworkResponse(
                                    response,
                                    false,
                                    this@AuthActivity,
                                    Parcels.wrap(referralCode)
                                )
                            )
                    }
                }
            }

            // Network-level failures hide the loader and go to the shared client-error handler;
            // the fragment is not notified.
            override fun onFailure(call: Call<ValidateReferalResponse>, t: Throwable) {
                dismissLoading(progressBar, this@AuthActivity)
                HttpResponseHandler.handleClientNetworkException(t, this@AuthActivity)
            }
        })
    }

    /**
     * Asks the input method to show the keyboard for the activity's currently focused view, with
     * an implicit request.
     */
    private fun showKeyboard(activity: Activity) {
        val view = activity.currentFocus
        val methodManager = activity
            .getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        assert(view != null)
        methodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Disposes the tracked subscriptions when the activity is destroyed, so later emissions are no
     * longer handled by it.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!compositeDisposable.isDisposed) compositeDisposable.dispose()
    }
}
