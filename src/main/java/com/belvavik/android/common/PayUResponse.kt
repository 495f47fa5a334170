/*
 * Carries a payment outcome (status, message, a nested Result and two untyped codes) through
 * Android Parcels, reading the fields back in the same order that writeToParcel writes them.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class PayUResponse(
	val status: Int,
	val message: String,
	val result: Result,
	val errorCode: Any,
	val responseCode: Any
) : Parcelable {
	constructor(source: Parcel) : this(
		source.readInt(),
		source.readString()!!,
		Result.CREATOR.createFromParcel(source),
		source.readValue(Any::class.java.classLoader)!!,
		source.readValue(Any::class.java.classLoader)!!
	)

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeInt(status)
		writeString(message)
		// Result is written inline with no presence flag, so it must not be null; writeValue tags
		// each code with its type so that readValue can rebuild it.
		result.writeToParcel(dest, 0)
		writeValue(errorCode)
		writeValue(responseCode)
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<PayUResponse> = object : Parcelable.Creator<PayUResponse> {
			override fun createFromParcel(source: Parcel): PayUResponse = PayUResponse(source)
			override fun newArray(size: Int): Array<PayUResponse?> = arrayOfNulls(size)
		}
	}
}
