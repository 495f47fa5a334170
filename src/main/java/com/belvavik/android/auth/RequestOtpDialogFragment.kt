/*
 * Shows a dialog that the user cannot cancel, collects a 10-digit phone number and requests an OTP
 * for it. The number can be prefilled from the Google phone-number hint picker. onAttach takes the
 * publish subjects and the event logger from the host activity. Tapping the button enqueues the
 * Retrofit OTP request and emits the number on navigateToverifyOtp. A successful response with no
 * error dismisses this dialog and opens VerifyOtpDialogFragment. The progress indicator is a view
 * in the activity's layout, not in the dialog.
 */
package com.belvavik.android.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.HintRequest
import com.belvavik.android.R
import com.belvavik.android.common.EventLogProvider
import com.belvavik.android.common.MobileRegistrationModel
import com.belvavik.android.common.SignInModel
import com.belvavik.android.common.VerifyMobileResponse
import com.belvavik.android.config.App
import com.belvavik.android.network.HttpResponseHandler
import com.belvavik.android.utils.dpToPixel

import io.reactivex.subjects.PublishSubject

import kotlin.Unit

import kotterknife.bindView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestOtpDialogFragment: DialogFragment(){

  private val signUpButton: Button by bindView(R.id.sign_up)
  private val phoneEditText: EditText by bindView(R.id.phone_number)
  private val closeButtonImageView: ImageView by bindView(R.id.close_button)
  private var verifyOtpDialogFragment: VerifyOtpDialogFragment? = null
  private var progressBar: LottieAnimationView? = null
  private val PHONE_NUMBER_LENGTH = 10
  /**
   * These subjects are replaced in onAttach when the host implements the matching provider
   * interface. Otherwise emissions go to these locally created subjects, which this class never
   * subscribes to.
   */
  private var navigateToverifyOtp =  PublishSubject.create<MobileRegistrationModel>()
  private var playEnterNumberVOPublishSubject = PublishSubject.create<Unit>()
  private var signInWithOtp = PublishSubject.create<SignInModel>()
  private var eventLogger: EventLogProvider? = null
  /**
   * Request code passed with the hint picker intent, so onActivityResult can recognise that
   * result.
   */
  private val CREDENTIAL_PICKER_REQUEST = 1

  override fun onAttach(context: Context) {
    super.onAttach(context)
    if(context is LoginWithoutOtpProvider){
      navigateToverifyOtp = context.navigateToVerifyOtpDialogFragment()
      signInWithOtp = context.signInWithOtpPublishSubject()
    }
    // Later code dereferences eventLogger with !!, so the host must implement EventLogProvider.
    if(context is EventLogProvider){
      eventLogger = context
    }
    if (context is LoginVoiceOverProvider){
      playEnterNumberVOPublishSubject = context.playEnterNumberVOPublishSubject()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Back presses and outside touches do not close the dialog. Only the close button or a
    // successful OTP response dismisses it.
    setCancelable(false)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_request_otp_dialog2, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Fires the voice-over trigger each time the activity is created, including after recreation.
    playEnterNumberVOPublishSubject.onNext(Unit)
    eventLogger!!.logEvent("Parentzone_Phone_Popup")
    dialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation
  }

  override fun onResume() {
    super.onResume()
    val params = dialog!!.window!!.attributes
    // Sets the width to 350dp converted to pixels and lets the height wrap its content. Assigning
    // the attributes back applies them, and this repeats on every resume.
    params.width = context!!.dpToPixel(350, context!!)
    params.height = WindowManager.LayoutParams.WRAP_CONTENT
    dialog!!.window!!.attributes = params
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Opens the hint picker each time the view is created. The picked number arrives in
    // onActivityResult.
    requestHint()
    // Comes from the activity's layout. Later !! uses require the activity to contain a view with
    // this id.
    progressBar = activity!!.findViewById(R.id.progressBar)
    phoneEditText.addTextChangedListener(object : TextWatcher{

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        s?.let {
          // Enables the button only at exactly 10 characters, so 9 or 11 disables it. setText from
          // the hint picker also passes through this check.
          signUpButton.isEnabled = PHONE_NUMBER_LENGTH == s.length
        }
      }
      override fun afterTextChanged(s: Editable?) {
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }
    })
    signUpButton.setOnClickListener(object : View.OnClickListener{
      override fun onClick(v: View?) {
        // Blocks repeated taps. The button is enabled again only when the request fails or the
        // response is unsuccessful.
        signUpButton.isEnabled = false
        eventLogger!!.logEvent("Phone_Popup_Next")
        progressBar!!.visibility = View.VISIBLE
        requestOtp(MobileRegistrationModel(phoneNumber.toLong()))
        // Emitted right after the request is enqueued, without waiting for its response.
        navigateToverifyOtp.onNext(MobileRegistrationModel(phoneNumber.toLong()))
      }
    })
    closeButtonImageView.setOnClickListener(object : View.OnClickListener{
      override fun onClick(v: View?) {
        eventLogger!!.logEvent("Phone_Popup_dismiss")
        dismiss()
      }
    })
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == CREDENTIAL_PICKER_REQUEST) {
      if (resultCode == Activity.RESULT_OK && data != null) {
        val credential = data.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
        // For a phone-number hint, the credential id holds the number string.
        getPhoneNumberWithoutCC(credential!!.id)
      }
    }
  }

  // Keeps only the last 10 digits, dropping any country code
  private fun getPhoneNumberWithoutCC(completePhoneNo: String){
    eventLogger!!.logEvent("Phone_Popup_auto_number")
    // Keeps the last 10 characters. For example, "+441234567890" has 13 characters, so
    // substring(3) gives "1234567890".
    if(completePhoneNo.length > PHONE_NUMBER_LENGTH){
      phoneEditText.setText(completePhoneNo.substring(completePhoneNo.length - PHONE_NUMBER_LENGTH))
    }else{
      phoneEditText.setText(completePhoneNo)
    }
  }

  private fun requestOtp(registrationModel: MobileRegistrationModel) {
    progressBar!!.visibility = View.VISIBLE
    App.lattuApiRepository.requestOtp(registrationModel).enqueue(object : Callback<VerifyMobileResponse> {
      override fun onFailure(call: Call<VerifyMobileResponse>, t: Throwable) {
        // Re-enabled even if the activity is gone. The handler and the progress bar are touched
        // only while the activity is alive.
        signUpButton.isEnabled = true
        if (activity != null && !activity!!.isDestroyed) {
          HttpResponseHandler.handleClientNetworkException(t, activity!!)
          progressBar!!.visibility = View.GONE
        }
      }

      override fun onResponse(call: Call<VerifyMobileResponse>, response: Response<VerifyMobileResponse>) {
        if (response.isSuccessful) {
          // With a null body nothing happens: the progress bar stays visible and the button stays
          // disabled.
          response.body()?.let {
            if (activity != null && !activity!!.isDestroyed) {
              progressBar!!.visibility = View.GONE
            }
            // A non-null error leaves this dialog open with the button still disabled.
            if (it.error == null) {
              // Dismisses this dialog first, then shows the next one through the activity's
              // fragment manager.
              dismiss()
              showVerifyOtpScreen(registrationModel)
            }
          }
        }else{
          signUpButton.isEnabled = true
          // As on the failure path, activity access is guarded here.
          if (activity != null && !activity!!.isDestroyed) {
            HttpResponseHandler.handleHttpNetworkResponse(response, true, activity!!, registrationModel)
            progressBar!!.visibility = View.GONE
          }
        }
      }
    })
  }

  private fun requestHint() {
    val hintRequest: HintRequest = HintRequest.Builder()
        .setPhoneNumberIdentifierSupported(true)
        .build()
    val intent = Credentials.getClient(activity!!.applicationContext).getHintPickerIntent(hintRequest)
    // Starting the intent from the fragment sends its result to this fragment's onActivityResult
    // with CREDENTIAL_PICKER_REQUEST.
    startIntentSenderForResult(intent.intentSender, CREDENTIAL_PICKER_REQUEST, null, 0, 0, 0, null)
  }

  private val phoneNumber: String
    get() = phoneEditText.text.toString()

  private fun showVerifyOtpScreen(registrationModel: MobileRegistrationModel){
    verifyOtpDialogFragment = VerifyOtpDialogFragment()
    val bundle = Bundle()
    // The number is stored as a Long, and the WhatsApp opt-in flag is always false from this
    // screen.
    bundle.putLong("com.belvavik.android_mobile_number", registrationModel.mobileNumber)
    bundle.putBoolean("is_whatsapp_opt_in", false)
    verifyOtpDialogFragment!!.arguments = bundle
    // The if statement covers only the show call. The arguments are set either way.
    if (activity != null && !activity!!.isDestroyed )
    verifyOtpDialogFragment!!.show(activity!!.supportFragmentManager, "VerifyOtpDialogFragment")
  }
}
