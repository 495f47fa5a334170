/*
 * Response pairing a fixed message with a reassignable ChildModel.
 */
package com.belvavik.android.common

import com.belvavik.android.user.ChildModel

data class AddUpdateChildProfileResponse(
    val message: String,
    var data: ChildModel
) {
}
