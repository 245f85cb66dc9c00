/*
 * Stores translation flags, last chosen languages, usage counters and tracking timestamps in the
 * app's default SharedPreferences, reached through one lazily created shared instance. Each
 * counter update reads the stored value and writes back the new total. The two new-day checks
 * compare a stored time with now and store now when the day differs, so the next call compares
 * against that moment. tryConsumeHourlyQuota keeps a window start time and a count within that
 * window, and allows at most 20 audio translations per one-hour window.
 */
package com.transsion.soundrecorder.play

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.vellatro.soundrecorder.RecorderApplication
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.utils.getPreference
import com.transsion.soundrecorder.utils.putPreference
import format.TimeFormatter
import toast.ToastUtils

/**
 * 翻译功能偏好设置类
 *
 * 该类封装了与语音翻译相关的所有SharedPreferences操作，
 * 包括新手引导、权限状态及各类计数统计的存取。
 *
 * 核心功能：
 * 1. 管理翻译功能的新手引导显示状态
 * 2. 管理翻译权限状态
 * 3. 存储和维护语音/文本翻译的使用计数
 * 4. 实现每小时使用限制的逻辑判断
 * 5. 记录和比较每日追踪时间
 *
 * 使用方式：
 * 通过 getInstance() 方法获取单例实例进行访问
 */
class TranslationPrefs private constructor() {
    /**
     * Resolved once, from RecorderApplication.app(), when the single instance is first created.
     */
    private val sharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(RecorderApplication.app())

    companion object {
        /**
         * 获取单例实例的延迟初始化属性
         */
        private val lazyInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            // SYNCHRONIZED mode means concurrent first calls to getInstance still build only one
            // instance.
            TranslationPrefs()
        }

        /**
         * 获取TranslationPrefs单例实例
         *
         * @return TranslationPrefs实例
         */
        fun getInstance(): TranslationPrefs = lazyInstance
    }

    /**
     * 查询是否已显示翻译功能引导
     *
     * @return Boolean 用户是否已显示过翻译功能引导
     */
    fun isTransGuideShown(): Boolean = sharedPreferences.getPreference("key_trans_guide", false)

    /**
     * 设置翻译功能引导已显示
     *
     * 标记用户已经看过翻译功能的引导界面
     */
    fun setTransGuideShown() = sharedPreferences.putPreference("key_trans_guide", true)

    /**
     * 查询是否已获得翻译功能权限
     *
     * @return Boolean 是否已获得翻译功能权限
     */
    fun hasTransPermission(): Boolean = sharedPreferences.getPreference("key_trans_permission", false)

    /**
     * 授予翻译功能权限
     *
     * 标记翻译功能权限已获得
     */
    fun grantTransPermission() = sharedPreferences.putPreference("key_trans_permission", true)

    /**
     * 获取上次进行语音识别时选择的语言
     *
     * @return String 上次选择的语言代码
     */
    fun getLastSpeechLanguage(): String {
        // Returns an empty string when no language has been saved yet.
        return sharedPreferences.getPreference("key_last_speech_language", "")
    }

    /**
     * 设置上次进行语音识别时选择的语言
     *
     * @param language 语言代码字符串
     */
    fun setLastSpeechLanguage(language: String) {
        sharedPreferences.putPreference("key_last_speech_language", language)
    }

    /**
     * 获取上次进行翻译时使用的目标语言
     *
     * @return String 上次使用的目标语言代码
     */
    fun getLastTranslationLanguage(): String {
        return sharedPreferences.getPreference("key_last_translation_language", "")
    }

    /**
     * 设置上次进行翻译时使用的目标语言
     *
     * @param language 语言代码字符串
     */
    fun setLastTranslationLanguage(language: String) {
        sharedPreferences.putPreference("key_last_translation_language", language)
    }

    /**
     * 获取文本翻译次数统计
     *
     * @return Int 文本翻译次数
     */
    fun getTransCount(): Int = sharedPreferences.getPreference("key_trans_count", 0)

    /**
     * 增加文本翻译次数统计
     */
    fun incrementTransCount() {
        var count = getTransCount()
        // Example: a stored 4 becomes 5. A missing key reads as 0, so the first call stores 1.
        count++
        sharedPreferences.putPreference("key_trans_count", count)
    }

    /**
     * 重置文本翻译次数统计
     *
     * 清空翻译次数计数器
     */
    fun resetTransCount() = sharedPreferences.putPreference("key_trans_count", 0)

    /** Drops every stored translation setting and counter. */
    fun clear() = sharedPreferences.edit().also { editor ->
        listOf(
            "key_trans_guide", "key_trans_permission", "key_last_speech_language",
            "key_last_translation_language", "key_trans_count", "key_trans_audio_count",
            "key_trans_audio_duration", "key_last_track_trans_audio_time",
            "key_last_track_trans_text_time", "key_trans_audio_count_one_hour",
            "key_last_trans_audio_time"
        ).forEach { editor.remove(it) }
    }.apply()

    /**
     * 获取语音翻译的总次数
     *
     * @return Int 累计语音翻译次数
     */
    fun getTransAudioCount(): Int = sharedPreferences.getPreference("key_trans_audio_count", 0)

    /**
     * 增加语音翻译的总次数统计
     */
    fun incrementTransAudioCount() {
        var count = getTransAudioCount()
        // Uses the same read-plus-one pattern as incrementTransCount, on the separate audio
        // counter.
        count++
        sharedPreferences.putPreference("key_trans_audio_count", count)
    }

    /**
     * 重置语音翻译的总次数统计
     *
     * 清空语音翻译次数计数器
     */
    fun resetTransAudioCount() = sharedPreferences.putPreference("key_trans_audio_count", 0)

    /**
     * 获取语音翻译的总时长
     *
     * @return Int 累计翻译语音时长
     */
    fun getTransAudioDuration(): Int = sharedPreferences.getPreference("key_trans_audio_duration", 0)

    /**
     * 增加语音翻译的总时长统计
     *
     * @param duration 本次翻译语音的时长
     */
    fun addTransAudioDuration(duration: Int) {
        // 如果时长小于等于0，则不进行统计
        if (duration <= 0) return
        // Example: a stored 120 plus a duration of 30 stores 150.
        var total = getTransAudioDuration()
        total += duration
        sharedPreferences.putPreference("key_trans_audio_duration", total)
    }

    /**
     * 重置语音翻译的总时长统计
     *
     * 清空语音翻译时长计数器
     */
    fun resetTransAudioDuration() = sharedPreferences.putPreference("key_trans_audio_duration", 0)

    /**
     * 获取上一次追踪语音翻译事件的时间戳
     *
     * @return Long 上次追踪语音翻译事件的时间戳（毫秒）
     */
    fun getLastTrackTransAudioTime(): Long =
        sharedPreferences.getPreference("key_last_track_trans_audio_time", 0L)

    /**
     * 设置上一次追踪语音翻译事件的时间戳
     *
     * @param time 要设置的时间戳（毫秒）
     */
    fun setLastTrackTransAudioTime(time: Long) = sharedPreferences.putPreference("key_last_track_trans_audio_time", time)

    /**
     * 获取上一次追踪文本翻译事件的时间戳
     *
     * @return Long 上次追踪文本翻译事件的时间戳（毫秒）
     */
    fun getLastTrackTransTextTime(): Long = sharedPreferences.getPreference("key_last_track_trans_text_time", 0L)

    /**
     * 设置上一次追踪文本翻译事件的时间戳
     *
     * @param time 要设置的时间戳（毫秒）
     */
    fun setLastTrackTransTextTime(time: Long) = sharedPreferences.putPreference("key_last_track_trans_text_time", time)

    /**
     * 检查是否为新的一天
     *
     * 通过比较当前时间和上次追踪时间的日期来判断是否跨天
     * 如果是新的一天，则更新上次追踪时间为当前时间
     *
     * @return Boolean 是否是新的一天
     */
    fun isNewDayForTrackAudio(): Boolean {
        val currentTime = System.currentTimeMillis()
        // Reads as 0 when nothing has been stored, so the first call compares now against 0.
        val lastTrackTime = getLastTrackTransAudioTime()

        // 使用TimeFormatter检查两个时间戳是否不是同一天
        val isNewDay = !TimeFormatter.isSameDay(lastTrackTime, currentTime)

        // 如果是新的一天，更新上次追踪时间为当前时间
        if (isNewDay) {
            setLastTrackTransAudioTime(currentTime)
        }

        // 返回是否是新的一天
        return isNewDay
    }

    /**
     * 检查是否为新的一天
     *
     * 通过比较当前时间和上次追踪时间的日期来判断是否跨天
     * 如果是新的一天，则更新上次追踪时间为当前时间
     *
     * @return Boolean 是否是新的一天
     */
    fun isNewDayForTrackText(): Boolean {
        // Uses the same steps as isNewDayForTrackAudio, but on the text timestamp, so audio and
        // text days are tracked separately.
        val currentTime = System.currentTimeMillis()
        val lastTrackTime = getLastTrackTransTextTime()

        // 使用TimeFormatter检查两个时间戳是否不是同一天
        val isNewDay = !TimeFormatter.isSameDay(lastTrackTime, currentTime)

        // 如果是新的一天，更新上次追踪时间为当前时间
        if (isNewDay) {
            setLastTrackTransTextTime(currentTime)
        }

        // 返回是否是新的一天
        return isNewDay
    }

    /**
     * 检查并更新语音翻译限制的状态
     *
     * 一小时内最多允许20次语音翻译，超出时提示并返回 false
     *
     * @return Boolean 是否应该继续翻译操作
     */
    fun tryConsumeHourlyQuota(): Boolean {
        val transAudioCountInHour =
            sharedPreferences.getPreference("key_trans_audio_count_one_hour", 0)
        val currentTime = System.currentTimeMillis()
        val lastTransAudioTime = sharedPreferences.getPreference("key_last_trans_audio_time", 0L)

        // The window opens at the stored time and lasts 3600000 ms, one hour. The stored time is
        // rewritten only when a window has expired, so calls inside a window do not extend it.
        // Example: a window opens at t=0 with a count of 1, and calls before t=3600000 raise the
        // count. A call that finds the count at 20 is refused, and the first call at t>=3600000
        // opens a new window.
        if (currentTime - lastTransAudioTime < 3600000L) {
            // A refused call shows the limit toast and leaves both the stored count and the window
            // start unchanged.
            if (transAudioCountInHour >= 20) {
                ToastUtils.showToast(R.string.trans_audio_limit)
                return false
            }
            // The count is raised only after the limit check passes, so a stored 19 becomes 20 and
            // this call is still allowed.
            sharedPreferences.putPreference(
                "key_trans_audio_count_one_hour",
                transAudioCountInHour + 1
            )
        } else {
            // A new window stores the current time and counts this call as its first. A missing
            // time reads as 0, so the very first call always lands here.
            sharedPreferences.putPreference("key_last_trans_audio_time", currentTime)
            sharedPreferences.putPreference("key_trans_audio_count_one_hour", 1)
        }
        return true
    }
}
