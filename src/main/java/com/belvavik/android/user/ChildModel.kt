/*
 * Child profile record that Gson fills from JSON, using the local_id and parent_id keys, and that
 * can cross Android components as a Parcelable. Each nullable field is written as an int flag, 1
 * or 0, followed by the value only when the flag is 1. createFromParcel reads in exactly the same
 * order, so the two methods must change together.
 */
package com.belvavik.android.user

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.belvavik.android.common.ResourceData

data class ChildModel(
    val id: Int? = null,
    @SerializedName("local_id")
    val localId: Int,
    @SerializedName("parent_id")
    val parentId: Int? = null,
    val name: String,
    val dob: String,
    var avatar: String,
    val scores: Scores? = null
) : ResourceData<ChildModel>, Parcelable {
    /**
     * Returns this same instance, not a copy.
     */
    override fun get(): ChildModel {
        return this
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // For example, id = 5 writes 1 then 5, while a null id writes only 0.
        if (id != null) {
            parcel.writeInt(1)
            parcel.writeInt(id)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(localId)
        if(parentId != null) {
            parcel.writeInt(1)
            parcel.writeInt(parentId)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(name)
        parcel.writeString(dob)
        parcel.writeString(avatar)
        if(scores != null) {
            parcel.writeInt(1)
            // Scores writes its fields inline straight after the flag, and Scores.CREATOR must
            // read back exactly that many values.
            scores.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<ChildModel> {
        override fun createFromParcel(parcel: Parcel): ChildModel {
            // Arguments are evaluated left to right, so the reads follow the write order. The !!
            // match the non-null strings written above; a parcel holding a null string here throws
            // NullPointerException.
            return ChildModel(
                if(parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readInt(),
                if(parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                if(parcel.readInt() != 0) Scores.CREATOR.createFromParcel(parcel) else null,
            )
        }

        override fun newArray(size: Int): Array<ChildModel?> {
            return arrayOfNulls(size)
        }
    }
}
