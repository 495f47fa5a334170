/*
 * Referral validation payload where Gson reads referral_id and referral_type into renamed fields
 * and matches the rest by field name.
 */
package com.belvavik.android.common

import com.google.gson.annotations.SerializedName

data class ValidateReferalData(
    @SerializedName("referral_id")
    val referralId: Int,
    val uuid: String,
    @SerializedName("referral_type")
    val referalType: String,
    val code: String,
    val message: String
)
