/*
 * Wraps a single Activities value so it can be passed through a Parcel. writeToParcel hands the
 * whole job to the nested value. CREATOR rebuilds it with the creator that parcelize generates for
 * Activities, so its format is set entirely by that class.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class PendingActivities(
    val data: Activities) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PendingActivities> {
            override fun createFromParcel(parcel: Parcel) = PendingActivities(
                    parcelableCreator<Activities>().createFromParcel(parcel))
            override fun newArray(size: Int): Array<PendingActivities?> = arrayOfNulls(size)
        }
    }
    override fun writeToParcel(parcel: Parcel, i: Int) {
        data.writeToParcel(parcel, 0)
    }
    override fun describeContents() = 0
}
