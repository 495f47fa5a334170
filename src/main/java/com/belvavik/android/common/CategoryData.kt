/*
 * Category record with names in three languages and a weight; as a ResourceData it returns itself
 * from get().
 */
package com.belvavik.android.common

data class CategoryData constructor(
    val categoryId: Int,
    val name: String,
    val name_en: String,
    val name_hi: String,
    val weight: Int,
    val categoryImageUrl: String? = ""
):ResourceData<CategoryData>{
    override fun get(): CategoryData {
       return  this@CategoryData
    }

}
