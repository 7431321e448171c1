/*
 * Holds a review configuration and derives its request parameter and display labels from it. An
 * empty initials set means every letter. normalizeInitials and toggle both collapse a full
 * selection back to empty, so the two forms stay equal.
 */
package com.miletor.app.data

/** 复习配置 */
data class ReviewSettings(
    val mode: String = ReviewModes.MIXED,
    // 勾选的起始字母；空集合或全部字母都视为不限字母。
    val initials: Set<String> = emptySet(), // 空 = 全部字母
    val fromServer: Boolean = false, // 服务端是否返回过真实值（否则为本地默认）
    val newLimit: Int? = null, // 新学每批上限；null=服务器默认
) {
    companion object {
        val ALL_LETTERS: List<String> = ('a'..'z').map { it.toString() } + "#"
        /**
         * batchLabel treats any cap at or above ALL_BATCH as the all choice rather than a count.
         */
        val BATCH_CHOICES: List<Int> = listOf(DEFAULT_BATCH, 50, 100, ALL_BATCH)
        const val ALL_BATCH = 9999
        const val DEFAULT_BATCH = 20
        val DEFAULT = ReviewSettings()

        fun parseInitialsParam(raw: String?): Set<String> {
            // 兼容逗号、空格或中文逗号分隔，以及大写字母。
            val letters = raw.orEmpty().split(',', ' ', '，').filter { it.isNotBlank() }
            return normalizeInitials(letters)
        }

        fun normalizeInitials(values: Iterable<String>?): Set<String> {
            val picked = (values?.toList() ?: emptyList()).map { it.trim().lowercase() }.filter { it in ALL_LETTERS }.toSet()
            // 全选等同于“不限字母”，归一化成空集合，和什么都没选保持同一种语义。
            return if (picked.size >= ALL_LETTERS.size) emptySet() else picked
        }
    }

    fun isAllLetters(): Boolean = initials.isEmpty() || initials.size >= ALL_LETTERS.size

    /** initials 参数；全字母时返回空串避免无意义长串 */
    val initialsParam: String
        get() = if (isAllLetters()) "" else initials.sorted().joinToString(",")

    val modeLabel: String
        get() = ReviewModes.label(mode)

    val initialsLabel: String
        get() = if (isAllLetters()) "全部字母" else "字母 " + initials.sorted().joinToString(",") { it.uppercase() }

    val summary: String
        get() = "$modeLabel · $initialsLabel"

    val batchLabel: String
        get() {
            val cap = newLimit ?: return "服务器默认"
            return if (cap >= ALL_BATCH) "全部" else "$cap 张"
        }

    val summaryWithBatch: String
        get() {
            // 未设置批量上限时不在摘要里附加批量信息。
            if (newLimit == null) return summary
            // The batch label is appended only when a cap is set.
            return "$summary · $batchLabel"
        }

    /** 有效勾选集合（空=全部字母） */
    val effectiveInitials: Set<String>
        get() = if (initials.isEmpty()) ALL_LETTERS.toSet() else initials

    fun withMode(next: String): ReviewSettings = copy(mode = ReviewModes.sanitize(next))

    fun toggle(letter: String): ReviewSettings {
        val key = letter.trim().lowercase()
        if (key.isEmpty()) return this
        val current = effectiveInitials
        // Toggling starts from the effective set, so unchecking "a" while every letter is on
        // leaves the other 26 entries rather than an empty set.
        val next = if (current.contains(key)) current - key else current + key
        return copy(initials = if (next.isEmpty() || next.size >= ALL_LETTERS.size) emptySet() else next)
    }
}
