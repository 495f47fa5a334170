/*
 * Callback that receives the clicked view and its position for item clicks.
 */
package com.belvavik.android.common

import android.view.View

interface OnItemClickListener {
    fun onItemClick(v: View, position: Int)

}
