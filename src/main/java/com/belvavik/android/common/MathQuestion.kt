/*
 * Serializable question record: the numeric ids and choice count are nullable and start at 0,
 * while choiceObject and questionObj start as null.
 */
package com.belvavik.android.common

import java.io.Serializable

open class MathQuestion: Serializable {

    var questionType: String = ""

    var questionId: Int? = 0

    var choiceCount: Int? = 0

    var optionLayout: String = ""

    var choiceObject: List<MathChoiceObject>? = null

    var questionObj: QuestionObj? = null

    var audio: String = ""

    var childQuestionId: Int? = 0

}
