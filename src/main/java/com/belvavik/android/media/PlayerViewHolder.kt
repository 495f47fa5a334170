/*
 * Binds an Episode to one list row by showing its title and loading its poster into the cover
 * image through Glide, with full disk caching and a 500 ms crossfade. onBind stores the holder as
 * the row view's tag and the episode in resourceData, so code holding only the row view can reach
 * both. The container, progress bar, play button and duration views are public mutable fields left
 * for other code to drive.
 */
package com.belvavik.android.media

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.belvavik.android.R
import com.belvavik.android.common.Episode

class PlayerViewHolder(val parent: View, val color: String) : RecyclerView.ViewHolder(parent) {
    var mediaContainer: FrameLayout = parent.findViewById(R.id.mediaContainer)
    var mediaCoverImage: ImageView = parent.findViewById(R.id.ivMediaCoverImage)
    private val title: TextView = parent.findViewById(R.id.tvTitle)
    var progressBar: ProgressBar = parent.findViewById(R.id.progressBar)
    var playButtonImageView: ImageView = parent.findViewById(R.id.play_button)
    var videoDuration: TextView = parent.findViewById(R.id.video_duration)
    /**
     * Null until the first onBind, then the episode bound most recently.
     */
    var resourceData: Episode? = null

    internal fun onBind(mediaObject:Episode, titleBgColor: String) {
        // Lets a caller go from the row view back to this holder through View.tag.
        parent.tag = this
        this.resourceData = mediaObject
        // The display name wins whenever it is non-null, even if empty; only a null display name
        // falls back to the plain name.
        if(mediaObject.displayName != null){
            title.text = mediaObject.displayName
        }else{
            title.text = mediaObject.name
        }

        try {
            // DiskCacheStrategy.ALL keeps both the fetched data and the decoded result on disk, so
            // a rebind of the same poster can skip the network.
            val requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
            // Glide is tied to the cover view, so the request follows that view's lifecycle; the
            // target is that view, so a rebind cancels the earlier load and clears the cover.
            Glide.with(mediaCoverImage)
                .asBitmap()
                .load(Uri.parse(mediaObject.posterUrl))
                .apply(requestOptions)
                .transition(BitmapTransitionOptions.withCrossFade(500))
                .into(object : BitmapImageViewTarget(mediaCoverImage) {
                    // Overriding this replaces the default behaviour, so the bitmap reaches the
                    // view only through the transition or the fallback below.
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // Set the bitmap directly when the transition could not be applied
                        transition?.let {
                            // The crossfade runs against a fresh target over the same cover view
                            // and returns false when it did not set the image itself.
                            if (!it.transition(resource, BitmapImageViewTarget(mediaCoverImage))) {
                                mediaCoverImage.setImageBitmap(resource)
                            }
                        }
                    }

                    // On failure the cover stays empty, as cleared when the load started.
                    override fun onLoadFailed(errorDrawable: Drawable?) {

                    }
                })
        } catch (e: Throwable) {
            // Any failure while starting the load is only logged; the title set above stays in
            // place.
            Log.e("TAG", e.toString())
        }
    }
}
