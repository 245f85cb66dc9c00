/*
 * One offline model entry as read from a provider row.
 */
package com.transsion.aicore.llmclient

data class OfflineLlmData(
    val code: String,
    val language: String,
    val scene: String,
    val version: Long
)
