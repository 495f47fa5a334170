/*
 * Declares one callback, getProfileChange, which takes no arguments and returns nothing.
 */
package com.belvavik.android.media

interface LanguageChangeProvider {
    fun getProfileChange()
}
