/*
 * A referral validation reply that pairs an error flag, status and message with its data.
 */
package com.belvavik.android.common

data class ValidateReferalResponse(val isError: Boolean, val status: Int, val message: String, val data: ValidateReferalData)
