/*
 * A dialog that cannot be cancelled collects an OTP for a mobile number taken from its arguments,
 * then either signs the user in or asks the server for a new code. In onAttach the host activity
 * supplies publish subjects and an event logger through the provider interfaces it implements.
 * onActivityCreated dereferences the voice-over subject and the logger with !!, so the host must
 * provide both. In onViewCreated the OtpVerifyView streams are wired to the sign-in, resend, back
 * and logging actions. A successful sign-in stores the token, the number and the child profiles in
 * App.lattuPreferenceManager.
 */
package com.belvavik.android.auth

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.airbnb.lottie.LottieAnimationView
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.belvavik.android.R
import com.belvavik.android.appevent.EventsLoggerFactory
import com.belvavik.android.common.AuthResponse
import com.belvavik.android.common.EventLogProvider
import com.belvavik.android.common.MobileRegistrationModel
import com.belvavik.android.common.SignInModel
import com.belvavik.android.common.VerifyMobileResponse
import com.belvavik.android.config.App
import com.belvavik.android.network.HttpResponseHandler
import com.belvavik.android.user.ChildModel
import com.belvavik.android.utils.dismissLoading
import com.belvavik.android.utils.dpToPixel
import com.belvavik.android.utils.showAlertDialog
import com.belvavik.android.utils.showLoading
import io.reactivex.subjects.PublishSubject
import kotterknife.bindView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VerifyOtpDialogFragment : DialogFragment() {

    /**
     * Set in onViewCreated and null before it, so every use goes through ?.
     */
    private var otpView: OtpVerifyView? = null

    private val closeButtonImageView by bindView<ImageView>(R.id.close_button)
    /**
     * Stays 0 when the dialog has no arguments, and that 0 is then sent in sign-in and resend
     * requests.
     */
    private var mobileNo: Long = 0L
    private var whatsappOptIn: Boolean = false
    private var progressBar: LottieAnimationView? = null
    /**
     * Set only when the host is an EventLogProvider. Some call sites check for null, while others
     * use !! and would throw without such a host.
     */
    private var eventLogger : EventLogProvider? = null

    private var signInWithOtpPublishSubject: PublishSubject<SignInModel> = PublishSubject.create()
    /**
     * These defaults are fresh subjects with no outside subscribers. Unless onAttach swaps in the
     * host's subjects, onNext on them reaches nobody.
     */
    private var resendOtpPublishSubject: PublishSubject<MobileRegistrationModel> = PublishSubject.create()
    private var navigateToLastFragmentPublishSubject: PublishSubject<Unit> = PublishSubject.create()
    /**
     * Has no default, so the !! in onActivityCreated throws unless the host implements
     * LoginVoiceOverProvider.
     */
    private var playEnterOtpPublishSubject : PublishSubject<Unit>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_verify_otp_dialog2, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onAttach runs before this, so the host's subject and logger are already in place here.
        playEnterOtpPublishSubject!!.onNext(Unit)
        eventLogger!!.logEvent("Parentzone_OTP_Popup")
        dialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LoginWithoutOtpProvider) {
            signInWithOtpPublishSubject = context.signInWithOtpPublishSubject()
            resendOtpPublishSubject = context.resendOtpPublishSubject()
            navigateToLastFragmentPublishSubject = context.navigateToLastFragmentViewPublishSubject()
        }

        if (context is EventLogProvider){
            eventLogger = context
        }
        if (context is LoginVoiceOverProvider) {
            playEnterOtpPublishSubject = context.playEnterOtpVOPublishSubject()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches do not close the dialog. Only the close button, the
        // continue action or a sign-in result dismiss it.
        this.isCancelable = false
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the size is applied again each time the dialog comes back to
        // the foreground.
        val window: Window? = dialog!!.window

        val params: WindowManager.LayoutParams = window!!.attributes

        // The width comes from 350 passed through dpToPixel, and the height wraps the content.
        params.width = context!!.dpToPixel(350, context!!)
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // Assigning the attributes back to the window is what applies the changed width and
        // height.
        dialog!!.window!!.attributes = params
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        otpView = view.findViewById(R.id.otp_verify)

        // The loading indicator is looked up in the host activity's layout, not in the dialog's
        // own view.
        progressBar = activity!!.findViewById(R.id.progressBar)

        if (arguments != null) {
            mobileNo = arguments!!.getLong("com.belvavik.android_mobile_number", 0)
            whatsappOptIn = arguments!!.getBoolean("is_whatsapp_opt_in", false)

            otpView?.setPhoneNumber(mobileNo.toString())
        }

        // The dialog is dismissed before the sign-in request starts, so the callbacks can run
        // after dismissal. That is why they check activity. otp.toLong() drops leading zeros, so
        // "0123" becomes 123, and it throws on an empty or non-numeric string.
        otpView?.continueButtonObservable?.subscribe { otp: String ->
            dismiss()
            if (eventLogger != null) {
                eventLogger!!.logEvent("OTP_Screen_Continue_Button")
            }
            val signInModel = SignInModel(
                mobileNo,
                otp.toLong(),
                App.lattuPreferenceManager.appInstanceId,
                whatsappOptIn
            )

            showWhatsAppOptin(signInModel)
        }
        // The host is told about the resend through its subject, and this fragment also sends the
        // request itself.
        otpView?.resendOtpObservable?.subscribe {
            if (eventLogger != null) {
                eventLogger!!.logEvent("OTP_Screen_Resend_button")
            }
            val mobileRegistrationModel = MobileRegistrationModel(mobileNo)
            resendOtpPublishSubject.onNext(mobileRegistrationModel)
            resendOtp(mobileRegistrationModel)
        }

        // Only notifies the host; the dialog stays open.
        otpView?.backButtonObservable?.subscribe {
            navigateToLastFragmentPublishSubject.onNext(Unit)
        }
        // Both the subject and eventLogger are dereferenced with !!, so a missing one throws here
        // or on the first emission.
        otpView?.autoOtpPublishSubject!!.subscribe {
            eventLogger!!.logEvent("OTP_Popup_auto_otp")

        }

        closeButtonImageView.setOnClickListener {
            eventLogger!!.logEvent("OTP_Popup_dismiss")

            dismiss()
        }
    }

    /**
     * Stops without signing in if the activity is gone or destroyed. waconsent is set to false
     * before every request, whatever whatsappOptIn held when the model was built.
     */
    private fun showWhatsAppOptin(signInModel: SignInModel): Unit {
        if (activity == null || activity!!.isDestroyed) {
            return
        }
        signInModel.waconsent = false
        signInUserWithCredential(signInModel)
    }

    private fun signInUserWithCredential(model: SignInModel) {
        App.lattuApiRepository.signIn(model).enqueue(object : Callback<AuthResponse> {
            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                if (activity != null) {
                    HttpResponseHandler.handleClientNetworkException(t, activity)
                }
            }

            override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                if (response.isSuccessful) {
                    val body = response.body()

                    // A success status with a null body or an empty token stores nothing and
                    // leaves the dialog as it is.
                    if (body != null && body.token.isNotEmpty()) {
                        App.lattuPreferenceManager.storeAuthToken(body.token)
                        // The model's mobileNumber is nullable, so it is asserted with !! here.
                        App.lattuPreferenceManager.setMobileNumber(model.mobileNumber!!)
                        if (EventsLoggerFactory.getLogger() != null) {
                            EventsLoggerFactory.getLogger()
                                .pushClevertapUserProfile("Phone", "+91" + model.mobileNumber)
                        }
                        // The whole list is stored as JSON and the first profile becomes the
                        // current one. Its id is read back by parsing that JSON into ChildModel,
                        // and the id is asserted non-null.
                        if (body.childProfiles.isNotEmpty()) {
                            val childProfileJson = Gson().toJson(body.childProfiles)
                            App.lattuPreferenceManager.setChildProfiles(childProfileJson)
                            val currentProfile = Gson().toJson(body.childProfiles[0])
                            App.lattuPreferenceManager.setCurrentChildProfile(currentProfile)
                            App.lattuPreferenceManager.currentChildId =
                                Gson().fromJson<ChildModel>(
                                    currentProfile,
                                    ChildModel::class.java
                                ).id!!
                        }
                        dismiss()
                    }
                } else {
                    // The error handler runs only while the activity is alive, and any
                    // RuntimeException it throws is swallowed. The dialog is then dismissed either
                    // way.
                    try {
                        if (activity != null) {
                            if (!activity!!.isDestroyed) {
                                HttpResponseHandler.handleHttpNetworkResponse(
                                    response, true, activity!!, model
                                )
                            }
                        }
                    } catch (exception: RuntimeException) {
                        // a failure while reporting the error is ignored
                    }
                    dismiss()
                }
            }
        })
    }

    private fun resendOtp(registration: MobileRegistrationModel) {
        // The loading indicator is cleared on failure or an error status only while the activity is
        // alive. On success it is cleared only when the body is non-null.
        progressBar!!.showLoading(activity!!)
        // Retrofit delivers these callbacks on the main thread, so they can touch the activity and
        // the indicator directly.
        App.lattuApiRepository.requestOtp(registration)
            .enqueue(object : Callback<VerifyMobileResponse> {
                // If the activity is already destroyed, neither the error handler nor
                // dismissLoading runs.
                override fun onFailure(call: Call<VerifyMobileResponse>, t: Throwable) {
                    if (activity != null) {
                        if (!activity!!.isDestroyed) {
                            HttpResponseHandler.handleClientNetworkException(t, activity!!)
                            progressBar!!.dismissLoading(activity!!)
                        }
                    }
                }

                override fun onResponse(
                    call: Call<VerifyMobileResponse>,
                    response: Response<VerifyMobileResponse>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body()

                        if (body != null) {
                            if (activity != null) {
                                if (!activity!!.isDestroyed) {
                                    progressBar!!.dismissLoading(activity!!)
                                }
                            }
                            // The "OTP sent" alert is shown only when the body reports no error
                            // and the host activity is still there.
                            if (body.error == null && activity != null) {
                                showAlertDialog(
                                    activity!!,
                                    resources.getString(R.string.otp_sent)
                                )
                            }
                        }
                    } else if (activity != null && !activity!!.isDestroyed) {
                        // Guarded like the failure path above.
                        HttpResponseHandler.handleHttpNetworkResponse(
                            response,
                            true,
                            activity!!,
                            registration
                        )
                        // The same handler as in sign-in runs here with the registration model,
                        // and the indicator is cleared after it.
                        progressBar!!.dismissLoading(activity!!)
                    }
                }
            })
    }

    /**
     * Tags the report with the current child id and then records a non-fatal exception that
     * carries a fixed message.
     */
    private fun logToCrashlytics() {
        Crashlytics.setUserIdentifier(App.lattuPreferenceManager.currentChildId.toString())
        Crashlytics.logException(Exception("Event log failed"))
    }
}
