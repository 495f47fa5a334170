/*
 * Serializable holder of two string lists, each starting as an empty ArrayList.
 */
package com.belvavik.android.common

import java.io.Serializable
import java.util.ArrayList

class FinalActivities: Serializable {
    var midActivities: List<String> = ArrayList()
    var endActivities: List<String> = ArrayList()
}
