/*
 * Bundles a subscription check's error, visibility, remaining-days, status text and lock values.
 */
package com.belvavik.android.common

data class SubscriptionStatus(
    val error: Boolean,
    val showSubscription: Boolean,
    val daysRemaining: Int,
    val subscriptionStatus: String,
    val lock: Boolean
)
