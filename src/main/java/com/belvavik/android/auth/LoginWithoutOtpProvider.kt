/*
 * Declares login event streams; implementers must supply three of them, and only the
 * back-navigation stream has a default.
 */
package com.belvavik.android.auth

import com.belvavik.android.common.MobileRegistrationModel
import com.belvavik.android.common.SignInModel
import io.reactivex.subjects.PublishSubject

interface LoginWithoutOtpProvider {
    fun signInWithOtpPublishSubject(): PublishSubject<SignInModel>
    fun resendOtpPublishSubject(): PublishSubject<MobileRegistrationModel>
    /**
     * The default creates a new subject on each call, so callers must share one instance to
     * connect.
     */
    fun navigateToLastFragmentViewPublishSubject() = PublishSubject.create<Unit>()
    fun navigateToVerifyOtpDialogFragment() : PublishSubject<MobileRegistrationModel>


}
