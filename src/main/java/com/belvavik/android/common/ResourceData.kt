/*
 * Serializable wrapper whose implementations hand back a value of type T through get.
 */
package com.belvavik.android.common

import java.io.Serializable

interface ResourceData<T> : Serializable {
    fun get() :T
}
