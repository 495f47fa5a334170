/*
 * Drives a screen for entering a phone verification code: it inflates its layout, asks the SMS
 * Retriever API to catch the code for fifteen seconds, and otherwise lets the user type it. Clicks
 * are exposed as RxJava observables, so callers subscribe instead of setting listeners. otpString
 * is shared state written by both the text watcher and the SMS path, and it is what a continue
 * click emits. When an incoming message holds four consecutive digits, the view fills the field
 * and presses continue itself.
 */
package com.belvavik.android.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.belvavik.android.R
import com.belvavik.android.utils.Constants

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.regex.Pattern

import kotterknife.bindView

class OtpVerifyView: FrameLayout {
    internal val autoVerifyText: TextView by bindView(R.id.auto_verify_text)
    private val backButton: ImageView by bindView(R.id.backButton)
    private val otpEditText: EditText by bindView(R.id.otp)
    internal val resendOtpTextView: TextView by bindView(R.id.resend_code)
    internal val autoVerifyHeading: TextView by bindView(R.id.textView2)
    internal val continueButton: Button by bindView(R.id.continue_button)

    /**
     * Kept in step with the four-digit pattern below, since the typed-code check and the SMS
     * extraction must agree on length.
     */
    internal val OTP_LENGTH = 4
    private lateinit var smsReceiver: BroadcastReceiver
    private var phoneNumber: String? = null
    /**
     * Fires just before an SMS-supplied code is written into the field; as a PublishSubject it
     * reaches only subscribers present at that moment.
     */
    val autoOtpPublishSubject = PublishSubject.create<Unit>()
    var otpString = ""
    private val REGEX_CONSECUTIVE_FOUR_DIGIT = Pattern.compile("\\d{4}")

    val continueButtonObservable: Observable<String>
    val resendOtpObservable: Observable<Unit>
    val backButtonObservable : Observable<Unit>

    constructor(context: Context) : super(context)
    constructor(context : Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    /**
     * Inflation must come first because the text watcher at the end reads otpEditText immediately,
     * and the bound views are looked up in the inflated layout.
     */
    init {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_otp_verification, this, false))
        continueButtonObservable = createContinueButtonObservable()
        resendOtpObservable = createResendOtpObservable()
        backButtonObservable = getBackButtonClickObservable()
        val task = SmsRetriever.getClient(context).startSmsRetriever()
        task.apply {
            addOnSuccessListener {
                // Runs 15000 ms with a tick each second; when it ends, the resend link appears and
                // the prompt switches to manual entry.
                val countdown = object : CountDownTimer(15000, 1000) {
                    override fun onFinish() {
                        resendOtpTextView.visibility = View.VISIBLE
                        autoVerifyHeading.text = String.format(context.getString(R.string.please_enter_otp), phoneNumber)
                        autoVerifyText.text = resources.getString(R.string.did_not_receive_code)
                        autoVerifyText.isEnabled = true
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        val seconds = millisUntilFinished / Constants.MILLIS_TO_SECONDS_DIVISIBILITY_CONSTANT
                        // Pads single digits so the time reads like a clock, e.g. 12 gives "00:12"
                        // and 7 gives "00:07".
                        if (seconds > 9) {
                            autoVerifyText.text = "${resources.getString(R.string.auto_verify_text)} 00:$seconds seconds"
                        } else {
                            autoVerifyText.text = "${resources.getString(R.string.auto_verify_text)} 00:0$seconds seconds"

                        }
                    }
                }

                countdown.start()
                // The receiver is registered only after the retriever starts successfully;
                // matching broadcasts carry a Status in their extras that checkForStatus acts on.
                smsReceiver = context.registerReceiver(IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)) {
                    if (SmsRetriever.SMS_RETRIEVED_ACTION == it?.action) {
                        val extras = it?.extras
                        if (extras != null) {
                            val status = extras[SmsRetriever.EXTRA_STATUS] as Status
                            checkForStatus(status, extras)
                        }
                    } else {
                        if (smsReceiver != null) {
                            context.unregisterReceiver(smsReceiver)
                        }
                    }
                }
            }
            addOnFailureListener {
                Log.e("TAG", it.toString())
            }
        }
        otpEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    Log.d("isEnabled", "enabled")
                    // Continue is enabled only when the trimmed text has exactly four characters:
                    // "1234" enables it, "123" or "12345" disables it.
                    continueButton.isEnabled = OTP_LENGTH == s.trim().length
                    otpString = s.toString()
                }
            }
        })
    }

    /**
     * Wraps the lambda in a BroadcastReceiver and registers it via Context's two-argument
     * overload, returning the receiver so it can be unregistered later.
     */
    internal fun Context.registerReceiver(intentFilter: IntentFilter, onReceive: (Intent?) -> Unit): BroadcastReceiver {
        val broadcast = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                onReceive.invoke(intent)
            }
        }
        registerReceiver(broadcast, intentFilter)
        return broadcast
    }



    /**
     * Unregisters the receiver whatever the status, so each registration handles a single
     * retrieval result.
     */
    internal fun checkForStatus(status: Status, extras: Bundle?) {
        if (status.statusCode == CommonStatusCodes.SUCCESS) {
            // The cast to a non-null String throws if the message extra is absent.
            val messageFromContent = extras?.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String
            val matcher = REGEX_CONSECUTIVE_FOUR_DIGIT.matcher(messageFromContent)
            // find() takes the first run of four digits, so "Code 123456" yields "1234".
            if (matcher.find()) {
                otpString = matcher.group(0)
                autoOtpPublishSubject.onNext(Unit)
                // Setting the text fires the watcher, which enables continue; performClick then
                // emits the code through continueButtonObservable.
                otpEditText.setText(otpString)
                continueButton.performClick()
            }
        }
        if (smsReceiver != null) {
            context.unregisterReceiver(smsReceiver)
        }
    }
    private fun createResendOtpObservable() : Observable<Unit> {
        // The click listener is installed when this is subscribed, so clicks made before any
        // subscription emit nothing.
        return Observable.create { emitter ->
            resendOtpTextView.setOnClickListener {
                emitter.onNext(Unit)
            }
        }
    }

    private fun createContinueButtonObservable() : Observable<String> {
        return Observable.create {
            continueButton.setOnClickListener { _->
                Log.d("clicked", "nextButton")
                it.onNext(otpString)
            }
        }
    }

    private fun getBackButtonClickObservable() : Observable<Unit> {
        return Observable.create<Unit> { emitter ->
            backButton.setOnClickListener {
                 emitter.onNext(Unit)
            }
        }
    }

    /**
     * Expects at least five characters, since substring(5) throws on shorter input; "1234567890"
     * is shown as "12345 67890".
     */
    fun setPhoneNumber(phone: String) {
        phoneNumber = phone
        // Shown with a space after the first five digits
        phoneNumber = phoneNumber!!.substring(0, 5) + " " +  phoneNumber!!.substring(5)
        autoVerifyHeading.text = String.format(context.getString(R.string.enter_4_digit_code), phoneNumber)
    }
}
