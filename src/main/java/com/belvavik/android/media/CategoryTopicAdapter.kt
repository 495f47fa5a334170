/*
 * Builds a vertical list of topic categories, each row holding a title and a horizontal list of
 * topics. Each bind gives the row's inner RecyclerView a fresh TopicAdapter, a horizontal layout,
 * overscroll and a shared view pool. A tapped topic is sent to topicPublishSubject and turns that
 * row's title white, while binding sets it black. The adapter opens nothing itself, so anything
 * that should react to a topic must subscribe to the subject.
 */
package com.belvavik.android.media

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.common.EnglishTopics
import io.reactivex.subjects.PublishSubject
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class CategoryTopicAdapter(
    private val skills: List<CategoryTopicModel>,
    homeNewActivity: HomeNewActivity
) : RecyclerView.Adapter<CategoryTopicAdapter.ViewHolder>() {

    private val viewPool = RecyclerView.RecycledViewPool()
    private val activity: HomeNewActivity = homeNewActivity
    /**
     * Callers can subscribe but cannot replace the subject, and a PublishSubject only passes a
     * topic to observers subscribed before it is emitted.
     */
    var topicPublishSubject: PublishSubject<EnglishTopics> = PublishSubject.create()
        private set
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.skill_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return skills.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rows are never recycled, so a title turned white by a click stays on its own row.
        holder.setIsRecyclable(false)
        val skill = skills[position]

        // The title only turns black while the activity is alive and has text-to-speech, and
        // otherwise keeps its layout colour.
        if (!activity.isDestroyed && activity.tts != null) {
            holder.textView.setTextColor(activity.getColor( R.color.black))
        }

        holder.textView.text = skill.title.split(" ").joinToString(" ") { it.capitalize() }

        holder.recyclerView.apply {
            layoutManager =
                LinearLayoutManager(holder.recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
            adapter = TopicAdapter(skill.topics)
            (adapter as TopicAdapter).setClickAction { topic
                ->
                val textParams = HashMap<String, String>()

                // Topics tapped while the activity is destroyed or has no text-to-speech are not
                // emitted.
                if ( !activity.isDestroyed && activity.tts != null) {
                    holder.textView.setTextColor(activity.getColor( R.color.white))
                    topicPublishSubject.onNext(topic)
                }

            }
        }
        // One pool serves the inner lists of all rows, so topic item views are reused across
        // categories.
        holder.recyclerView.setRecycledViewPool(viewPool)
        OverScrollDecoratorHelper.setUpOverScroll(holder.recyclerView, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val recyclerView: RecyclerView = itemView.findViewById(R.id.rv_child)
        val textView:TextView = itemView.findViewById(R.id.textView)
    }
}
