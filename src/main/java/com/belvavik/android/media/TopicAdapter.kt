/*
 * Binds a list of TopicModel items to rows that show each item's image, loaded asynchronously by
 * Glide as a disk-cached bitmap, and passes a row tap to a caller-supplied action with that item's
 * EnglishTopics. The action is stored in the adapter and read by each ViewHolder during binding,
 * so it must be set before rows are bound.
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
import com.belvavik.android.common.EnglishTopics
import com.makeramen.roundedimageview.RoundedImageView

class TopicAdapter(private val topics: List<TopicModel>) :
    RecyclerView.Adapter<TopicAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.show_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return topics.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Keeps this holder out of recycling, so the late Glide callback below cannot draw into a
        // row that has already been rebound to another position.
        holder.setIsRecyclable(false);
        val model = topics[position]

        try {
            Glide.with(holder.imageView)
                .asBitmap()
                .load(Uri.parse(model.image))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .transition(BitmapTransitionOptions.withCrossFade(500))
                .into(object : SimpleTarget<Bitmap>() {


                    override fun onLoadFailed(errorDrawable: Drawable?) {

                    }

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {


                        // transition() returns false when it did not set the resource itself; only
                        // then is the bitmap set directly and its corners rounded to 10.
                        if (transition != null &&
                            !transition.transition(
                                resource,
                                BitmapImageViewTarget(holder.imageView)
                            )
                        ) {
                            holder.imageView.setImageBitmap(resource)
                            holder.imageView.cornerRadius = 10f

                        }
                    }


                })
        } catch (e: Throwable) {
            // Any error from building or starting the request is only logged; the row keeps no
            // image, and binding goes on to attach the click.
            Log.e("TAG", e.toString())
        }

        holder.setClick(model.homeData)
    }


    fun setClickAction(action: (EnglishTopics) -> Unit) {
        this.clickAction = action
    }

    private var clickAction: ((EnglishTopics) -> Unit)? = null

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val imageView: RoundedImageView = itemView.findViewById<RoundedImageView>(R.id.child_imageView)

        /**
         * Attaches a listener only if clickAction is non-null at bind time; an action set later
         * reaches only rows bound after that.
         */
        fun setClick(homeData: EnglishTopics) {
            clickAction?.let { action ->
                itemView.setOnClickListener {
                    action.invoke(homeData)
                }
            }
        }
    }
}
