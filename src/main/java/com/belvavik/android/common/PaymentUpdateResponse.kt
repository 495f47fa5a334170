/*
 * Carries a payment update result through an Android Parcel: an int status, a long
 * subscriptionValidUpto and a nested PaymentUpdateData. writeToParcel writes these fields in that
 * order, and CREATOR reads them back in the same order, so both sides must change together.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class PaymentUpdateResponse(
    val status: Int,
    val subscriptionValidUpto: Long,
    val data: PaymentUpdateData ) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PaymentUpdateResponse> {
            override fun createFromParcel(parcel: Parcel) = PaymentUpdateResponse(
                    parcel.readInt(),
                    parcel.readLong(),
                    PaymentUpdateData.CREATOR.createFromParcel(parcel))
            override fun newArray(size: Int): Array<PaymentUpdateResponse?> = arrayOfNulls(size)
        }
    }
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeInt(status)
        parcel.writeLong(subscriptionValidUpto)
        // The nested object is written inline with no null marker, so createFromParcel reads it
        // straight after the long.
        data.writeToParcel(parcel, 0)
    }
    override fun describeContents() = 0
}
