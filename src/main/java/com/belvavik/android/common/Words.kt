/*
 * Parcels one word with its optional image URL and level, writing three strings that CREATOR reads
 * back in the same order.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class Words(val word: String,val word_img_url: String? = "", val word_level: String): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(word)
        parcel.writeString(word_img_url)
        parcel.writeString(word_level)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Words> {
        override fun createFromParcel(parcel: Parcel): Words {
            // Only word_img_url may come back null; a null word or level would throw here.
            return Words(parcel.readString()!!,parcel.readString(),parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Words?> {
            return arrayOfNulls(size)
        }
    }
}
