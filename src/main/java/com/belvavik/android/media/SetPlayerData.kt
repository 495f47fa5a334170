/*
 * Pairs an activity response with the activity that will use it.
 */
package com.belvavik.android.media

import android.app.Activity
import com.belvavik.android.common.ActivityResponse

data class SetPlayerData(
    val activityReponse: ActivityResponse,
    val activity: Activity
)
