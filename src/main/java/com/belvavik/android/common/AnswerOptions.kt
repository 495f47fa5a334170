/*
 * Serializable, open record of one answer option, its text and type, plus word, audio and spelling
 * URL fields in En, EnHi and Hi forms.
 */
package com.belvavik.android.common

import java.io.Serializable

open class AnswerOptions(
)  : Serializable{
    /**
     * Unlike the other fields, isActive defaults to null, so unset differs from false.
     */
    var isActive: Boolean?=null
    var answerId: Int? = 0
    var option: String? = ""
    var optionText: String?=""
    var optionType: String?=""
    var wordAudioUrlEn: String?=""
    var wordAudioUrlEnHi: String?=""
    var wordSpellUrl: String?=""
    var wordAudioUrlHi: String?=""
    var wordEn: String?=""
    var wordHi: String?=""
}
