/*
 * Defines the three review mode keys. sanitize trims and lowercases any input, and unknown or null
 * values fall back to MIXED, so label always gets a valid key.
 */
package com.miletor.app.data

/** 复习题型：英→中 / 中→英 / 混合 */
object ReviewModes {
    const val WORD2MEANING = "word2meaning"
    const val MEANING2WORD = "meaning2word"
    const val MIXED = "mixed"

    val all = listOf(WORD2MEANING, MEANING2WORD, MIXED)

    fun sanitize(raw: String?): String {
        val key = raw?.trim()?.lowercase().orEmpty()
        return if (key in all) key else MIXED
    }

    fun label(mode: String): String = when (sanitize(mode)) {
        WORD2MEANING -> "英→中"
        MEANING2WORD -> "中→英"
        else -> "混合"
    }
}
