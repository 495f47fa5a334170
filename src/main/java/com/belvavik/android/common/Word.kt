/*
 * A mutable, serializable word record holding ids, a type, a priority, an active flag, text
 * variants and media URLs. Every field is nullable but starts at zero, an empty string or false.
 */
package com.belvavik.android.common

import java.io.Serializable

open class Word : Serializable {
    var wordId:Int? = 0
    var word:String? = ""
    var wordType:String? = ""
    var wordPriority:Int? = 0
    var isActive:Boolean? = false
    var wordResourceId:Int? = 0
    var wordImgUrl:String? = ""
    var wordAudioUrlEn:String? = ""
    var wordAudioUrlEnHi:String? = ""
    var wordSpellUrl:String? = ""
    var wordAudioUrlHi:String? = ""
    var wordEn:String? = ""
    var wordHi:String? = ""
}
