/*
 * Keeps one process-wide list of show categories, each wrapping HomeData items as ShowModel
 * entries; setListData appends one category and re-sorts, clearListData empties the list, and
 * parents returns that same list, not a copy.
 */
package com.belvavik.android.media

import android.util.Log
import com.belvavik.android.common.HomeData

object ShowDataFactory {
    val parents: MutableList<CategoryShowModel>
        get() = categoriesOfShows

    var categoriesOfShows: ArrayList<CategoryShowModel> =
        ArrayList()

    fun setListData(shows: List<HomeData>, categoryName: String, priority: Int) {
        val listForAdapter : ArrayList<ShowModel> = ArrayList()
        shows.forEach {
            listForAdapter.add(ShowModel(it.thumbUrl,it.name, it))
        }
        val showCategory = CategoryShowModel(categoryName, listForAdapter, priority)
        // A repeated categoryName adds another category, and the stable sortBy keeps equal
        // priorities in insertion order.
        categoriesOfShows.add(showCategory)
        // keep categories ordered by ascending priority
        if (categoriesOfShows.size > 1)
            categoriesOfShows.sortBy { it.priority }
    }

    fun clearListData(){
        Log.d("showList","clearListDataShow")
        categoriesOfShows.clear()
    }
}
