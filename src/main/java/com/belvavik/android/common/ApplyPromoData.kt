/*
 * Holds what a promo code resolves to: coupon and discount types, a minimum amount and the
 * subscription packages it covers.
 */
package com.belvavik.android.common

data class ApplyPromoData(
    val couponCode: String,
    val couponTypeDisplay: String,
    val couponType: String,
    val couponTypeId: Int,
    val discountTypeDisplay: String,
    val discountType: String,
    val discountTypeId: Int,
    val isActive: Boolean,
    val validOnMinAmount: Int,
    val subscriptionPackages: List<ApplyPromoPackageData>
)
