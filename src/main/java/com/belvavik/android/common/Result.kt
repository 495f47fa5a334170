package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

/**
 * The transaction result the payment gateway hands back after a payment attempt (the "result" of
 * PayUResponse); it is sent on unchanged with PaymentStatusRequest so the server can check the
 * transaction. status is the gateway's verdict ("success" or "failure").
 */
data class Result(
	val mihpayid: String?,
	val paymentId: String?,
	val mode: String?,
	val status: String?,
	val unmappedstatus: String?,
	val key: String?,
	val txnid: String?,
	val amount: String?,
	val addedon: String?,
	val productinfo: String?,
	val firstname: String?,
	val email: String?,
	val phone: String?,
	val hash: String?,
	val bank_ref_num: String?,
	val error_Message: String?
) : Parcelable {
	/**
	 * Reads the strings in exactly the order writeToParcel writes them.
	 */
	constructor(source: Parcel) : this(
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString()
	)

	/**
	 * None of the fields is a file descriptor, so this is 0.
	 */
	override fun describeContents() = 0

	/**
	 * This write order is the parcel format. Adding, removing or reordering a field here must be
	 * matched in the Parcel constructor, or every field after the change reads shifted.
	 */
	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeString(mihpayid)
		writeString(paymentId)
		writeString(mode)
		writeString(status)
		writeString(unmappedstatus)
		writeString(key)
		writeString(txnid)
		writeString(amount)
		writeString(addedon)
		writeString(productinfo)
		writeString(firstname)
		writeString(email)
		writeString(phone)
		writeString(hash)
		writeString(bank_ref_num)
		writeString(error_Message)
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<Result> = object : Parcelable.Creator<Result> {
			override fun createFromParcel(source: Parcel): Result = Result(source)
			// The slots start null until the framework fills them.
			override fun newArray(size: Int): Array<Result?> = arrayOfNulls(size)
		}
	}
}
