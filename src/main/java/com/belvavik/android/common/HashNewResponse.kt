/*
 * Pairs a numeric status with the HashData payload returned by generateNewHash; data is var, so it
 * can be reassigned after decoding.
 */
package com.belvavik.android.common

data class HashNewResponse(
        val status: Int,
        var data: HashData
)
