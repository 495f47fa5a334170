/*
 * Declares auth navigation and referral event streams: OTP screens receive a registration model,
 * home navigation a sign-in model, and referral validation a code string.
 */
package com.belvavik.android.auth

import com.belvavik.android.common.ApplyReferalCode
import com.belvavik.android.common.MobileRegistrationModel
import com.belvavik.android.common.SignInModel
import io.reactivex.subjects.PublishSubject

interface NavigationProvider {
    /**
     * Each default here creates a new subject per call, so emitters and subscribers connect only
     * through an overriding, stored instance.
     */
    fun navigateToOtpVerifyFragmentPublishSubject(): PublishSubject<MobileRegistrationModel> = PublishSubject.create<MobileRegistrationModel>()
    fun resendOtpPublishSubject(): PublishSubject<MobileRegistrationModel> = PublishSubject.create()
    fun navigateToHomeActivityAfterOtpVerify(): PublishSubject<SignInModel> = PublishSubject.create<SignInModel>()
    fun navigateToLastFragmentViewPublishSubject() = PublishSubject.create<Unit>()
    fun validateReferralCode(): PublishSubject<String> = PublishSubject.create()
    fun applyReferralCode(): PublishSubject<ApplyReferalCode> = PublishSubject.create()

    // Login without otp

   fun  loginWithoutOtpPublishSubject() = PublishSubject.create<Unit>()
}
