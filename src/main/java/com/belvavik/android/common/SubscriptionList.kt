/*
 * Describes one referral reward entry and parcels it field by field, with days and amount optional
 * and the other fields required. createFromParcel reads the fields back in exactly the write
 * order, so adding a field means changing both methods together.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class SubscriptionList(
    val referralRewardType: String,
    val rewardDate: String,
    val days: Int? = null,
    val amount: Int? = null,
    val earnedFor: Int,
    val status: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(referralRewardType)
        parcel.writeString(rewardDate)
        // Each optional int gets a presence flag first: days=30 with amount=null writes 1, 30, 0,
        // and reading that back yields days=30 and amount=null.
        if (days != null) {
            parcel.writeInt(1)
            parcel.writeInt(days)
        } else {
            parcel.writeInt(0)
        }
        if (amount != null) {
            parcel.writeInt(1)
            parcel.writeInt(amount)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(earnedFor)
        parcel.writeString(status)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SubscriptionList> {
        override fun createFromParcel(parcel: Parcel): SubscriptionList {
            // The arguments are evaluated left to right, so each flag is read before the value it
            // guards.
            return SubscriptionList(
                parcel.readString()!!,
                parcel.readString()!!,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readInt(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<SubscriptionList?> {
            return arrayOfNulls(size)
        }
    }
}
