/*
 * Feeds a RecyclerView with one row per ActivityReport, showing its description, its status text
 * and a coloured dot chosen from that status. RecyclerView calls onCreateViewHolder to inflate a
 * row and cache its views in a WordHolder. It then calls onBindViewHolder to fill that holder for
 * a position, and getItemCount limits which positions it asks for.
 */
package com.belvavik.android.report

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.common.ActivityReport

class ActivityStatusAdapter(private val context: Context, private val wordList: List<ActivityReport>)
    : RecyclerView.Adapter<ActivityStatusAdapter.WordHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WordHolder {
        val layoutView = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_activity_status_row_item, parent, false)
        return WordHolder(layoutView)
    }

    override fun getItemCount(): Int {
        return wordList.size
    }

    override fun onBindViewHolder(holder: WordHolder, position: Int) {
        val word = wordList[position]
        holder.wordName.text = word.description
        holder.statusText.text = word.status
        // Only these three exact status strings choose a dot. Any other value, including one that
        // differs only in case, sets no image here.
        when (word.status) {
            "Learnt" -> holder.statusImage.setImageResource(R.drawable.green_dot_micro)
            "Learning" -> holder.statusImage.setImageResource(R.drawable.orange_dot_micro)
            "Not Attempted" -> holder.statusImage.setImageResource(R.drawable.grey_dot_micro)
        }
    }

    /**
     * Looks up the three child views once for each inflated row, so binding does not search the
     * layout again.
     */
    class WordHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val view = itemView
        val wordName: TextView = itemView.findViewById(R.id.word_name)
        val statusImage: ImageView = itemView.findViewById(R.id.status_image)
        val statusText: TextView = itemView.findViewById(R.id.status_text)
    }
}
