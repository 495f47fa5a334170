/*
 * Holds per-category statistics: activity counts, score, help required and raw JSON for help
 * activities.
 */
package com.belvavik.android.common

import com.google.gson.JsonElement

/**
 * Name, icon and helpActivities are mutable and nullable, and helpActivities stays untyped JSON.
 */
data class CategoriesData(      val categoryId: Int, val activtiesCount: Int,
                                var categoryName: String? = "",
                                var categoryIcon: String? = "",
                                val score: Double,
                                val attemptedActivitiesCount: Int,
                                val helpRequired: Double,var helpActivities: JsonElement?=null)
