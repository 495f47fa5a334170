/*
 * Adds two optional Word slots to ActivityResponse, both null until set.
 */
package com.belvavik.android.common

import java.io.Serializable

class DragImage:ActivityResponse(), Serializable{
    var word:Word? =  null
    var secondWord:Word? =  null
}
