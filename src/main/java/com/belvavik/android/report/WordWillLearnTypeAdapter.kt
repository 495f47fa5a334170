/*
 * Lists word types as tappable labels. A tap sends that type's words, wrapped as a Parcelable,
 * through the PublishSubject supplied by the caller, and whatever subscribes decides how to
 * navigate. The adapter keeps no selection state; each bind sets a new click listener that
 * captures that row's WordTypeData.
 */
package com.belvavik.android.report

import android.content.Context
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.common.WordTypeData
import io.reactivex.subjects.PublishSubject
import org.parceler.Parcels

class WordWillLearnTypeAdapter(private val context: Context, private val wordList: List<WordTypeData>,
                               private val navigatePublisher: PublishSubject<Parcelable>)
    : RecyclerView.Adapter<WordWillLearnTypeAdapter.WordHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WordHolder {
        val layoutView = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_word_type_row_item, parent, false)
        return WordHolder(layoutView)
    }

    override fun getItemCount(): Int {
        return wordList.size
    }

    override fun onBindViewHolder(holder: WordHolder, position: Int) {
        val word = wordList[position]
        holder.wordType.text = word.type
        holder.wordType.setOnClickListener {
            // Parcels.wrap turns word.words into a Parcelable, so a subscriber can put the list
            // into a Bundle or an Intent.
            navigatePublisher.onNext(Parcels.wrap(word.words))
        }
    }

    class WordHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val view = itemView
        val wordType: TextView = itemView.findViewById(R.id.wordType)
    }
}
