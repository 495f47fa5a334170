/*
 * Builds a typed view from data; bindView is an optional no-op hook.
 */
package com.belvavik.android.common

import android.view.View
import android.view.ViewGroup

interface ViewAdapter<T, R: ObservableView<*>> {

    fun getView(data:T, parent: ViewGroup) : R

    fun bindView(data:T, view: View) {

    }
}
