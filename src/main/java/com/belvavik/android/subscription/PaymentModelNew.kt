/*
 * Carries the details of one payment request, the item type published on paymentPubSub; only
 * amount can be reassigned.
 */
package com.belvavik.android.subscription

data class PaymentModelNew(
    val mobileNumber: String,
    var amount: String,
    val planName: String,
    val userName: String,
    val userEmail: String,
    val subscriptionPackageId: Int,
    val discount: Int,
    val couponCode: String,
    val referralRewardApplied: Boolean
)
