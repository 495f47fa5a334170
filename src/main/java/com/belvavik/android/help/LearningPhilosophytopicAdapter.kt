/*
 * Shows a flat list of topics, each row holding a title, an activity count and an image loaded
 * with Glide. Taps on a row pass that topic's homeData to a single callback supplied through
 * setClickAction. The callback is read while each row binds, so it must be in place before the
 * list first lays out.
 */
package com.belvavik.android.help

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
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
import com.belvavik.android.common.EventLogProvider
import com.belvavik.android.media.TopicModel

class LearningPhilosophytopicAdapter(
    private var eventLogger: EventLogProvider?,
    private val topics: List<TopicModel>
) : RecyclerView.Adapter<LearningPhilosophytopicAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.topicIcon)
        val topicName: TextView = itemView.findViewById(R.id.topicName)
        val topicCount: TextView = itemView.findViewById(R.id.topicCount)
        /**
         * Attaches a listener only when clickAction is already set; rows bound before an action
         * exists stay unclickable.
         */
        fun setClick(homeData: EnglishTopics) {
            clickAction?.let { action -> itemView.setOnClickListener { action(homeData) } }
        }
    }

    /**
     * The one callback shared by all rows; null until setClickAction is called.
     */
    private var clickAction: ((EnglishTopics) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.learning_philosophy_topic_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return topics.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The holder is never recycled, so each position keeps its own view and click listener.
        holder.setIsRecyclable(false)
        val model = topics[position]
        // Title and count are set before the image load, so a failing load still leaves them shown.
        holder.topicName.text = model.title
        // The count is shown as plain decimal text; for example, 12 activities shows as "12".
        holder.topicCount.text = "${model.homeData.activitiesCount}"
        // Errors thrown while setting up the load are only logged, and a failed load reaches the
        // empty onLoadFailed, leaving the image as it was.
        try {
            Glide.with(holder.imageView)
                .asBitmap()
                .load(Uri.parse(model.image))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .transition(BitmapTransitionOptions.withCrossFade(500))
                .into(object : SimpleTarget<Bitmap?>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap?>?
                    ) {
                        // When the cross-fade reports that it did not place the bitmap itself, the
                        // bitmap is set on the image view directly.
                        if (transition != null && !transition.transition(
                                resource,
                                BitmapImageViewTarget(holder.imageView)
                            )
                        ) {
                            holder.imageView.setImageBitmap(resource)
                        }
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {}
                })
        } catch (e: Throwable) {
            Log.e("TAG", e.toString())
        }
        // Binding the click last means the row is clickable even when the image request throws.
        holder.setClick(model.homeData)
    }

    /**
     * Replaces any earlier action; rows already bound keep the listener they received.
     */
    fun setClickAction(action: (EnglishTopics) -> Unit) {
        clickAction = action
    }
}
