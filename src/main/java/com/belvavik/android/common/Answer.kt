/*
 * Serializable answer set holding a nullable option list, its type and count.
 */
package com.belvavik.android.common

import java.io.Serializable

open class Answer : Serializable {
    var answers: List<AnswerOptions>? = null
    var answerType: String? =""
    var answerCount: Int? = 0
}
