/*
 * Flattens a child id and its practice activity statuses into a Parcel and rebuilds them: the id,
 * then the list length, then each status in list order, so reading must follow that sequence
 * exactly.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class LearnbyPracticeActivitiesNew(
    val child_id: Int,
    val activities: List<LearnbyPracticeActivityStatus>
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(child_id)
        // This count tells createFromParcel how many statuses to read; an empty list writes 0 and
        // comes back empty.
        parcel.writeInt(activities.size)
        for(item in activities) {
            item.writeToParcel(parcel,0);
        }
    }

    companion object CREATOR : Parcelable.Creator<LearnbyPracticeActivitiesNew> {
        override fun createFromParcel(parcel: Parcel): LearnbyPracticeActivitiesNew {
            val childId = parcel.readInt()
            val size = parcel.readInt()
            val activities: MutableList<LearnbyPracticeActivityStatus> = ArrayList(size)
            for (i in 0 until size) {
                activities.add(LearnbyPracticeActivityStatus.CREATOR.createFromParcel(parcel))
            }
            return LearnbyPracticeActivitiesNew(childId, activities)
        }

        override fun newArray(size: Int): Array<LearnbyPracticeActivitiesNew?> {
            return arrayOfNulls(size)
        }
    }
}
