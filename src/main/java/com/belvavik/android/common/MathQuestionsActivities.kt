/*
 * Serializable holder for a list of endQuestions strings, empty by default.
 */
package com.belvavik.android.common

import java.io.Serializable

open class MathQuestionsActivities : Serializable {

    var endQuestions: List<String> = ArrayList()

}
