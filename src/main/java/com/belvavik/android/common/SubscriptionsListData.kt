/*
 * Carries subscription items with earned days and cashback and flattens them into a Parcel for
 * passing between Android components; the Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class SubscriptionsListData(
        val items: List<SubscriptionList>? = null,
        val earnedDays: Int,
        val earnedCashback: Int

) : Parcelable {
        constructor(parcel: Parcel) : this(
                // presence flag, then item count followed by the items
                if (parcel.readInt() != 0)
                        List(parcel.readInt()) { SubscriptionList.CREATOR.createFromParcel(parcel) }
                else null,
                parcel.readInt(),
                parcel.readInt()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                // A null list writes a single 0 and no count, while an empty list writes 1 then 0,
                // so null and empty stay distinct after a round trip.
                items?.also {
                        parcel.writeInt(1)
                        parcel.writeInt(it.size)
                        for (item in it) {
                                item.writeToParcel(parcel, 0)
                        }
                } ?: parcel.writeInt(0)
                // Both integers follow the item block; reordering them here without changing the
                // constructor would shift every later read.
                parcel.writeInt(earnedDays)
                parcel.writeInt(earnedCashback)
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<SubscriptionsListData> {
                        override fun createFromParcel(parcel: Parcel): SubscriptionsListData {
                                return SubscriptionsListData(parcel)
                        }

                        override fun newArray(size: Int): Array<SubscriptionsListData?> {
                                return arrayOfNulls(size)
                        }
                }
        }
}
