/*
 * Binds show entries to a RecyclerView. Glide loads each show's image into a rounded image view,
 * and a tap passes that show's HomeData to a callback set by the caller. setClickAction has to be
 * called before items are bound, because a listener is attached only if the callback already
 * exists at bind time. Holders are marked non-recyclable, so each position keeps its own view.
 */
package com.belvavik.android.media

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.belvavik.android.R
import com.belvavik.android.common.HomeData
import com.makeramen.roundedimageview.RoundedImageView

class ShowAdapter(private val shows: List<ShowModel>) : RecyclerView.Adapter<ShowAdapter.ViewHolder>() {

    /**
     * This stays null until setClickAction is called, and while it is null rows get no click
     * listener.
     */
    private var clickAction: ((HomeData) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.show_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = shows.size


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Keeps this holder out of the recycled pool, so its view is not reused for another
        // position.
        holder.setIsRecyclable(false)
        val show = shows[position]
        try {
            // The request is tied to the image view's lifecycle, and DiskCacheStrategy.ALL caches
            // both the source and the decoded data.
            Glide.with(holder.imageView)
                .asBitmap()
                .load(Uri.parse(show.image))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .transition(BitmapTransitionOptions.withCrossFade(500))
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        transition?.let {
                            // The bitmap is applied only when Glide supplies a transition. A false
                            // return means the cross-fade did not set the image itself, so it is
                            // set directly with a corner radius of 10f.
                            if (!transition.transition(resource, BitmapImageViewTarget(holder.imageView))) {
                                holder.imageView.setImageBitmap(resource)
                                holder.imageView.setCornerRadius(10f)
                            }
                        }
                    }

                    // On failure the view keeps whatever it already showed.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                    }
                })

        } catch (throwable: Throwable) {
            // Any throwable raised while starting the load is logged, and binding still goes on to
            // set up the click.
            Log.e("TAG", throwable.toString())
        }

        holder.setClick(show.homeData)


    }

    fun setClickAction(action: (HomeData) -> Unit) {
        clickAction = action
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView = itemView.findViewById<RoundedImageView>(R.id.child_imageView)
        /**
         * The callback is captured when the row is bound, so if setClickAction is called later,
         * rows already bound are not affected.
         */
        fun setClick(homeData: HomeData) {
            clickAction?.let { action ->
                itemView.setOnClickListener { action(homeData) }
            }
        }
    }

}
