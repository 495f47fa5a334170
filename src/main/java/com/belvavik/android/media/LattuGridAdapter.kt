package com.belvavik.android.media

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.common.ObservableView
import com.belvavik.android.common.OnItemClickListener
import com.belvavik.android.common.ResourceData
import com.belvavik.android.common.ViewAdapter
import io.reactivex.disposables.Disposable

/**
 * Grid adapter of ShowGridView: each cell holds the view that the resource data adapter builds
 * for its item, and a click on that view is passed to the grid's OnItemClickListener with the
 * cell's position.
 */
class LattuGridAdapter(
    private val resourceDataAdapter: ViewAdapter<Any, *>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<LattuGridAdapter.GridViewHolder>() {

    private var resourceDataList: ArrayList<ResourceData<Any>> = ArrayList()

    fun setResourceData(resourceData: ArrayList<ResourceData<Any>>) {
        resourceDataList = resourceData
        // The whole list is replaced, so every cell is bound again.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridViewHolder {
        val container = FrameLayout(parent.context)
        // WRAP_CONTENT lets each cell take the size of the view the resource data adapter builds.
        container.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return GridViewHolder(container)
    }

    override fun getItemCount(): Int {
        return resourceDataList.size
    }

    override fun onBindViewHolder(holder: GridViewHolder, position: Int) {
        val resourceData = resourceDataList[position]
        holder.resourceData = resourceData
        // A recycled cell still holds the subscription of its previous item; without disposing it,
        // one tap would report two items.
        holder.clickDisposable?.dispose()
        // A recycled cell keeps the previous item's view; it is removed so the cell holds only the
        // new one.
        holder.container.removeAllViews()
        // The resource data adapter builds the cell's view for this item; it is both a View and
        // an ObservableView whose clicks are forwarded to the grid.
        val itemView = resourceDataAdapter.getView(resourceData, holder.container)
        holder.container.addView(itemView as View)
        resourceDataAdapter.bindView(resourceData, itemView)
        holder.clickDisposable = (itemView as ObservableView<*>).clickListenerObservable.subscribe {
            // The position is read at tap time, so it follows later moves of the item; it is
            // NO_POSITION when the item is no longer in the list.
            onItemClickListener.onItemClick(it.view, holder.adapterPosition)
        }
    }

    class GridViewHolder(val container: FrameLayout) : RecyclerView.ViewHolder(container) {
        var resourceData: ResourceData<Any>? = null
        internal var clickDisposable: Disposable? = null
    }
}
