/*
 * Serializable holder for two optional HelpSpeeches values, one per property.
 */
package com.belvavik.android.common

import java.io.Serializable

open class SpeechType : Serializable {
    var en: HelpSpeeches? = null
    var hi: HelpSpeeches? = null
}
