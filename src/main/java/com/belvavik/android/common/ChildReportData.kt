/*
 * Parcelable wrapper around one OverAllReport that adds no fields of its own, handing both writing
 * and reading to the report's own parcel code.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class ChildReportData(
    val data:OverAllReport
):Parcelable{
    override fun describeContents(): Int =0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
         data.writeToParcel(parcel,0)
    }
    companion object{
        @JvmField
        val CREATOR = Creator()
    }
    class Creator : Parcelable.Creator<ChildReportData> {
        override fun createFromParcel(parcel: Parcel): ChildReportData {
              // The parcel holds only the report's fields, so reading them back in the order the
              // report wrote them is enough.
              val overAllReport = OverAllReport.CREATOR.createFromParcel(parcel)
            return ChildReportData(overAllReport)
        }

        override fun newArray(size: Int): Array<ChildReportData?> {
           return arrayOfNulls(size)
        }

    }

}
