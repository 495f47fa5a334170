/*
 * Groups a transaction id, a payment id, an amount and a payable amount.
 */
package com.belvavik.android.common

data class TransationData(val txnId: String, val paymentId: Int, val amount: Int, val payableAmount: Int)
