/*
 * Returns an entry's display time. When timeStr is empty or "00:00", it formats the timestamp,
 * narrowed to Int, into timeStr, so later calls reuse the stored result.
 */
package com.transsion.soundrecorder.play

import android.text.TextUtils
import com.vellatro.soundrecorder.RecorderApplication
import com.transsion.speechrecognizeservice.AudioText
import format.TimeFormatter

/**
 * 格式化音频时间文本，如果 [AudioText.timeStr] 为空或为 "00:00"，则根据 [AudioText.timestamp] 重新计算。
 */
fun formatTimeStr(data: AudioText): String {
    if (data.timeStr.isEmpty() || TextUtils.equals("00:00", data.timeStr)) {
        val millis = data.timestamp.toInt()
        data.timeStr = TimeFormatter.format(RecorderApplication.app(), millis)
    }
    return data.timeStr
}
