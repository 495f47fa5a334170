/*
 * Holds a Long validity window and a subscription package string.
 */
package com.belvavik.android.common

data class UpdateCashVoucherData(val validFrom: Long, val validUpto: Long, val subscriptionPackage: String)
