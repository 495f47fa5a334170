/*
 * Builds an ImageViewItem from an ImageResourceModel's resource id. Any RuntimeException thrown
 * while setting the image is swallowed, and the view is returned without that image.
 */
package com.belvavik.android.media

import android.view.ViewGroup

import com.belvavik.android.common.ObservableView
import com.belvavik.android.common.ViewAdapter

class ImageResourceAdapter: ViewAdapter<ImageResourceModel, ObservableView<ImageViewItem>> {

    override fun getView(data: ImageResourceModel, parent: ViewGroup): ObservableView<ImageViewItem> {
        val imageViewItem = ImageViewItem(parent.context)
        try {
            imageViewItem.setImageResource(data.get().resource)
        } catch (vmErr: RuntimeException) {

        }
        return imageViewItem
    }

}
