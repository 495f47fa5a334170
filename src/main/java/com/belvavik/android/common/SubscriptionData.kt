/*
 * Subscription details that pass between Android components as a Parcelable. writeToParcel and
 * createFromParcel use the same order: two strings, two longs, then two booleans stored as ints.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class SubscriptionData(
    val subscriptionPackage: String,
    val subscriptionPackageType: String,
    val validFrom: Long,
    val validUpto: Long,
    val hasExpired: Boolean,
    val isPaymentAllowed: Boolean
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(subscriptionPackage)
        parcel.writeString(subscriptionPackageType)
        parcel.writeLong(validFrom)
        parcel.writeLong(validUpto)
        // Booleans are stored as 1 for true and 0 for false, and reading treats any nonzero int as
        // true.
        parcel.writeInt(if (hasExpired) 1 else 0)
        parcel.writeInt(if (isPaymentAllowed) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SubscriptionData> {
        override fun createFromParcel(parcel: Parcel): SubscriptionData {
            return SubscriptionData(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readLong(),
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<SubscriptionData?> {
            return arrayOfNulls(size)
        }
    }
}
