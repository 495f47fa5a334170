/*
 * Carries a child id, two counts and a list of word reports. Writes them into a Parcel as three
 * ints, then the list length, then each report, and rebuilds them in that same order through
 * WordReport.CREATOR.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class OverAllReport(
        var child_id: Int,
        var activitie_count: Int,
        var word_count: Int,
        var report: List<WordReport>
):Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(child_id)
        parcel.writeInt(activitie_count)
        parcel.writeInt(word_count)
        // The stored counts are written separately from report.size, so they need not match the
        // list length. Only this size decides how many reports are read back.
        parcel.writeInt(report.size)
        for(item in report){
            item.writeToParcel(parcel,0);
        }
    }

    companion object CREATOR : Parcelable.Creator<OverAllReport>{
        override fun createFromParcel(parcel: Parcel): OverAllReport {
            val  childId = parcel.readInt()
            val  activitiesCount = parcel.readInt()
            val  wordCount = parcel.readInt()
            val size = parcel.readInt()
            val reports: MutableList<WordReport> = ArrayList(size)
            for (i in 0 until size) {
                reports.add(WordReport.CREATOR.createFromParcel(parcel))
            }
            return OverAllReport(child_id = childId, activitie_count = activitiesCount, word_count = wordCount,report = reports)
        }

        override fun newArray(size: Int): Array<OverAllReport?> {
            return  arrayOfNulls(size)
        }
    }
}
