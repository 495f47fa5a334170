/*
 * Holds a list of endActivities strings that starts empty rather than null and can be appended to
 * directly.
 */
package com.belvavik.android.common

import java.io.Serializable

open class LearnByPracticeActivities : Serializable {
    var endActivities: MutableList<String> = mutableListOf()
}
