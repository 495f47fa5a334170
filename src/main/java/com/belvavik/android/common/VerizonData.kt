/*
 * Holds playback, buffering, timeout and UI-flag settings read from JSON by Gson, and carries them
 * between Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel are a
 * matched pair: values are written and read in one fixed order. Adding, removing or reordering a
 * property means changing both places together.
 */
package com.belvavik.android.common

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class VerizonData(
    @SerializedName("pause_video_duration") val pauseVideoDuration: Int = 0,
    @SerializedName("pause_video") val pauseVideo: Boolean = false,
    @SerializedName("min_buffer_in_milli") val minBuffer: Int = 15000,
    @SerializedName("max_buffer_in_milli") val maxBuffer: Int = 30000,
    @SerializedName("rebuffer_in_milli") val rebuffer: Int = 2000,
    @SerializedName("buffer_for_playback") val playbackBuffer: Int = 2000,
    @SerializedName("connection_timeout") val connectionTimeout: Int = 20000,
    @SerializedName("read_time_out") val readTimeOut: Int = 20000,
    @SerializedName("verizon_rays") val varizonRays: String = "bcdef",
    @SerializedName("verizon_rates_range") val verizonRatesRange: String = "0-1024",
    @SerializedName("default_buffer_segment_size") val bufferSegmentSize: String = "",
    val showInAppTutorial: Boolean = false,
    val showActivityOnBackButton: Boolean = false,
    val autoOTPRead: Boolean = false
) : Parcelable {
    /**
     * The layout is eight ints, then three strings, then three ints. Each Boolean is stored as 1
     * for true and 0 for false.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pauseVideoDuration)
        parcel.writeInt(if (pauseVideo) 1 else 0)
        parcel.writeInt(minBuffer)
        parcel.writeInt(maxBuffer)
        parcel.writeInt(rebuffer)
        parcel.writeInt(playbackBuffer)
        parcel.writeInt(connectionTimeout)
        parcel.writeInt(readTimeOut)
        parcel.writeString(varizonRays)
        parcel.writeString(verizonRatesRange)
        parcel.writeString(bufferSegmentSize)
        parcel.writeInt(if (showInAppTutorial) 1 else 0)
        parcel.writeInt(if (showActivityOnBackButton) 1 else 0)
        parcel.writeInt(if (autoOTPRead) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VerizonData> {
        override fun createFromParcel(parcel: Parcel): VerizonData {
            // Arguments are positional and must follow the write order exactly. Ints read as
            // nonzero become true. The strings use !!, so a null in the parcel fails here rather
            // than reaching a non-null property.
            return VerizonData(parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt(), parcel.readInt(),
                parcel.readInt(), parcel.readInt(),
                parcel.readInt(), parcel.readInt(),
                parcel.readString()!!, parcel.readString()!!,
                parcel.readString()!!, parcel.readInt() != 0,
                parcel.readInt() != 0, parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<VerizonData?> {
            return arrayOfNulls(size)
        }
    }
}
