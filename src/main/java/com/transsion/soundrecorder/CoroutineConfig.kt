package com.transsion.soundrecorder

/**
 * 协程配置：统一管理协程调度器相关设置
 */
object CoroutineConfig {

    /**
     * 配置协程调度器参数
     */
    @JvmStatic
    fun configureCoroutineScheduler() {
        // 设置调度器最大线程池大小
        System.setProperty(
            "kotlinx.coroutines.scheduler.max.pool.size",
            "1024"
        )
    }
}
