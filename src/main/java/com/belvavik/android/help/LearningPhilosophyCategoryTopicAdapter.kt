/*
 * Shows an expandable list of categories, each row holding a title, an icon loaded with Glide and
 * a nested vertical list of that category's topics. Tapping a row toggles its nested list and
 * flips the arrow icon. Each nested list gets a fresh LearningPhilosophytopicAdapter whose topic
 * clicks are forwarded into topicPublishSubject, so a single subscriber hears clicks from every
 * category. All nested lists draw their child views from one shared RecycledViewPool.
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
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
import com.belvavik.android.media.CategoryTopicModel
import com.belvavik.android.media.ParentSectionActivity
import io.reactivex.subjects.PublishSubject
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class LearningPhilosophyCategoryTopicAdapter(
    private var eventLogger: EventLogProvider?,
    private val skills: List<CategoryTopicModel>, parentSectionActivity: ParentSectionActivity
) : RecyclerView.Adapter<LearningPhilosophyCategoryTopicAdapter.ViewHolder>() {

    /**
     * Shared by every nested RecyclerView, so topic item views can be reused across categories.
     */
    private val viewPool = RecyclerView.RecycledViewPool()
    private val activity: ParentSectionActivity = parentSectionActivity
    /**
     * Emits the topic tapped in any category; a PublishSubject only delivers to current
     * subscribers, so subscribe before the list is shown, and the private setter keeps the
     * instance fixed.
     */
    var topicPublishSubject: PublishSubject<EnglishTopics> = PublishSubject.create()
        private set

    /**
     * Holds the views of one category row: header, arrow, icon and the nested topic list.
     */
    inner class ViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val outerLayout: ConstraintLayout = itemView.findViewById(R.id.outerLayout)
        val recyclerView: RecyclerView = itemView.findViewById(R.id.rv_child)
        val categoryName: TextView = itemView.findViewById(R.id.categoryName)
        val dropDownIcon: ImageView = itemView.findViewById(R.id.dropDownIcon)
        val categoryIcon: ImageView = itemView.findViewById(R.id.categoryIcon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.learning_philosopy_category_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return skills.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The holder is never recycled, so a row's expanded or collapsed state and its listeners
        // are not handed to another position.
        holder.setIsRecyclable(false)
        val model = skills[position]

        // Only the first category opens expanded with a down arrow; other rows keep whatever state
        // the inflated layout gives them.
        if (position == 0) {
            holder.dropDownIcon.setImageDrawable(
                activity.resources.getDrawable(
                    R.drawable.ic_keyboard_arrow_down_blue_24dp
                )
            )
            holder.recyclerView.visibility = View.VISIBLE
        }
        holder.categoryName.text = model.title
        // Errors thrown while setting up the load are only logged, and a failed load reaches the
        // empty onLoadFailed, leaving the icon as it was.
        try {
            Glide.with(holder.categoryIcon)
                .asBitmap()
                .load(Uri.parse(model.categoryImgUrl))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .transition(BitmapTransitionOptions.withCrossFade(500))
                .into(object : SimpleTarget<Bitmap?>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap?>?
                    ) {
                        // The cross-fade is given an adapter over the icon; when it reports that
                        // it did not place the bitmap itself, the bitmap is set directly.
                        if (transition != null && !transition.transition(
                                resource,
                                BitmapImageViewTarget(holder.categoryIcon)
                            )
                        ) {
                            holder.categoryIcon.setImageBitmap(resource)
                        }
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {}
                })
        } catch (e: Throwable) {
            Log.e("TAG", e.toString())
        }

        holder.outerLayout.setOnClickListener {

            // Toggles on the nested list's current visibility: visible becomes GONE with a right
            // arrow, otherwise VISIBLE with a down arrow; for example, the first tap on row 0
            // collapses it.
            if (activity != null && !activity.isDestroyed) {
                if (holder.recyclerView.visibility == View.VISIBLE) {
                    holder.dropDownIcon.setImageDrawable(
                        activity.resources.getDrawable(
                            R.drawable.ic_keyboard_arrow_right_blue_24dp
                        )
                    )
                    holder.recyclerView.visibility = View.GONE
                } else {
                    holder.dropDownIcon.setImageDrawable(
                        activity.resources.getDrawable(
                            R.drawable.ic_keyboard_arrow_down_blue_24dp
                        )
                    )
                    holder.recyclerView.visibility = View.VISIBLE
                }
            }

        }

        holder.recyclerView.apply {
            // A new layout manager and child adapter are created on each bind, built from this
            // category's topics.
            layoutManager =
                LinearLayoutManager(holder.recyclerView.context, RecyclerView.VERTICAL, false)
            adapter = LearningPhilosophytopicAdapter(eventLogger, model.topics).apply {
                // The action is set inside apply, before the adapter is attached, because the
                // child adapter attaches item listeners only if an action exists when each row
                // binds.
                setClickAction {
                    // Clicks arriving after the host activity is destroyed are dropped rather than
                    // emitted.
                    if (activity != null && !activity.isDestroyed) {
                        topicPublishSubject.onNext(it)
                    }
                }
            }
            setRecycledViewPool(viewPool)
        }
        // Adds a vertical overscroll effect to the nested list.
        OverScrollDecoratorHelper.setUpOverScroll(holder.recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL)
    }
}
