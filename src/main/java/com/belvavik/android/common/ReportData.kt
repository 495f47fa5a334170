/*
 * Holds one child's activity counts, course completion and score, and per-category results.
 */
package com.belvavik.android.common

data class ReportData (
    val childId: Int,
    val activitiesCount: Int,
    val courseCompletion: Double,
    val activitiesCompleted: Int,
    val courseScore: Double,
    val categoriesReport: Map<String, CategoriesData>
)
