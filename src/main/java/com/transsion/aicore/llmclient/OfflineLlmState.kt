/*
 * Download and enable flags for the offline model, all false by default when the provider returns
 * nothing.
 */
package com.transsion.aicore.llmclient

data class OfflineLlmState(
    /**
     * 模型是否正在下载
     */
    val downloading: Boolean = false,
    /**
     * 模型是否已下载
     */
    val downloaded: Boolean = false,
    /**
     * 后续保留得enable状态
     * 模型是否已启用
     */
    val enabled: Boolean = false,
    /**
     * 是否有可更新模型
     */
    val updates: Boolean = false
)
