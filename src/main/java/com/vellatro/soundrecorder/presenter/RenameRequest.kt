/*
 * Carries one rename operation across a Parcel: the source name, the new name, the affected
 * RecorderItem and a retry flag. isValid requires both names to be non-empty and an item to be
 * present. reset returns the object to its empty state. writeToParcel and createFromParcel must
 * keep the same field order: string, string, serializable, int.
 */
package com.vellatro.soundrecorder.presenter

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.recording.RecorderItem

@Keep
class RenameRequest(
    var srcFileName: String = "",
    var newFileName: String,
    var audioItem: RecorderItem?,
    var retry: Boolean = true,
) : Parcelable {

    fun isValid(): Boolean {
        return srcFileName.isNotEmpty() && newFileName.isNotEmpty() && null != audioItem
    }

    /**
     * After reset, isValid returns false until both names and the item are set again.
     */
    fun reset() {
        srcFileName = ""
        newFileName = ""
        audioItem = null
        retry = true
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(srcFileName)
        parcel.writeString(newFileName)
        // writeSerializable only accepts a Serializable value, so RecorderItem is Serializable,
        // and a null item is written and read back as null.
        parcel.writeSerializable(audioItem)
        // The boolean is written as 1 or 0, and any non-zero value reads back as true.
        parcel.writeInt(if (retry) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static field that Parcelable unmarshalling looks
     * up.
     */
    companion object CREATOR : Parcelable.Creator<RenameRequest> {
        override fun createFromParcel(parcel: Parcel): RenameRequest {
            // Both names are written from non-null fields, so the !! holds for parcels produced by
            // writeToParcel.
            val src = parcel.readString()!!
            val newFileName = parcel.readString()!!
            val audio = parcel.readSerializable() as RecorderItem?
            val retry = parcel.readInt() != 0
            return RenameRequest(src, newFileName, audio, retry)
        }

        override fun newArray(size: Int): Array<RenameRequest?> {
            return arrayOfNulls(size)
        }
    }
}
