/*
 * Shows ResourceData items in a three-column RecyclerView grid through a LattuGridAdapter that
 * wraps a pluggable ViewAdapter. Assigning gridData hands a copy of the list to the current grid
 * adapter, while assigning gridResourceDataAdapter builds and attaches a new grid adapter through
 * swapAdapter. The view passes itself to each grid adapter as its click listener, and onItemClick
 * forwards clicks to itemClickListener, which drops them until onSelectObservable is subscribed.
 */
package com.belvavik.android.media

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.common.OnItemClickListener
import com.belvavik.android.common.ResourceData
import com.belvavik.android.common.ViewAdapter
import io.reactivex.Observable
import kotlin.properties.Delegates

class ShowGridView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null): RecyclerView(context, attributeSet), OnItemClickListener{

	override fun onItemClick(view: View, position: Int) {
		itemClickListener.invoke(view, position)
	}

	private var itemWidth = 0

	private var itemClickListener: (View, Int) -> Unit = { _, _ -> }

	/**
	 * The callback runs only on assignment, so the initial empty list is never pushed, and each
	 * new list is copied before it reaches the adapter.
	 */
	var gridData: List<ResourceData<Any>> by Delegates.observable(emptyList()) { _, _, newValue ->
		contentChildAdapter.setResourceData(ArrayList<ResourceData<Any>>(newValue))
	}

	var gridResourceDataAdapter by Delegates.observable<
			ViewAdapter<Any, *>>(
		ImageResourceAdapter() as ViewAdapter<Any, *>
	) { _, _, newValue ->
		swapAdapter(newValue)
	}

	private val numberOfColumn: Int = 3

	private lateinit var contentChildAdapter: LattuGridAdapter

	init {
		layoutManager = GridLayoutManager(context,numberOfColumn)

		itemAnimator = DefaultItemAnimator()
		layoutParams =  RecyclerView.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		)

		// Built and attached here, so gridData shows with the default resource adapter too.
		contentChildAdapter = LattuGridAdapter(
			gridResourceDataAdapter,
			this)
		adapter = contentChildAdapter

		setHasFixedSize(true)
		clipToPadding = false
	}

	/**
	 * Each subscription replaces itemClickListener, so only the latest subscriber receives clicks,
	 * as the ResourceData held by the clicked item's GridViewHolder.
	 */
	var onSelectObservable: Observable<ResourceData<Any>> = Observable.create {

		itemClickListener = { view: View,
		                      position: Int ->
			val holder = findContainingViewHolder(view) as LattuGridAdapter.GridViewHolder
			val resourceData = holder.resourceData as ResourceData<Any>
			it.onNext(resourceData)
		}
	}
		private set

	fun setGridItemWidth(itemWidth: Int) {
		this.itemWidth = itemWidth
		requestLayout()
	}

	/**
	 * Replaces the grid adapter with a new [LattuGridAdapter] wrapping the
	 * given resource data adapter and attaches it to this view.
	 *
	 * @param resourceDataAdapter
	 */
	internal fun swapAdapter(
		resourceDataAdapter: ViewAdapter<Any, *>
	) {
		// Reassigned so that later gridData updates reach the adapter that is actually attached.
		contentChildAdapter = LattuGridAdapter(resourceDataAdapter, this)

		adapter = contentChildAdapter
	}
}
