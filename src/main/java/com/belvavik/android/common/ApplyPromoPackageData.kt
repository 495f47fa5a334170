/*
 * Gives one subscription package's price under a promo, and Gson fills discountedPrice from the
 * JSON key finalAmount.
 */
package com.belvavik.android.common

import com.google.gson.annotations.SerializedName

data class ApplyPromoPackageData(val subscriptionPackageId: Int, val subscriptionType: String, val amount: Int,
                                 val discount: Int, @SerializedName("finalAmount") val discountedPrice: Int)
