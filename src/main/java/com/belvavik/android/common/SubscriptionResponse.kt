/*
 * Wraps a message, a status code and one SubscriptionData, and parcels the nested data inline
 * after the first two fields.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class SubscriptionResponse (val message: String,
                         val status: Int,
                         val data: SubscriptionData
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(message)
        parcel.writeInt(status)
        // The nested object's fields are written directly, with no class name, so reading must
        // call SubscriptionData.createFromParcel at this same point.
        data.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SubscriptionResponse> {
        override fun createFromParcel(parcel: Parcel): SubscriptionResponse {
            return SubscriptionResponse(
                parcel.readString()!!,
                parcel.readInt(),
                SubscriptionData.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<SubscriptionResponse?> {
            return arrayOfNulls(size)
        }
    }
}
