/*
 * Declares three login voice-over trigger streams; each default returns a new subject per call
 * unless overridden.
 */
package com.belvavik.android.auth

import io.reactivex.subjects.PublishSubject

interface LoginVoiceOverProvider {
    fun playEnterNumberVOPublishSubject() = PublishSubject.create<Unit>()
    fun playSelectWhatsappVOPublishSubject() = PublishSubject.create<Unit>()
    fun playEnterOtpVOPublishSubject() = PublishSubject.create<Unit>()
}
