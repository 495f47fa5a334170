/*
 * Holds a payment's buyer and plan details; only amount can be reassigned.
 */
package com.belvavik.android.subscription

data class PaymentModel(
        val mobileNumber: String,
        var amount: String,
        val planName: String,
        val userName: String,
        val userEmail: String)
