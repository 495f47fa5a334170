/*
 * Parcels a subscription's validity window as two longs, followed by its package name, in the
 * fixed order validFrom, validUpto, subscriptionPackage; the constructor reads them back in that
 * same order.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class PaymentUpdateData(
	val validFrom: Long,
	val validUpto: Long,
	val subscriptionPackage: String

) : Parcelable {
	constructor(source: Parcel) : this(
		source.readLong(),
		source.readLong(),
		source.readString()!!
	)

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeLong(validFrom)
		writeLong(validUpto)
		writeString(subscriptionPackage)
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<PaymentUpdateData> =
			object : Parcelable.Creator<PaymentUpdateData> {
				override fun createFromParcel(source: Parcel): PaymentUpdateData =
					PaymentUpdateData(source)

				override fun newArray(size: Int): Array<PaymentUpdateData?> = arrayOfNulls(size)
			}
	}
}
