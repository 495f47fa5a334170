/*
 * Shows quiz answer options in a RecyclerView, each row built from a string map holding an image,
 * text and audio entries. A tap records the chosen position and text in adapter fields, plays that
 * option's audio for the selected language, tells the listener and rebinds every row. clear()
 * resets the selection and hides the tick on the last holder created, so it needs
 * onCreateViewHolder to have run at least once.
 */
package com.belvavik.android.media

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.belvavik.android.R
import com.belvavik.android.config.App
import com.belvavik.android.utils.CommonUtils

import java.util.ArrayList
import java.util.HashMap

class QuestionsAdapter(
    var context: Context, private val questionsOptionsArrayList: ArrayList<HashMap<String, String>>,
    val itemClickListener: OnItemClickListener
) : RecyclerView.Adapter<QuestionsAdapter.CustomViewHolder>() {
    /**
     * Holds only the most recently created holder, which clear() depends on.
     */
    var customViewHolder: CustomViewHolder? = null
    /**
     * -1 means nothing is chosen; clear() restores it.
     */
    var selectedPosition: Int = -1
    var selected: String? = null

    inner class CustomViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val cardView: CardView = itemView.findViewById(R.id.cardView)
        val ivQuizOption: ImageView = itemView.findViewById(R.id.iv_quiz_option)
        val tvQuizOption: TextView = itemView.findViewById(R.id.tv_quiz_option)
        val ivSelected: ImageView = itemView.findViewById(R.id.iv_selected)
        val parent: ConstraintLayout = itemView.findViewById(R.id.parent)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.rv_quiz_options, parent, false)
        customViewHolder = CustomViewHolder(view)
        return customViewHolder as CustomViewHolder
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val item = questionsOptionsArrayList.get(position)

        // Each map is read by key: "image", "text", "audio_hi" and "audio_en"; a missing key gives
        // null.
        Glide.with(context).load(item["image"]).into(holder.ivQuizOption)
        holder.tvQuizOption.text = item["text"]


        // The lambda captures the position from this bind, so a row keeps reporting that index
        // until it is rebound.
        holder.parent.setOnClickListener {
            selectedPosition = position
            selected = holder.tvQuizOption.text.toString()
            // A selected language of "hi" picks the "audio_hi" entry; any other value falls back
            // to "audio_en".
            if (App.lattuPreferenceManager.selectedLanguage=="hi"){
                CommonUtils.playSound(context,item["audio_hi"])
            }else{
                CommonUtils.playSound(context,item["audio_en"])
            }
            itemClickListener.onItemClicked()
            // Rebinds every row after the listener has run, so rows can redraw against the new
            // selection.
            notifyDataSetChanged()
        }

    }

    fun clear() {
        selected =null
        selectedPosition = -1
        // Throws if called before any holder has been created, because of the non-null assertion.
        customViewHolder!!.ivSelected.visibility = View.GONE
    }

    override fun getItemCount(): Int {
        return questionsOptionsArrayList.size
    }

    interface OnItemClickListener {
        /**
         * Passes no arguments; the listener reads selected and selectedPosition from the adapter.
         */
        fun onItemClicked()
    }

}
