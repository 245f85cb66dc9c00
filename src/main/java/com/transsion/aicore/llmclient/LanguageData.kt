/*
 * Parcelable description of one language with its ISO code, name and support flags. The secondary
 * constructor reads the fields in the same order that writeToParcel writes them, and the CREATOR
 * companion uses that constructor to rebuild instances received across a Binder or Intent.
 */
package com.transsion.aicore.llmclient

import android.os.Parcel
import android.os.Parcelable

data class LanguageData(
    /**
     * 国际标准化组织（ISO）支持的语言代码，如en-US，zh-CN等
     */
    val codeISO: String?,
    /**
     * 语言标识
     */
    val name: String?,
    /**
     * 支持类型，具体含义如下：
     * 第一位有效信息：0：不支持单轮；1：支持单轮
     * 第二位有效信息：0：不支持多轮；1：支持多轮
     */
    val supportType: Int
) : Parcelable {
    /**
     * The read order must match writeToParcel exactly; swapping the two strings would silently
     * exchange codeISO and name.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(codeISO)
        parcel.writeString(name)
        parcel.writeInt(supportType)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android Parcelable machinery finds it as the static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<LanguageData> {
        override fun createFromParcel(parcel: Parcel): LanguageData {
            return LanguageData(parcel)
        }

        override fun newArray(size: Int): Array<LanguageData?> {
            return arrayOfNulls(size)
        }
    }
}
