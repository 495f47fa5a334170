/*
 * Pairs an integer status with a mutable TransationData payload.
 */
package com.belvavik.android.common

data class TransactionIdResponse(
	val status: Int,
	var data: TransationData,
)
