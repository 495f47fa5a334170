/*
 * Binds topics straight into rows whose rounded image Glide loads asynchronously, with disk
 * caching and a cross-fade, and exposes taps as an Rx stream rather than a callback. Each adapter
 * creates its own subject, so a caller must subscribe to this instance's stream, and only events
 * emitted after subscribing are delivered.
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
import io.reactivex.subjects.PublishSubject

/**
 * Lists EnglishTopics directly. A tap on an image emits that topic's topicId on
 * navToLearnbyPracticePublishSubject.
 */
class TopicListAdapter(private val englishTopics: List<EnglishTopics>) :
    RecyclerView.Adapter<TopicListAdapter.ViewHolder>() {
    /**
     * The setter is private, so callers can subscribe or emit but cannot swap in another subject;
     * PublishSubject replays nothing to late subscribers.
     */
    var navToLearnbyPracticePublishSubject: PublishSubject<Int> = PublishSubject.create()
        private set

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.layout_topic_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return englishTopics.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Disables recycling of this holder so the async image callback and the click listener
        // stay tied to this position's row.
        holder.setIsRecyclable(false);
        val topic = englishTopics[position]

        // Set before the image request, so the tap still emits while loading is pending or after
        // it fails.
        holder.imageView.setOnClickListener {
            navToLearnbyPracticePublishSubject.onNext(topic.topicId)
        }
        try {
            Glide.with(holder.imageView)
                .asBitmap()
                .load(Uri.parse(topic.thumbnailUrl))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .transition(BitmapTransitionOptions.withCrossFade(500))
                .into(object : SimpleTarget<Bitmap>() {


                    override fun onLoadFailed(errorDrawable: Drawable?) {

                    }

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {


                        // When the cross-fade does not apply the bitmap itself, the bitmap is set
                        // directly and its corners are rounded to 10.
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
            // Request errors are only logged, leaving the row without an image but still
            // clickable.
            Log.e("TAG", e.toString())
        }

    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val imageView: RoundedImageView = itemView.findViewById<RoundedImageView>(R.id.child_imageView)


    }
}
