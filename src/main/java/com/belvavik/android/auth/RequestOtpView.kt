/*
 * A FrameLayout that inflates a phone-number and referral-code sign-up screen and reports the
 * user's taps as RxJava Observables. Each Observable is built in init with Observable.create, and
 * its subscribe block is what sets the click listener, so the listener exists only once something
 * subscribes. The Sign Up button is enabled only when the phone text is exactly
 * PHONE_NUMBER_LENGTH characters long. After handling referalValidateObservable, the caller should
 * call applySuccess or applyFailed, and a tap on the remove button puts the referral controls back
 * to their apply state.
 */
package com.belvavik.android.auth

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.belvavik.android.R

import io.reactivex.Observable

import kotterknife.bindView

class RequestOtpView : FrameLayout {
    private val signUpButton: Button by bindView(R.id.sign_up)
    private val phoneEditText: EditText by bindView(R.id.phoneEditText)
    private val backButton: ImageView by bindView(R.id.backButton)
    private val doItLaterTextView: TextView by bindView(R.id.doItLaterTextView)
    private val referalCodeText: EditText by bindView(R.id.referalCodeText)
    private val removeReferalButton: ImageView by bindView(R.id.removeReferalButton)
    private val applyReferalButton: TextView by bindView(R.id.applyReferalButton)
    private val referalErrorMessage: TextView by bindView(R.id.referalErrorMessage)
    private val PHONE_NUMBER_LENGTH = 10
    val signUpClickObservable: Observable<Pair<View, String>>
    val backButtonObservable: Observable<Unit>
    val loginWithoutOtpObservable: Observable<Unit>
    val referalValidateObservable: Observable<Pair<View, String>>
    val removeReferralObservable: Observable<Unit>

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * setUpView runs first because every bindView field looks its view up in the inflated layout,
     * and the listeners set below need those views.
     */
    init {
        setUpView()
        signUpClickObservable = getButtonClickObservable()
        backButtonObservable = getBackButtonClickObservable()
        loginWithoutOtpObservable = getLoginWithoutOtpObservableClickObservable()
        referalValidateObservable = getValidateReferalButtonClickObservable()
        removeReferralObservable = getRemoveReferralCode()
        phoneEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, start: Int, p2: Int, p3: Int) {
            }

            // The transparent drawable keeps the trailing drawable slot filled while the field is
            // empty, so the touch listener below still finds a drawable at index 2.
            override fun onTextChanged(p0: CharSequence?, start: Int, p2: Int, p3: Int) {
                if (p0 != null) {
                    if (p0.isNotEmpty()) {
                        phoneEditText.setCompoundDrawablesWithIntrinsicBounds(
                                null, null, resources.getDrawable(R.drawable.close), null)


                    } else {
                        phoneEditText.setCompoundDrawablesWithIntrinsicBounds(
                                null, null, resources.getDrawable(R.drawable.transparent_drawable), null)
                    }

                    // This compares raw character count, so spaces or dashes count too: 9
                    // characters disables the button, 10 enables it, and 11 disables it again.
                    signUpButton.setEnabled(PHONE_NUMBER_LENGTH.equals(p0.length))
                }
            }

            override fun afterTextChanged(p0: Editable?) {
            }

        })
        // Tapping the trailing (clear) drawable empties the phone field
        phoneEditText.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    // Index 2 is the right-hand compound drawable, and a release whose rawX lies
                    // within that drawable's width of the field's right edge counts as a tap on
                    // the clear icon.
                    if (event.rawX >= phoneEditText.right - phoneEditText.compoundDrawables.get(2).bounds.width()) {
                        phoneEditText.text.clear()
                        // Returning true consumes the release, so the EditText does not handle
                        // that tap itself.
                        return true
                    }
                }
                return false
            }
        })
    }

    private fun getReferalCode(): String {
        return referalCodeText.text.toString()
    }

    private fun getLoginWithoutOtpObservableClickObservable(): Observable<Unit> {
        // The Observable emits Unit on each tap and never completes or errors, and a later
        // subscription replaces the listener set by an earlier one.
        return Observable.create<Unit> { emitter ->
            doItLaterTextView.setOnClickListener({
                emitter.onNext(Unit)
            })
        }
    }

    private fun getButtonClickObservable(): Observable<Pair<View, String>> {
        return Observable.create<Pair<View, String>> { emitter ->
            signUpButton.setOnClickListener({
                // The phone number is read when the button is tapped, not when the Observable is
                // subscribed.
                emitter.onNext(Pair(it, getPhoneNumber()))
            })
        }
    }

    private fun getBackButtonClickObservable(): Observable<Unit> {
        return Observable.create<Unit> { emitter ->
            backButton.setOnClickListener({
                emitter.onNext(Unit)
            })
        }
    }

    private fun getValidateReferalButtonClickObservable(): Observable<Pair<View, String>> {
        return Observable.create<Pair<View, String>> { emitter ->
            applyReferalButton.setOnClickListener({

                // This emits whatever is in the referral field when the button is tapped, without
                // checking it first.
                emitter.onNext(Pair(it, getReferalCode()))
            })
        }
    }

    private fun getRemoveReferralCode(): Observable<Unit> {
        return Observable.create<Unit> { emitter ->
            removeReferalButton.setOnClickListener({
                // The UI is reset before emitting, so subscribers already see an empty code field
                // and an enabled Apply button.
                removeReferalButton.visibility = View.GONE
                referalCodeText.text.clear()
                referalErrorMessage.visibility = View.GONE
                applyReferalButton.visibility = View.VISIBLE
                applyReferalButton.setText(resources.getString(R.string.apply_button_text))
                applyReferalButton.setEnabled(true)

                emitter.onNext(Unit)
            })
        }
    }

    /**
     * This shows the fixed invalid-code string in red, not the passed text. Apply is hidden and
     * disabled, so removing the code is the only way back to an editable state.
     */
    fun applyFailed(errorMessage: String) {

        // INVISIBLE, unlike GONE, keeps the button's space in the layout so the row does not
        // shift.
        applyReferalButton.visibility = View.INVISIBLE
        referalErrorMessage.visibility = View.VISIBLE
        referalErrorMessage.text = resources.getString(R.string.invalid_code)
        referalErrorMessage.setTextColor(getResources().getColor(R.color.red))
        applyReferalButton.setEnabled(false)
        removeReferalButton.visibility = View.VISIBLE
    }

    /**
     * This matches applyFailed except that it shows the fixed valid-code string in blue.
     */
    fun applySuccess(successMessage: String) {
        referalErrorMessage.visibility = View.VISIBLE
        referalErrorMessage.setTextColor(getResources().getColor(R.color.cerulean_blue))
        referalErrorMessage.text = resources.getString(R.string.code_is_valid)
        applyReferalButton.visibility = View.INVISIBLE
        applyReferalButton.setEnabled(false)
        removeReferalButton.visibility = View.VISIBLE

    }

    private fun getPhoneNumber(): String {
        return phoneEditText.text.toString()
    }

    private fun setUpView() {
        val inflater = LayoutInflater.from(context)
        // Inflating with attachToRoot false and then calling addView makes the layout's root the
        // only child of this view.
        addView(inflater.inflate(R.layout.layout_request_otp_screen, this, false))
    }
}
