/*
 * Parcelable wrapper that sends a whole list of LanguageData in one parcel, delegating each
 * element to LanguageData.CREATOR.
 */
package com.transsion.aicore.llmclient

import android.os.Parcel
import android.os.Parcelable

data class LanguageList(val languageList: MutableList<LanguageData>?) : Parcelable {
    /**
     * A null list round-trips as null, because writeTypedList writes a negative length for null
     * and createTypedArrayList returns null for it.
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(LanguageData.CREATOR),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(languageList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LanguageList> {
        override fun createFromParcel(parcel: Parcel): LanguageList {
            return LanguageList(parcel)
        }

        override fun newArray(size: Int): Array<LanguageList?> {
            return arrayOfNulls(size)
        }
    }
}
