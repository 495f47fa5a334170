/*
 * Carries a list of WordTypeData across a Parcel as an element count followed by each element in
 * list order.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class WordListData (
    val data : List<WordTypeData>) : Parcelable {
    /**
     * Each element is written with flags 0, whatever flags are passed in.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(data.size)
        data.forEach {
            it.writeToParcel(parcel,0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WordListData> {
        override fun createFromParcel(parcel: Parcel): WordListData {
            // The count written first decides how many WordTypeData reads follow, so the list
            // keeps its order; a count of zero gives an empty list.
            var size = parcel.readInt()
            val data = arrayListOf<WordTypeData>()
            while(size!=0) {
                data.add(WordTypeData.createFromParcel(parcel))
                size--
            }
            return WordListData(data)
        }

        override fun newArray(size: Int): Array<WordListData?> {
            return arrayOfNulls(size)
        }
    }
}
