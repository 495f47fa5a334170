/*
 * Packs the data for a payment status check (transaction id, payment id, an optional Result and a
 * referral flag) into a Parcel and back. An int flag comes before the optional Result so that the
 * reader knows whether to parse one.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class PaymentStatusRequest(
	val txnId: String,
	val paymentId: Int,
	val payUResponse: Result?,
	val referralRewardApplied: Boolean
) : Parcelable {
	constructor(source: Parcel) : this(
		source.readString()!!,
		source.readInt(),
		source.readInt().let { if (it == 0) null else Result.CREATOR.createFromParcel(source) },
		0 != source.readInt()
	)

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeString(txnId)
		writeInt(paymentId)
		// presence flag precedes the optional response
		if (payUResponse != null) {
			writeInt(1)
			payUResponse.writeToParcel(dest, 0)
		} else {
			writeInt(0)
		}
		writeInt((if (referralRewardApplied) 1 else 0))
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<PaymentStatusRequest> =
			object : Parcelable.Creator<PaymentStatusRequest> {
				override fun createFromParcel(source: Parcel): PaymentStatusRequest =
					PaymentStatusRequest(source)

				override fun newArray(size: Int): Array<PaymentStatusRequest?> = arrayOfNulls(size)
			}
	}
}
