/*
 * Carries customer and payment details as a Parcelable, and LattuService.generateNewHash also
 * posts it as a request body. writeToParcel flattens the nine fields in a fixed order, and CREATOR
 * rebuilds an instance by reading them back in that same order, so the two lists must always
 * change together.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable

data class HashInfo(
    val firstName: String,
    val email: String,
    val phone: Long,
    val couponCode: String,
    val discount: Int,
    val subscriptionPackageId: Int,
    val txnId: String,
    val paymentId: Int,
    val referralRewardApplied: Boolean
) : Parcelable {

  /**
   * Parcels store no field names, so each value is found only by its position; a write added,
   * dropped or moved here without the matching read shifts every later field.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(firstName)
    parcel.writeString(email)
    parcel.writeLong(phone)
    parcel.writeString(couponCode)
    parcel.writeInt(discount)
    parcel.writeInt(subscriptionPackageId)
    parcel.writeString(txnId)
    parcel.writeInt(paymentId)
    // The Boolean is stored as an int, 1 for true and 0 for false; createFromParcel reads any
    // nonzero value back as true.
    parcel.writeInt(if (referralRewardApplied) 1 else 0)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<HashInfo> {
    override fun createFromParcel(parcel: Parcel): HashInfo {
      return HashInfo(
          parcel.readString(),
          parcel.readString(),
          parcel.readLong(),
          parcel.readString(),
          parcel.readInt(),
          parcel.readInt(),
          parcel.readString(),
          parcel.readInt(),
          parcel.readInt() != 0)
    }

    /**
     * Returns a null-filled array of the requested size for the framework to populate.
     */
    override fun newArray(size: Int): Array<HashInfo?> {
      return arrayOfNulls(size)
    }
  }
}
