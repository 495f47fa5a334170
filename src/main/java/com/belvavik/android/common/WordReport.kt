/*
 * A hand-written Parcelable report for one word: its id, text, type, status and a list of
 * ActivityReport entries. writeToParcel writes the id, three strings, the activity count and then
 * each activity, and createFromParcel reads them back in that same order.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class WordReport(val word_id:Int,
                      val word:String,
                      val word_type:String,
                      val status:String,
                      val activities:List<ActivityReport>) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(word_id)
        parcel.writeString(word)
        parcel.writeString(word_type)
        parcel.writeString(status)
        parcel.writeInt(activities.size)
        activities.forEach {
            it.writeToParcel(parcel,0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WordReport> {
        override fun createFromParcel(parcel: Parcel): WordReport {
            val id = parcel.readInt()
            // The !! requires all three strings to be non-null in the parcel, matching the
            // non-null properties.
            val word = parcel.readString()!!
            val type = parcel.readString()!!
            val status = parcel.readString()!!
            // The count sets how many ActivityReport entries to read; each is built with the
            // creator that parcelableCreator finds for ActivityReport.
            var size = parcel.readInt()
            val activities = arrayListOf<ActivityReport>()
            while(size!=0) {
                activities.add(parcelableCreator<ActivityReport>().createFromParcel(parcel))
                --size
            }
            return WordReport(id,word,type,status,activities)
        }

        override fun newArray(size: Int): Array<WordReport?> {
            return arrayOfNulls(size)
        }
    }
}
