/*
 * Lists WordReport rows, each showing the word, its status with a coloured dot, and a nested,
 * collapsible list of that word's activities. onBindViewHolder fills a row and opens it if it is
 * the first. It toggles the row when the outer layout is tapped. It also gives the row's inner
 * RecyclerView a new ActivityStatusAdapter over word.activities. The arrow icon and the inner
 * list's visibility always change together, so the arrow shows whether the row is open.
 */
package com.belvavik.android.report

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.common.WordReport

class WordLearntStatusAdapter(private val context: Context, private val wordList: List<WordReport>)
    : RecyclerView.Adapter<WordLearntStatusAdapter.WordHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WordHolder {
        val layoutView = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_word_learnt_status_row_item, parent, false)
        return WordHolder(layoutView)
    }

    override fun getItemCount(): Int {
        return wordList.size
    }

    override fun onBindViewHolder(holder: WordHolder, position: Int) {
        val word = wordList[position]
        holder.wordName.text = word.word
        holder.statusText.text = word.status
        // Here "Not Attempted" gets a blue dot, where ActivityStatusAdapter uses grey. Any other
        // status string sets no image.
        when (word.status) {
            "Learnt" -> holder.statusImage.setImageResource(R.drawable.green_dot_micro)
            "Learning" -> holder.statusImage.setImageResource(R.drawable.orange_dot_micro)
            "Not Attempted" -> holder.statusImage.setImageResource(R.drawable.blue_dot_micro)
        }

        // The row at position 0 is opened when bound, with a down arrow and its activity list
        // visible.
        if (position == 0) {
            holder.plusButton.setImageDrawable(context.resources.getDrawable(R.drawable.ic_keyboard_arrow_down_blue_24dp))
            holder.recyclerView.visibility = View.VISIBLE
        }
        holder.outerLayout.setOnClickListener {
            // A visible inner list means the row is open, so a tap hides the list and shows a
            // right arrow. Otherwise the tap shows the list and a down arrow.
            if (holder.recyclerView.visibility == View.VISIBLE) {
                holder.plusButton.setImageDrawable(context.resources.getDrawable(R.drawable.ic_keyboard_arrow_right_blue_24dp))
                holder.recyclerView.visibility = View.GONE
            } else {
                holder.plusButton.setImageDrawable(context.resources.getDrawable(R.drawable.ic_keyboard_arrow_down_blue_24dp))
                holder.recyclerView.visibility = View.VISIBLE
            }
        }
        // A new layout manager and adapter are built on every bind, because the inner list must
        // show the activities of whichever word is bound to this holder.
        val layoutManager = LinearLayoutManager(context)
        val adapter = ActivityStatusAdapter(context, word.activities)
        holder.recyclerView.apply {
            setHasFixedSize(true)
            // use a linear layout manager
            setLayoutManager(layoutManager)
            // set adapter
            setAdapter(adapter)
        }

    }

    class WordHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val view = itemView
        val wordName: TextView = itemView.findViewById(R.id.word_name)
        val statusImage: ImageView = itemView.findViewById(R.id.status_image)
        val statusText: TextView = itemView.findViewById(R.id.status_text)
        val plusButton: ImageView = itemView.findViewById(R.id.plus_button)
        val recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerView)
        val outerLayout: LinearLayout = itemView.findViewById(R.id.outer_layout)
    }
}
