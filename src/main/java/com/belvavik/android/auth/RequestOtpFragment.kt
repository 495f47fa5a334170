package com.belvavik.android.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.fragment.app.Fragment

import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.HintRequest
import com.belvavik.android.R
import com.belvavik.android.common.BaseActivity
import com.belvavik.android.common.EventLogProvider
import com.belvavik.android.common.MobileRegistrationModel

import io.reactivex.subjects.PublishSubject

/**
 * Screen for entering a phone number and an optional referral code; each user action is passed on
 * to the host activity through subjects obtained in onAttach.
 */
class RequestOtpFragment : Fragment() {
    /**
     * Request code sent by requestHint and matched in onActivityResult to recognise the
     * phone-number hint picker's reply.
     */
    private val CREDENTIAL_PICKER_REQUEST = 1
    /**
     * Each subject stays null unless onAttach finds that the host implements the matching provider
     * interface; every emit uses ?. so events are dropped for such a host.
     */
    private var navigateToOtpRequestViewPublishSubject: PublishSubject<MobileRegistrationModel>? = null
    private var navigateToLastFragmentPublishSubject: PublishSubject<Unit>? = null
    private var otpView: RequestOtpView? = null
    private var phoneNumber: EditText? = null
    private var playEnterNumberVoPublishSubject: PublishSubject<Unit>? = null
    private var loginWithoutOtpPublishSubject: PublishSubject<Unit>? = null
    private var validateReferralPubSub: PublishSubject<String>? = null
    private var eventLogger: EventLogProvider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onAttach runs before onCreate, so eventLogger is already set here whenever the host
        // implements EventLogProvider.
        eventLogger?.logEvent("SignUp_Screen")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(activity).inflate(R.layout.fragment_request_otp, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Opens the phone-number hint picker as soon as the view exists; the chosen number comes
        // back asynchronously through onActivityResult.
        requestHint()

        otpView = view.findViewById(R.id.otp_verify)


        otpView?.backButtonObservable?.subscribe {
            navigateToLastFragmentPublishSubject?.onNext(Unit)
        }


        // The first component of the emitted value is ignored; the second is parsed with toLong,
        // which throws NumberFormatException for empty or non-digit text.
        otpView?.signUpClickObservable?.subscribe { (_, phNo) ->

            eventLogger?.logEvent("SignUp_Screen_Continue_Button")
            val registrationModel = MobileRegistrationModel(phNo.toLong())
            navigateToOtpRequestViewPublishSubject?.onNext(registrationModel)

        }

        otpView?.loginWithoutOtpObservable?.subscribe {
            loginWithoutOtpPublishSubject?.onNext(Unit)
        }


        // The second component is the referral code; the outcome of validation is shown later
        // through referralApplySuccess or referralApplyFailed.
        otpView!!.referalValidateObservable.subscribe {
            val (_, rc) = it

            validateReferralPubSub?.onNext(rc)
        }

        otpView!!.removeReferralObservable
                .subscribe {
                    // Clears the stored referral code only while the host activity is still alive;
                    // the cast requires the host to be a BaseActivity.
                    if (activity != null && !activity!!.isDestroyed)
                        (activity as BaseActivity).lattuPreferenceManager.setReferralCode("")
                }


        // Kept in a field so that onResume can show the keyboard for the same input.
        phoneNumber = otpView?.findViewById(R.id.phoneEditText);
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
        imm.showSoftInput(phoneNumber, InputMethodManager.SHOW_IMPLICIT);

    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is NavigationProvider) {
            navigateToOtpRequestViewPublishSubject = context.navigateToOtpVerifyFragmentPublishSubject()
            navigateToLastFragmentPublishSubject = context.navigateToLastFragmentViewPublishSubject()
            loginWithoutOtpPublishSubject = context.loginWithoutOtpPublishSubject()
            validateReferralPubSub = context.validateReferralCode()
        }

        if (context is LoginVoiceOverProvider) {
            playEnterNumberVoPublishSubject = context.playEnterNumberVOPublishSubject()
        }

        if (context is EventLogProvider)
            this.eventLogger = context

        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
        imm.showSoftInput(phoneNumber, InputMethodManager.SHOW_IMPLICIT);
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Skipped unless the host implements LoginVoiceOverProvider.
        playEnterNumberVoPublishSubject?.onNext(Unit)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            CREDENTIAL_PICKER_REQUEST -> {
                // A cancelled picker or a missing intent leaves the phone field unchanged.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val credential = data.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
                    // The credential id carries the picked phone number, possibly including a
                    // country code.
                    getPhoneNumberWithoutCC(credential.getId())
                }
            }
        }
    }

    // Keeps only the last ten digits, dropping any country code
    private fun getPhoneNumberWithoutCC(completePhoneNo: String) {
        eventLogger?.logEvent("Signup_Screen_auto_number")
        // Example: "+919876543210" has 13 characters, so substring(3) keeps "9876543210". The trim
        // affects only the length check, and the substring is taken from the untrimmed text.
        if (completePhoneNo.trim().length > 10) {
            view!!.findViewById<EditText>(R.id.phoneEditText).setText(completePhoneNo.substring(completePhoneNo.length - 10))
        } else {
            view!!.findViewById<EditText>(R.id.phoneEditText).setText(completePhoneNo)
        }

    }

    private fun requestHint() {

        val hintRequest = HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build()

        // Needs an attached activity; the credentials client is built from its application
        // context.
        val intent = Credentials.getClient(activity!!.applicationContext).getHintPickerIntent(hintRequest)
        startIntentSenderForResult(intent.intentSender, CREDENTIAL_PICKER_REQUEST, null, 0, 0, 0, null)
    }

    /**
     * Called by the host after referral validation fails; this does nothing if the view has not
     * been created yet.
     */
    fun referralApplyFailed(errorMessage: String) {
        if (otpView!=null)
            otpView!!.applyFailed(errorMessage)
    }

    /**
     * Success counterpart of referralApplyFailed, with the same behaviour when otpView is null.
     */
    fun referralApplySuccess(successMessage: String) {
        if (otpView!=null)
            otpView!!.applySuccess(successMessage)
    }

    override fun onResume() {
        super.onResume()
        // Asks for the keyboard on every resume; phoneNumber is assigned in onViewCreated, which
        // runs before onResume.
        showKeyBoard(phoneNumber!!)
    }

    fun showKeyBoard(view: View) {
        // The input method service is looked up from the view's own context, so no activity
        // reference is needed here.
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
