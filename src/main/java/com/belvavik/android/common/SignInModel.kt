/*
 * Carries sign-in fields that Gson maps from the mobile_number and otp JSON keys, and that can
 * pass between Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel must
 * keep the same field order: two optional longs, a nullable string, then a boolean.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SignInModel
(
    @SerializedName(value = "mobile_number")
    val mobileNumber: Long?,
    @SerializedName(value = "otp")
    val otp: Long?,
    var clientId: String?,
    var waconsent: Boolean
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each nullable long is written as a 1/0 presence int, followed by the value only when
        // present; for example, otp=null writes just 0.
        if (mobileNumber != null) {
            parcel.writeInt(1)
            parcel.writeLong(mobileNumber)
        } else {
            parcel.writeInt(0)
        }
        if (otp != null) {
            parcel.writeInt(1)
            parcel.writeLong(otp)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(clientId)
        parcel.writeInt(if (waconsent) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SignInModel> {
        override fun createFromParcel(parcel: Parcel): SignInModel {
            // Kotlin evaluates these arguments left to right, so each presence int is read just
            // before the value it guards.
            return SignInModel(
                if (parcel.readInt() != 0) parcel.readLong() else null,
                if (parcel.readInt() != 0) parcel.readLong() else null,
                parcel.readString(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<SignInModel?> {
            return arrayOfNulls(size)
        }
    }
}
