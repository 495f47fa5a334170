/*
 * Pairs a status string with a list of PackageModel entries.
 */
package com.belvavik.android.common

data class PackageResponse(

	val status: String,
	var data: List<PackageModel>
)
