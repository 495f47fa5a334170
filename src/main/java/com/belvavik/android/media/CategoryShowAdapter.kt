/*
 * Builds a vertical list of categories, each row holding a title and its own horizontal list of
 * shows. Every bind gives the row's inner RecyclerView a fresh ShowAdapter, a horizontal layout
 * manager, overscroll and a view pool shared by all rows. A tapped show has its name read aloud
 * through the activity's text-to-speech and opens EpisodeActivity with that show.
 */
package com.belvavik.android.media

import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.common.HomeData
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class CategoryShowAdapter(
    private val skills: List<CategoryShowModel>,
    homeNewActivity: HomeNewActivity
) : RecyclerView.Adapter<CategoryShowAdapter.ViewHolder>() {

    /**
     * Shared by every row's inner list so show item views can be reused across categories.
     */
    private val viewPool = RecyclerView.RecycledViewPool()
    private val activity: HomeNewActivity = homeNewActivity
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.skill_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return skills.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rows are never recycled, so each category row keeps its own holder and inner list.
        holder.setIsRecyclable(false)
        val categoryShowModel = skills.get(position)
        // Each space-separated word is capitalised, so "fun songs" is shown as "Fun Songs".
        holder.textView.text = categoryShowModel.title.split(" ").joinToString(" ") { it.capitalize() }
        val childLayoutManager =
            LinearLayoutManager(holder.recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        holder.recyclerView.apply {
            layoutManager = childLayoutManager
            adapter = ShowAdapter(categoryShowModel.shows)
            (adapter as ShowAdapter).setClickAction { show: HomeData ->
                val params = HashMap<String, String>()
                // The click does nothing if the activity is destroyed or has no text-to-speech, so
                // no speech and no screen change happen.
                if (!activity.isDestroyed && activity.tts != null) {
                    activity.tts?.let {
                        // QUEUE_FLUSH drops any speech still playing so only the latest tapped
                        // show is heard.
                        it.speak(show.name, TextToSpeech.QUEUE_FLUSH, params)
                    }

                    val intent = Intent(activity, EpisodeActivity::class.java)
                    // EpisodeActivity reads the show from this extra key, so both sides must use
                    // the same string.
                    intent.putExtra("com.belvavik.android_selected_episode", show)
                    activity.startActivity(intent)
                }
            }
        }
        holder.recyclerView.setRecycledViewPool(viewPool)
        // Adds bounce-style overscroll to the inner horizontal list.
        OverScrollDecoratorHelper.setUpOverScroll(holder.recyclerView, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val recyclerView: RecyclerView = itemView.findViewById(R.id.rv_child)
        val textView: TextView = itemView.findViewById(R.id.textView)
    }
}
