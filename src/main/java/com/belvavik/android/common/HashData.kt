/*
 * Bundles transaction id, hash, payment id, integer amount and product name.
 */
package com.belvavik.android.common

data class HashData(val txnId:String,
                    val hash:String,
                    val paymentId:Int,
                    val amount:Int,
                    val productName:String)
