/*
 * Holds one transcribed text segment with its time label, timestamp and an optional translation.
 * Being Parcelable, it can be passed through Bundles or Binder calls. writeToParcel and
 * createFromParcel must handle the five fields in the same order.
 */
package com.transsion.speechrecognizeservice

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class AudioText(
    val text: String = "",
    var timeStr: String = "",
    val timestamp: Long = 0,
    var transLanguage: String = "",
    var transText: String = "") : Parcelable {

    /**
     * Returns true only when both the translation language and the translation text are non-empty.
     */
    fun hasTransText(): Boolean = transLanguage?.isNotEmpty() == true && transText?.isNotEmpty() == true

    /**
     * The field order here must match the read order in createFromParcel, or the values will land
     * in the wrong fields.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(text)
        out.writeString(timeStr)
        out.writeLong(timestamp)
        out.writeString(transLanguage)
        out.writeString(transText)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AudioText> = AudioTextCreator()
    }

    class AudioTextCreator : Parcelable.Creator<AudioText> {
        override fun createFromParcel(parcel: Parcel): AudioText {
            // Null strings read from the parcel become empty strings, so the constructor's
            // defaults hold after a round trip.
            return AudioText(parcel.readString() ?: "", parcel.readString() ?: "", parcel.readLong(), parcel.readString() ?: "", parcel.readString() ?: "")
        }

        override fun newArray(size: Int): Array<AudioText?> {
            return arrayOfNulls(size)
        }
    }
}
