/*
 * Parcelable bundle pairing child_id with a list of ActivityStatus entries.
 */
package com.belvavik.android.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Activities(
        val child_id: Int,
        val activities: List<ActivityStatus>
) : Parcelable {
}
