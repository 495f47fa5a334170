/*
 * RecyclerView adapter that lists children with avatar, name, date of birth and a selection
 * marker. onCreateViewHolder inflates child_profile_item and gives each ChildHolder the click
 * callback. onBindViewHolder fills the holder and calls setChildData, so a tap on the row or on
 * any of its views passes that position's ChildModel to the callback.
 */
package com.belvavik.android.user

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.makeramen.roundedimageview.RoundedImageView

class ChildProfileAdapter(
    private val context: Context,
    private val childProfileList: List<ChildModel>,
    val clickListener: (ChildModel) -> Unit
) : RecyclerView.Adapter<ChildProfileAdapter.ChildHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildHolder {
        return ChildHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.child_profile_item, parent, false),
            clickListener
        )
    }

    override fun getItemCount(): Int {
        return childProfileList.size
    }

    override fun onBindViewHolder(holder: ChildHolder, position: Int) {

        val currentProfile = childProfileList[position]

        try {
            // Looks up a drawable named after the lowercased avatar, so "Bear" becomes bear.
            // getIdentifier returns 0 when nothing matches, and a resource id of 0 clears the
            // background. If a RuntimeException is thrown, the recycled view keeps its earlier
            // background.
            holder.childAvatar.setBackgroundResource(
                context.resources.getIdentifier(
                    currentProfile.avatar.lowercase(),
                    "drawable",
                    context.packageName
                )
            )
        } catch (e: RuntimeException) {
        }

        // Splits on single spaces and uppercases only the first character of each word: "anna
        // maria" becomes "Anna Maria", while "mcDonald" keeps its inner capital.
        holder.childNameTextView.text = currentProfile.name.split(' ').joinToString(" ") {
            it.capitalize()
        }
        holder.childAgeTextView.text = currentProfile.dob
        holder.setChildData(currentProfile)

        // The selected marker depends only on position, so the first item in the list is always
        // shown as selected.
        if (position == 0) {
            holder.childSelectedStatus.setImageResource(R.drawable.switch_child_selected)
        } else {
            holder.childSelectedStatus.setImageResource(R.drawable.switch_child_unselected)
        }

    }

    class ChildHolder(val view: View, val clickListener: (ChildModel) -> Unit) :
        RecyclerView.ViewHolder(view) {
        val childAvatar = view.findViewById<RoundedImageView>(R.id.avatar)
        val childNameTextView = view.findViewById<TextView>(R.id.child_name)
        val childAgeTextView = view.findViewById<TextView>(R.id.dob)
        val childSelectedStatus = view.findViewById<ImageView>(R.id.selected_status)

        fun setChildData(child: ChildModel) {
            // Listeners are set again on every bind, so a recycled holder reports its current
            // child and not the one it showed before.
            itemView.setOnClickListener { clickListener(child)}
            childAvatar.setOnClickListener { clickListener(child)}
            childNameTextView.setOnClickListener{ clickListener(child)}
            childAgeTextView.setOnClickListener { clickListener(child)}

        }
    }
}
