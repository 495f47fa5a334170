/*
 * Packs a name, email, phone, coupon code, discount, package id and referral flag into a
 * Parcelable so Android components can pass it. writeToParcel and createFromParcel must keep the
 * same field order and types, because a Parcel is read back in the order it was written.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class TransactionInfo(
    val firstName: String,
    val email: String,
    val phone: Long,
    val couponCode: String,
    val discount: Int,
    val subscriptionPackageId: Int,
    val referralRewardApplied: Boolean): Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeString(firstName)
                writeString(email)
                writeLong(phone)
                writeString(couponCode)
                writeInt(discount)
                writeInt(subscriptionPackageId)
                // A Boolean is written as 1 for true and 0 for false, and createFromParcel reads
                // any nonzero value back as true.
                writeInt(if(referralRewardApplied) 1 else 0)
            }

        }
        override fun describeContents(): Int {
            return 0
        }
        companion object CREATOR : Parcelable.Creator<TransactionInfo> {
            override fun createFromParcel(parcel: Parcel): TransactionInfo {
                return with(parcel) { TransactionInfo(
                    readString()!!,
                    readString()!!,
                    readLong(),
                    readString()!!,
                    readInt(),
                    readInt(),
                    readInt()!=0
                )}
            }

            override fun newArray(size: Int): Array<TransactionInfo?> {
                return arrayOfNulls(size)
            }
        }
}
