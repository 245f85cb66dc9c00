/*
 * Keeps one in-memory recording list per app type, filled through replaceItems, and steps through
 * the list of the selected type to find the next or previous recording, wrapping around at both
 * ends. setCurrentAppItem chooses which list is walked and can switch lookups off. Each successful
 * step stores its from and to indexes in a shared two-slot cache that callers can read, test and
 * reset.
 */
package com.transsion.soundrecorder

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.recording.RecorderItem
import app.recording.RecordingFileUtils

/**
 * 仓库层：音频记录数据统一管理
 */
class RecordAudioRepository private constructor() {

    companion object {
        // 利用kotlin内置的单例模式
        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { RecordAudioRepository() }

        @JvmStatic
        fun getInstance() = instanceLazy.value
    }

    private val soundRecordItems = mutableListOf<RecorderItem>()
    private val callItems = mutableListOf<RecorderItem>()
    private val whatsAppItems = mutableListOf<RecorderItem>()
    private var currentAppItem: RecorderItem.AppItemType = RecorderItem.AppItemType.APPITEM_SOUNDRECORD
    private var enabled: Boolean = true
    /**
     * Slot 0 holds the index of the current item and slot 1 the index moved to; -1 in either slot
     * means there is no valid step.
     */
    private val positions = IntArray(2) { -1 }

    private fun getCurrentItems(): MutableList<RecorderItem> {
        return when (currentAppItem) {
            RecorderItem.AppItemType.APPITEM_SOUNDRECORD -> soundRecordItems
            RecorderItem.AppItemType.APPITEM_CALL -> callItems
            RecorderItem.AppItemType.APPITEM_WHATSAPP -> whatsAppItems
        }
    }

    /**
     * 查询指定类型的音频列表数据（异步）
     */
    suspend fun queryRecorderData(context: Context, appItem: RecorderItem.AppItemType): List<RecorderItem> = withContext(Dispatchers.IO) {
        return@withContext RecordingFileUtils.queryRecordings(context, appItem)
    }

    /**
     * 更新指定类型的音频数据
     */
    fun replaceItems(data: List<RecorderItem>, appItem: RecorderItem.AppItemType) {
        when(appItem) {
            RecorderItem.AppItemType.APPITEM_SOUNDRECORD -> { soundRecordItems.clear(); soundRecordItems.addAll(data) }
            RecorderItem.AppItemType.APPITEM_CALL -> { callItems.clear(); callItems.addAll(data) }
            RecorderItem.AppItemType.APPITEM_WHATSAPP -> { whatsAppItems.clear(); whatsAppItems.addAll(data) }
        }
    }

    /**
     * 设置位置缓存
     */
    private fun setPositions(startPos: Int, endPos: Int) {
        positions[0] = startPos
        positions[1] = endPos
    }

    /**
     * 设置当前 AppItem
     * Repository 会根据 AppItem 返回对应的数据；传入 null 时停止前后切换查找
     *
     * @param appItem AppItem类型
     * @return true: item和内部值不一样
     *          false: item与内部值一致或item为null
     */
    fun setCurrentAppItem(appItem: RecorderItem.AppItemType?) : Boolean {
        // Null switches lookups off but leaves currentAppItem unchanged, so a later call with that
        // same type returns false yet turns lookups back on.
        enabled = appItem != null
        if (appItem == null || currentAppItem == appItem) {
            return false
        }
        currentAppItem = appItem
        return true
    }

    private fun findAdjacentItem(current: Long?, searchNext: Boolean): RecorderItem? {
        if (!enabled) return null
        val items = getCurrentItems()
        // With zero or one item there is no neighbour, so null is returned and positions are not
        // updated.
        if (items.size <= 1) return null

        // Matches by id and stops at the first hit; a null current or an id absent from the list
        // returns null and leaves positions untouched. Example with 3 items: next from index 2
        // wraps to 0 and stores [2, 0]; previous from 0 wraps to 2 and stores [0, 2].
        var index = 0
        for (item in items) {
            if (current != null && item.id == current) {
                val newIndex = if (searchNext) {
                    if (index == items.size - 1) 0 else index + 1
                } else {
                    if (index == 0) items.size - 1 else index - 1
                }
                setPositions(index, newIndex)
                return items[newIndex]
            }
            index++
        }
        return null
    }

    fun getNextItem(current: Long?): RecorderItem? = findAdjacentItem(current, true)

    fun getPreviousItem(current: Long?): RecorderItem? = findAdjacentItem(current, false)

    fun getPositions(): IntArray = positions

    /**
     * 位置缓存是否有效
     */
    fun hasValidPositions(): Boolean = positions[0] != -1 && positions[1] != -1

    fun resetPositions() = setPositions(-1, -1)
}
