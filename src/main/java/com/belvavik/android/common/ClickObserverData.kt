/*
 * Data class holding a single View reference.
 */
package com.belvavik.android.common

import android.view.View

data class ClickObserverData(
    val view: View
)
