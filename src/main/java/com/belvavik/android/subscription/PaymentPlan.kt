/*
 * Describes a chosen plan as published on planPubSub; discount and percentOff are nullable,
 * mutable and default to 0.
 */
package com.belvavik.android.subscription

data class PaymentPlan(
    val planName: String,
    val planAmount: String,
    val subscriptionPackageId: Int,
    var discount: Int? = 0,
    var percentOff: Int? = 0,
    val couponCode: String,
    val referralRewardApplied: Boolean
)
