/*
 * Moves a type label and its list of Words through an Android Parcel; writeToParcel and
 * CREATOR.createFromParcel must handle the same fields in the same order, with each entry handed
 * to the Words parceling code.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class WordTypeData(
    val type: String,
    val words: ArrayList<Words>,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeInt(words.size)
        words.forEach {
            it.writeToParcel(parcel,0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WordTypeData> {
        override fun createFromParcel(parcel: Parcel): WordTypeData {
            val type = parcel.readString()!!
            // The word list is written as its size followed by each entry
            var count = parcel.readInt()
            val words = ArrayList<Words>(count)
            while (count != 0) {
                // Each call consumes exactly what one Words.writeToParcel wrote, keeping entries
                // in their original order.
                words.add(Words.CREATOR.createFromParcel(parcel))
                count--
            }
            return WordTypeData(type, words)
        }

        override fun newArray(size: Int): Array<WordTypeData?> {
            return arrayOfNulls(size)
        }
    }

}
