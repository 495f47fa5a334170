/*
 * Builds a process-wide list of topic categories, each wrapping its EnglishTopics as TopicModel
 * items, and keeps the list ordered by priority. parents returns that same live list, and
 * clearListData empties it before a rebuild.
 */
package com.belvavik.android.media

import android.util.Log
import com.belvavik.android.common.EnglishTopics

object TopicDataFactory {

    val parents: List<CategoryTopicModel>
        get() = categoriesOfTopics

    var categoriesOfTopics = ArrayList<CategoryTopicModel>()


    /**
     * Always appends, so two calls with the same name add two entries. A null categoryImgUrl
     * throws here.
     */
    public fun setListData(
        topics: List<EnglishTopics>,
        categoryName: String,
        priority: Int,
        categoryImgUrl: String?
    ) {
        val topicModels = ArrayList<TopicModel>()

        for (item in topics) {
            val image = item.thumbnailUrl

            val topicName = item.title;
            topicModels.add(TopicModel(image, topicName, item))
        }
        categoriesOfTopics.add(
            CategoryTopicModel(
                categoryName,
                topicModels,
                priority,
                categoryImgUrl!!
            )
        )
        // sortBy is stable, so equal priorities keep insertion order; for example, priorities
        // added as 3, 1, 3 end as 1, 3, 3.
        if (categoriesOfTopics.size > 1) {
            categoriesOfTopics.sortBy { it.priority }
        }

    }

    public fun clearListData() {
        Log.d("showList", "clearListDataTopic")
        categoriesOfTopics.clear()
    }

}
