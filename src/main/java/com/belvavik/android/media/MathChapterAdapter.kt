/*
 * RecyclerView adapter that shows each ChapterData as a rounded thumbnail and reports taps through
 * a PublishSubject. onCreateViewHolder inflates chapter_recycler_item, and onBindViewHolder loads
 * the thumbnail as a bitmap with Glide and wires the tap. A PublishSubject does not replay earlier
 * items, so callers must subscribe through getChapterPublishSubject before taps happen to see
 * them. The chapter list is fixed at construction and sets the item count.
 */
package com.belvavik.android.media

import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.belvavik.android.R
import com.belvavik.android.common.ChapterData
import com.makeramen.roundedimageview.RoundedImageView

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import io.reactivex.subjects.PublishSubject

class MathChapterAdapter(private val chapters: List<ChapterData>): RecyclerView.Adapter<MathChapterAdapter.ViewHolder>() {
    /**
     * A single subject serves the whole adapter, and every bound row emits into it.
     */
    private var chapterClickPublishSubject = PublishSubject.create<ChapterData>()

    fun getChapterPublishSubject(): PublishSubject<ChapterData> {
        return chapterClickPublishSubject
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.chapter_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Holders are marked non-recyclable, so a row's holder is not handed to another position
        // while its image request is still pending.
        holder.setIsRecyclable(false)
        val chapter = chapters[position]
        // Failures from Uri.parse or the Glide setup are only logged, and the click listener below
        // is still attached.
        try {
            val thumbnail = chapter.thumbnail
            Glide.with(holder.imageView)
                    .asBitmap()
                    .load(Uri.parse(thumbnail))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                    .transition(BitmapTransitionOptions.withCrossFade(500))
                    .into(object: SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            // Set the bitmap directly when the transition did not apply it
                            if(transition != null && !transition.transition(resource, BitmapImageViewTarget(holder.imageView))) {
                                holder.imageView.setImageBitmap(resource)
                                holder.imageView.setCornerRadius(10f)
                            }
                        }

                        // A failed load leaves the image view as it was.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                        }
                    })
        } catch (throwable: Throwable) {
            Log.e("TAG", throwable.toString())
        }

        // A tap emits the chapter captured for this position, not whatever the holder shows later.
        holder.imageView.setOnClickListener { chapterClickPublishSubject.onNext(chapter) }
    }

    override fun getItemCount(): Int {
        return chapters.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The view is looked up once per holder, and the layout must hold a RoundedImageView with
         * id child_imageView for this to succeed.
         */
        val imageView: RoundedImageView = itemView.findViewById(R.id.child_imageView)
    }
}
