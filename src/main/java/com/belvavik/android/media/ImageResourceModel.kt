/*
 * Pairs a resource id with its name. get returns the same instance, so it serves as its own
 * ResourceData.
 */
package com.belvavik.android.media

import com.belvavik.android.common.ResourceData

class ImageResourceModel(val resource: Int, val resourceName: String): ResourceData<ImageResourceModel> {
    override fun get(): ImageResourceModel {
        return this
    }

}
