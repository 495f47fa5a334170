/*
 * Writes one activity status to a Parcel as two ints, a long and a nullable string, and reads them
 * back in the same order; the list wrapper calls these methods once per element inside its own
 * parcel.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class LearnbyPracticeActivityStatus(
    val activityId: Int,
    val englishPracticeActivityId: Int,
    val lastAttemptedAt: Long,
    val answer: String?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(activityId)
        parcel.writeInt(englishPracticeActivityId)
        parcel.writeLong(lastAttemptedAt)
        // A null answer is written as null and comes back as null from readString.
        parcel.writeString(answer)
    }

    companion object CREATOR : Parcelable.Creator<LearnbyPracticeActivityStatus> {
        override fun createFromParcel(parcel: Parcel): LearnbyPracticeActivityStatus {
            return LearnbyPracticeActivityStatus(
                activityId = parcel.readInt(),
                englishPracticeActivityId = parcel.readInt(),
                lastAttemptedAt = parcel.readLong(),
                answer = parcel.readString()
            )
        }


        override fun newArray(size: Int): Array<LearnbyPracticeActivityStatus?> {
            return arrayOfNulls(size)
        }
    }


}
