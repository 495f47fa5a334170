/*
 * Wraps an ApplyReferalData payload with an error flag, status code and message.
 */
package com.belvavik.android.common

data class ApplyReferalResponse(
    val isError: Boolean,
    val status: Int,
    val message: String,
    val data: ApplyReferalData
)
