/*
 * Parcelable snapshot of one activity's ids, last attempt time and actions.
 */
package com.belvavik.android.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ActivityStatus(
    val activityId: Int,
    val childActivityId: Int,
    val lastAttemptedAt: Long,
    val actions: List<String>?
): Parcelable {

}
