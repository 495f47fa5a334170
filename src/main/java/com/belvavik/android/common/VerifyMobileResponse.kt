/*
 * A reply carrying a phone number, status and details, where only error and message are nullable.
 */
package com.belvavik.android.common

data class VerifyMobileResponse(val phone: String, val status: String, val details: String, val error: Boolean?, val message: String?)
