/*
 * Pairs an error flag with a message describing the failure.
 */
package com.belvavik.android.common

data class AuthErrorResponse(val error: Boolean, val message: String)
