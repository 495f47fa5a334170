/*
 * Carries a mobile number as a Long. Gson maps it to the mobile_number key, and the Parcelable
 * methods write and read that single long.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class MobileRegistrationModel(
    @SerializedName("mobile_number")
    val mobileNumber: Long
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // This long is the only value written, so createFromParcel reads back exactly one long.
        parcel.writeLong(mobileNumber)
    }

    companion object CREATOR : Parcelable.Creator<MobileRegistrationModel> {
        override fun createFromParcel(parcel: Parcel): MobileRegistrationModel {
            return MobileRegistrationModel(parcel.readLong())
        }

        override fun newArray(size: Int): Array<MobileRegistrationModel?> {
            return arrayOfNulls(size)
        }
    }
}
