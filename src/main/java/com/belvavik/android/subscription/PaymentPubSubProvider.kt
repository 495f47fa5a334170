/*
 * Declares the RxJava PublishSubject channels a host exposes so screens can signal navigation,
 * plan choice, cash-code and payment steps without referencing the host directly. Subscribers only
 * get values emitted after they subscribe, since a PublishSubject replays nothing.
 */
package com.belvavik.android.subscription

import com.belvavik.android.common.HashInfo

import io.reactivex.subjects.PublishSubject

interface PaymentPubSubProvider {
    val navigationPubSub: PublishSubject<String>
    val navigationLearningCurriculumScreen: PublishSubject<Unit>
    val navigationHomeScreen: PublishSubject<Unit>
    val backButtonPubSub: PublishSubject<Unit>
    val navigationCashCodeVoucher: PublishSubject<Unit>
    val navigationSubscription: PublishSubject<Unit>
    val upgradeNowPubSub: PublishSubject<Unit>
    val planPubSub: PublishSubject<PaymentPlan>
    /**
     * fetchPackages, updateCashCode and verifyCashCode are functions rather than properties, so
     * callers obtain those subjects by calling them.
     */
    fun fetchPackages(): PublishSubject<String>
    val promoPackgesPubSub: PublishSubject<String>
    val paymentPubSub: PublishSubject<PaymentModelNew>
    val paymentPayuPubSub: PublishSubject<HashInfo>
    val paymentGooglePayPubSub: PublishSubject<HashInfo>
    fun updateCashCode(): PublishSubject<String>
    fun verifyCashCode(): PublishSubject<String>
}
