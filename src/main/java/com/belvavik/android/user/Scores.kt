/*
 * Holds four integer scores that Gson fills from the JSON keys in the annotations and that Android
 * can pass between components as a Parcelable. Writing and reading both use one fixed field order,
 * so a rebuilt instance gets each value back in its own field.
 */
package com.belvavik.android.user

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Scores(
        @SerializedName("CLL")
        val cll: Int,
        @SerializedName("M")
        val m: Int,
        @SerializedName("KU")
        val ku: Int,
        @SerializedName("PSHE")
        val pshe: Int) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Scores> = Creator()

        }

    class Creator : Parcelable.Creator<Scores> {
        override fun createFromParcel(`in`: Parcel): Scores {
            // The four reads must follow the order of the writes in writeToParcel; a change on
            // only one side would move values into the wrong fields.
            return Scores(`in`.readInt(), `in`.readInt(), `in`.readInt(), `in`.readInt())
        }

        override fun newArray(size: Int): Array<Scores?> {
            return arrayOfNulls(size)
        }
    }

    override fun
            describeContents(): Int {
        return 0
        }

    override fun
            writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(cll)
        parcel.writeInt(m)
        parcel.writeInt(ku)
        parcel.writeInt(pshe)
        }
}
