/*
 * Models one subscription package for Gson, which fills discountedPrice from the JSON key amount;
 * every field is a nullable var, most with a zero, empty or null default.
 */
package com.belvavik.android.common

import com.google.gson.annotations.SerializedName

data class PackageModel(
    var subscriptionPackageId: Int?,
    var discount: Int? = 0,
    var subscriptionPackageType: String?,
    var subscriptionPackage: String? = "",
    var originalPrice: Int? = 0,
    @SerializedName("amount")
    var discountedPrice: Int?,
    var percentageOff: Int?,
    var couponCode: String? = "",
    var referredBy: Int? = null,
    var referralRewardApplied: Boolean? = null,
    var validity: Int? = 0,
    var finalAmount: Int? = 0
)
