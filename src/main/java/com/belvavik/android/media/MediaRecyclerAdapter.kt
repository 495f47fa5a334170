/*
 * Adapter that renders each ResourceData<Episode> as a PlayerViewHolder inflated from
 * layout_media_list_item. The same title background color string goes to the holder when it is
 * created and again on every bind, and all items share one view type.
 */
package com.belvavik.android.media

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.belvavik.android.R
import com.belvavik.android.common.Episode
import com.belvavik.android.common.ResourceData

class MediaRecyclerAdapter (private val episodes: List<ResourceData<Episode>>, private val titleBgColor: String): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return episodes.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): PlayerViewHolder {
        return PlayerViewHolder(LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.layout_media_list_item, viewGroup, false),
            titleBgColor)
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates PlayerViewHolder, and get()
     * unwraps the episode at this index.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        (viewHolder as PlayerViewHolder).onBind(episodes[i].get(), titleBgColor)
    }
}
