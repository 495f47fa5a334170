/*
 * Binds a list of Words to rows, showing each item's word text in the row's word_name view. Rows
 * are inflated from layout_words_will_learn_status_row_item and have no click handling.
 */
package com.belvavik.android.report

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.common.Words

class WordsWillLearnStatusAdapter(
    private val context: Context,
    private val wordList: List<Words>
) : RecyclerView.Adapter<WordsWillLearnStatusAdapter.WordHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WordHolder {
        val view: View =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_words_will_learn_status_row_item, parent, false)
        return WordHolder(view)
    }

    override fun getItemCount(): Int {
        // The list is fixed when the adapter is built, so the count changes only if the caller
        // mutates the backing list.
        return wordList.size
    }

    override fun onBindViewHolder(holder: WordHolder, position: Int) {
        val word: Words = wordList[position]
        holder.wordName.text = word.word

    }

    class WordHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Looked up once per holder; RecyclerView reuses holders, so binding only replaces the
         * text.
         */
        val wordName: TextView = view.findViewById(R.id.word_name)
    }
}
