/*
 * Wraps a subscription-list reply with an error flag, status code, message and optional data,
 * parcelled in a fixed field order that the Parcel constructor mirrors.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class SubscriptionsListResponse(
    val isError: Boolean,
    val status: Int,
    val message: String,
    var data: SubscriptionsListData? = null
) : Parcelable {
    /**
     * The message is asserted non-null with !!, so a parcel holding a null string there makes
     * construction throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readString()!!,
        if (parcel.readInt() != 0)
            SubscriptionsListData.CREATOR.createFromParcel(parcel)
        else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isError) 1 else 0)
        parcel.writeInt(status)
        parcel.writeString(message)
        // Non-null data is marked with 1 and then written in place, nesting
        // SubscriptionsListData's own layout inside this parcel.
        data?.also {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SubscriptionsListResponse> {
            override fun createFromParcel(parcel: Parcel): SubscriptionsListResponse {
                return SubscriptionsListResponse(parcel)
            }

            override fun newArray(size: Int): Array<SubscriptionsListResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
