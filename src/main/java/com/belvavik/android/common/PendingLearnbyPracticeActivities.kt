/*
 * Wraps a single LearnbyPracticeActivitiesNew value for parceling and adds no bytes of its own.
 * Writing goes to the nested object's writeToParcel and reading to its CREATOR, so the two must
 * consume exactly the same fields.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class PendingLearnbyPracticeActivities(
    val data: LearnbyPracticeActivitiesNew) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PendingLearnbyPracticeActivities> {
            override fun createFromParcel(parcel: Parcel) = PendingLearnbyPracticeActivities(
                    LearnbyPracticeActivitiesNew.CREATOR.createFromParcel(parcel))
            override fun newArray(size: Int): Array<PendingLearnbyPracticeActivities?> = arrayOfNulls(size)
        }
    }
    override fun writeToParcel(parcel: Parcel, i: Int) {
        data.writeToParcel(parcel, 0)
    }
    override fun describeContents() = 0
}
