/*
 * A status and message reply whose data field defaults to null.
 */
package com.belvavik.android.common

data class UpdateCashVoucherResponse(val status: Int, val message: String,  val data: UpdateCashVoucherData ?= null)
