/*
 * Shows the OTP entry screen for a phone number passed in the fragment arguments and relays the
 * user's actions to the host activity. onAttach collects publish subjects and an event logger from
 * the host when it implements the matching interfaces. It runs before onCreate, so the logger is
 * ready for the screen-open event. onViewCreated subscribes to the OtpVerifyView's continue,
 * resend, back and auto-OTP streams, logs each and pushes a SignInModel, MobileRegistrationModel
 * or Unit into the host's subjects. onResume then raises the soft keyboard on the OTP field.
 */
package com.belvavik.android.auth

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.belvavik.android.R
import com.belvavik.android.common.EventLogProvider
import com.belvavik.android.common.MobileRegistrationModel
import com.belvavik.android.common.SignInModel
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class OtpVerifyViewFragment : Fragment() {
    private var otpView: OtpVerifyView? = null
    private var resendOtpPublishSubject: PublishSubject<MobileRegistrationModel>? = null
    private var navigateToLastFragmentPublishSubject: PublishSubject<Unit>? = null
    private var navigateToHomeActivityAfterOtpVerifySubject: PublishSubject<SignInModel>? = null
    private var playOtpVoPublishSubject: PublishSubject<Unit>? = null
    private var disposable: Disposable? = null
    private var eventLogger: EventLogProvider? = null
    /**
     * Stays 0 when no arguments are supplied, and Bundle.getLong also yields 0 when the key is
     * absent.
     */
    private var phoneNumber: Long = 0
    private var otp: EditText? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (arguments != null) {
            phoneNumber = bundle!!.getLong("com.belvavik.android_mobile_number")
        }
        // The number is logged as a Long, so a missing argument is reported as 0.
        val params: HashMap<String, Any> = HashMap()
        params["mobile_number"] = phoneNumber
        eventLogger?.logEvents("OTP_Screen", params)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(activity).inflate(R.layout.fragment_verify_otp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        otpView = view.findViewById(R.id.otp_verify)
        otpView?.setPhoneNumber(phoneNumber.toString())
        otp = otpView?.findViewById(R.id.otp)
        // Here otp is the code string emitted by the view, for example "4821" becomes 4821L, while
        // an empty or non-digit string makes toLong throw inside the subscriber.
        otpView?.continueButtonObservable?.subscribe { otp ->
            Log.d("continueButtonObservable", "received")
            eventLogger?.logEvent("OTP_Screen_Continue_Button")
            val signInModel = SignInModel(phoneNumber, otp.toLong(), null, false)
            // The host must be a NavigationProvider, otherwise this subject is null and !! throws
            // on the first tap.
            navigateToHomeActivityAfterOtpVerifySubject!!.onNext(signInModel)
        }
        otpView?.resendOtpObservable?.subscribe {
            eventLogger?.logEvent("OTP_Screen_Resend_button")
            val mobileRegistrationModel = MobileRegistrationModel(phoneNumber)
            resendOtpPublishSubject!!.onNext(mobileRegistrationModel)
        }
        otpView?.backButtonObservable?.subscribe { navigateToLastFragmentPublishSubject!!.onNext(Unit) }
        otpView!!.autoOtpPublishSubject.subscribe { eventLogger!!.logEvent("Signup_Screen_auto_OTP") }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated and is skipped unless the host is a LoginVoiceOverProvider.
        playOtpVoPublishSubject?.onNext(Unit)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Each interface is checked separately, so a host may supply any subset, and fields for
        // unimplemented ones stay null so the matching ?. calls do nothing.
        if (context is NavigationProvider) {
            resendOtpPublishSubject = context.resendOtpPublishSubject()
            navigateToLastFragmentPublishSubject = context.navigateToLastFragmentViewPublishSubject()
            navigateToHomeActivityAfterOtpVerifySubject = context.navigateToHomeActivityAfterOtpVerify()
        }
        if (context is LoginVoiceOverProvider) {
            playOtpVoPublishSubject = context.playEnterOtpVOPublishSubject()
        }
        if (context is EventLogProvider) {
            eventLogger = context
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
    }

    override fun onResume() {
        super.onResume()
        // otp is set in onViewCreated, which precedes onResume, but only if the layout contains
        // R.id.otp.
        showKeyBoard(otp!!)
    }

    fun showKeyBoard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
