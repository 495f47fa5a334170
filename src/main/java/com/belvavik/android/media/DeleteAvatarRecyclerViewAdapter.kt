package com.belvavik.android.media

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.user.ChildModel
import com.makeramen.roundedimageview.RoundedImageView

/**
 * Lists the children of the account (name, avatar, age) on the add/delete child screen of the
 * sidebar. A tap on a row goes to the action set through setChildAction.
 */
class DeleteAvatarRecyclerViewAdapter(
    private val childsList: ArrayList<ChildModel>,
    val activity: HomeNewActivity
) : RecyclerView.Adapter<DeleteAvatarRecyclerViewAdapter.ViewHolder>() {
    private var childAction: ((ChildModel) -> Unit)? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun getItemCount(): Int {
        return this.childsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = childsList[position]
        holder.bind(model, activity)
        holder.setChild(model)
    }

    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
        inflater.inflate(
            R.layout.child_avatar_name_layout,
            parent,
            false
        )
    ) {
        private var mTitleView: TextView? = itemView.findViewById(R.id.name)
        private var mImageView: RoundedImageView? = itemView.findViewById(R.id.avatar)
        private var mDob: TextView? = itemView.findViewById(R.id.dob)

        fun bind(child: ChildModel, activity: HomeNewActivity) {
            mTitleView?.text = child.name.split(" ").joinToString(" ") { it.capitalize() }
            mImageView?.let {
                // Avatar names map to drawable resource names
                val id = activity.resources.getIdentifier(
                    child.avatar.lowercase(),
                    "drawable",
                    activity.packageName
                )
                it.setImageResource(id)
            }

            mDob?.let {
                it.text = child.dob
            }
        }

        fun setChild(child: ChildModel) {
            childAction?.let { action ->
                itemView.setOnClickListener {
                    action(child)
                }
            }
        }
    }

    fun setChildAction(action: (ChildModel) -> Unit) {
        childAction = action
    }
}
