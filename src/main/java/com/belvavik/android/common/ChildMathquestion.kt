/*
 * Open, Serializable holder of a child id (default 0) and its question list (default null).
 */
package com.belvavik.android.common

import java.io.Serializable

open class ChildMathquestion:Serializable{
    var childQuestions:List<out MathQuestion> ?=null
    var childId:Int?=0
}
