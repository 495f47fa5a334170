/*
 * @Parcelize generates the Parcelable code, so this voucher code can pass through Bundles.
 */
package com.belvavik.android.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CashVoucherInfo(val cashVoucherCode: String) : Parcelable
