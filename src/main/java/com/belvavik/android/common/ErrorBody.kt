/*
 * Pairs an error flag with its accompanying message text.
 */
package com.belvavik.android.common

data class ErrorBody(val error:Boolean, val message:String)
