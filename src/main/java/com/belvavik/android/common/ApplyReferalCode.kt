/*
 * Pairs a referral code with a child id, and is Parcelable so it can travel in a Bundle or Intent.
 */
package com.belvavik.android.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ApplyReferalCode(
    val refcode: String, val childId: Int,
) : Parcelable
