/*
 * Models the data block of a referral result, mapping snake_case JSON keys with Gson.
 */
package com.belvavik.android.common

import com.google.gson.annotations.SerializedName

/**
 * Unannotated fields (uuid, name, code, message) rely on Gson matching JSON keys by property name.
 */
data class ApplyReferalData(
    @SerializedName("user_referral_id")
    val userReferalId: Int,

    @SerializedName("user_id")
    val userId: Int,

    val uuid: String,

    @SerializedName("referred_by_id")
    val referedById: Int,

    @SerializedName("referral_id")
    val referralId: Int,

    val name: String,
    val code: String,
    val message: String
)
