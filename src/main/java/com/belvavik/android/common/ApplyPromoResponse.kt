/*
 * Carries a promo lookup's status and message, and its data is nullable and mutable, so callers
 * must null-check it.
 */
package com.belvavik.android.common

data class ApplyPromoResponse(val status: Int, val message: String, var data: ApplyPromoData? = null)
