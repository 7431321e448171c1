package com.miletor.app.data

/** 供复习配置页首屏立刻读取的内存缓存 */
class ReviewPrefsCache {
    // 最近一次的复习配置，尚未加载时为 null。
    @Volatile var last: ReviewSettings? = null
    // 各起始字母的可用数量。
    @Volatile var available: Map<String, Int> = emptyMap()
}
