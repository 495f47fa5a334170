/*
 * Wraps a single string status value.
 */
package com.belvavik.android.common

data class UpdateStatus(val status: String)
