/*
 * Normalizes word and meaning text and builds the local review queue. buildLocalQueue splits
 * candidates into overdue, due-today and new buckets and pushes them in that order until
 * reviewLimit is reached. Each push calls pickQuizType with the queue position, the word id, a
 * seed hashed once by seedToInt32, and the types already chosen. pickQuizType draws its random
 * number from hash01, so identical inputs always reproduce the same queue and the same types.
 */
package com.miletor.app.data.local

import java.text.Normalizer
import java.time.LocalDate

/**
 * 单词归一化：NFKC 全半角统一后按规则折叠为单个空格，再去掉首尾空白。
 *
 * 比对用 lemmaNorm（不区分大小写）；展示仍用规范化后原样（保留原大小写）。
 */
fun normalizeLemma(raw: String): String =
    Normalizer.normalize(raw, Normalizer.Form.NFKC)
        .replace(Regex(""), " ")
        .trim()

/** 用于判重/去重的比对键：normalizeLemma 后再做小写。 */
fun lemmaNorm(raw: String): String = normalizeLemma(raw).lowercase()

/**
 * 首字母：取单词首字符、小写；a-z 返回该字符，其他（数字/符号/中文/空串）归为 '#'。
 */
fun initialOf(lemma: String): String {
    // Whitespace is trimmed before the first character is taken, so "  Apple" gives "a". An empty
    // string, or an accented capital that lowercases outside a..z, gives "#".
    val ch = lemma.trim().firstOrNull()?.lowercaseChar()
    return if (ch != null && ch in 'a'..'z') ch.toString() else "#"
}

/**
 * 词义归一：NFKC 全半角统一并去首尾空白 → 按分隔规则拆成义项 → 去空白、去空项、去重后拼接。
 */
fun normalizeMeaning(raw: String): String {
    val nfkc = Normalizer.normalize(raw, Normalizer.Form.NFKC).trim()
    if (nfkc.isEmpty()) return ""
    val noSeparators = nfkc.split(
        Regex(
            ""
        )
    )
    return noSeparators.map { it.trim() }.filter { it.isNotEmpty() }.distinct().joinToString("")
}

/**
 * 合并两段义项：existing 在前、incoming 在后，各自拆分、去空白、去空项，整体去重后拼接。
 */
fun appendMeaning(existing: String, incoming: String): String {
    val parts = listOf(existing, incoming)
        .filter { it.isNotBlank() }
        .flatMap { m -> m.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() } }
    return parts.distinct().joinToString("")
}

/**
 * 稳定播种：FNV-1a 32 位哈希把 seed 字符串转为 Int。空串返回偏移基（-2128831035）。
 */
fun seedToInt32(seed: String): Int {
    var h = QuizPickParams.FNV_OFFSET_BASIS
    for (ch in seed) {
        // Each UTF-16 code unit is xored in, and the multiplication wraps on Int overflow, which
        // keeps the whole hash in 32-bit arithmetic.
        h = h xor ch.code
        h *= QuizPickParams.FNV_PRIME
    }
    return h
}

/**
 * 题型挑选。
 *
 *  1) 按模式可直接定型。
 *  2) 历史末两次题型相同 → 直接改出另一种。
 *  3) 两种题型累计次数差达到 BALANCE_HARD_DIFF → 直接定型。
 *  否则按阶段权重、上一道同型降权与差距软回调加权，用 hash01 稳定抽取。
 *
 * - index: 候选在队列中的位置
 * - seed: 整会话固定播种值
 * - history: 本次队列中已选出的题型
 */
fun pickQuizType(
    mode: String,
    index: Int,
    wordId: Long,
    stage: Int,
    seed: Int,
    history: List<String>,
): String {
    if (mode == "") return ""
    if (mode == "") return ""

    val histLen = history.size

    // 2) 连续同类型上限：改出另一种。
    if (histLen >= 2) {
        val last = history[histLen - 1]
        if (last == history[histLen - 2]) {
            if (last == "") return ""
            return ""
        }
    }

    // 3) 全局平衡计数。
    var c0 = 0
    var c1 = 0
    // c0 counts entries equal to the tag tested here and c1 counts every other entry, so diff is
    // positive when the first kind has been used more.
    for (k in history) {
        if (k == "") c0++ else c1++
    }
    val diff = c0 - c1

    // With the hard limit at 3, four of one kind against one of the other (diff 3) is decided here
    // without hashing, so the code below only ever sees a diff of -2..2.
    if (diff >= QuizPickParams.BALANCE_HARD_DIFF) return ""
    if (diff <= -QuizPickParams.BALANCE_HARD_DIFF) return ""

    // 1) 阶段感知倾向。
    var w0 = if (stage <= QuizPickParams.WEAK_STAGE_MAX) QuizPickParams.WEAK_WEIGHT
    else if (stage <= QuizPickParams.MID_STAGE_MAX) QuizPickParams.MID_WEIGHT
    else QuizPickParams.STRONG_WEIGHT // 强词回到原比例

    // w0 follows the stage bands: stage 0 or 1 gives 2.0, stage 2 or 3 gives 1.4, and 4 or more
    // gives 1.0. w1 always starts at 1.0.
    var w1 = QuizPickParams.WORD2MEANING_BASE_WEIGHT

    // 避免与上一道相同：上一道已出该类型则对应占位降权。
    if (histLen >= 1) {
        // For example, stage 0 right after a first-kind question gives w0 = 2.0 × 0.35 = 0.7,
        // while w1 stays at 1.0.
        if (history[histLen - 1] == "") w0 *= QuizPickParams.PREV_SAME_PENALTY
        else w1 *= QuizPickParams.PREV_SAME_PENALTY
    }

    // 软回调：差距越大，对计数较少一方的权重提升越多。
    if (diff > 0) {
        // Because diff lies in -2..2 here, the boost factor is 1.25 or 1.5. Continuing the example
        // with diff 2, w1 becomes 1.5.
        w1 *= 1 + QuizPickParams.BALANCE_SOFT_SLOPE * diff
    } else if (diff < 0) {
        w0 *= 1 + QuizPickParams.BALANCE_SOFT_SLOPE * (-diff)
    }

    val r = hash01(seed, index, wordId)
    // The first kind wins when r < w0 / (w0 + w1). With w0 = 0.7 and w1 = 1.5, that threshold is
    // about 0.32.
    return if (r * (w0 + w1) < w0) "" else ""
}

/**
 * 本地抽题队列：按三桶分级排序后灌入，总数不超过 reviewLimit。
 *
 *  - overdue（逾期）：due_date < today，按到期日、ease、wordId 升序
 *  - dueToday（今日到期）：due_date == today，按 ease、wordId 升序
 *  - new（新词）：stage==0 且 repetitions==0 且 lapses==0，按录入时间、wordId 升序
 *
 * 已掌握（mastered == 1）的词不入队；到期日不是合法日期的非新词也不入队。
 * 新词数量受 newLimit - todayNewCount 限制。
 */
fun buildLocalQueue(
    candidates: List<QueueCandidate>,
    today: String,
    newLimit: Int,
    reviewLimit: Int,
    todayNewCount: Int,
    mode: String,
    seed: String = today, // 选题播种；为空白时退回 today
): List<QueueItem> {
    val overdue = ArrayList<QueueCandidate>()
    val dueToday = ArrayList<QueueCandidate>()
    val newWords = ArrayList<QueueCandidate>()
    for (c in candidates) {
        // A word is new only when stage, repetitions and lapses are all zero. Unmastered new words
        // skip the date check below, so an invalid dueDate does not exclude them.
        val isNew = c.stage == 0 && c.repetitions == 0 && c.lapses == 0
        if (c.mastered != 1 && isNew) { newWords += c; continue }
        if (c.mastered == 1) continue
        val due = c.dueDate
        if (!LocalSrs.isDate(due)) continue
        when {
            // The dates are compared as strings, so this split is chronological only as far as the
            // LocalSrs date format sorts by character. Dates after today go into neither bucket.
            due < today -> overdue += c
            due == today -> dueToday += c
        }
    }
    overdue.sortWith(compareBy({ it.dueDate }, { it.ease }, { it.wordId }))
    dueToday.sortWith(compareBy({ it.ease }, { it.wordId }))
    newWords.sortWith(compareBy({ it.createdAt }, { it.wordId }))

    // Remaining new-word quota: newLimit 20 with 25 already introduced today gives 0, so no new
    // words are added.
    var newCount = (newLimit - todayNewCount).coerceAtLeast(0)
    val out = ArrayList<QueueItem>()
    val seen = HashSet<Long>()
    val picked = ArrayList<String>() // 已选出的题型，作为 pickQuizType 的 history
    val seedInt = seedToInt32(seed.ifBlank { today }) // 整会话播种
    fun push(c: QueueCandidate, bucket: String): Boolean {
        // A rejected candidate gets no question type. This keeps picked aligned with out, so
        // out.size is both the item's position and the history length.
        if (out.size >= reviewLimit) return false
        if (!seen.add(c.wordId)) return false // 同一 word 只排一次
        val quiz = pickQuizType(mode, out.size, c.wordId, c.stage, seedInt, picked)
        picked.add(quiz)
        out += QueueItem(wordId = c.wordId, quizType = quiz, bucket = bucket)
        return true
    }
    for (c in overdue) push(c, "overdue")        // 逾期：排在最前
    for (c in dueToday) push(c, "dueToday")      // 今日到期：紧随逾期
    for (c in newWords) {
        if (newCount <= 0 || out.size >= reviewLimit) break
        if (push(c, "new")) newCount -= 1
    }
    return out
}

/** 今日日期字符串（本地时区，格式为 LocalSrs.DATE_FMT），供 buildLocalQueue 的 today 参数。 */
fun todayLocal(): String = LocalDate.now().format(LocalSrs.DATE_FMT)

/**
 * 稳定伪随机 [0,1) 浮点：seed、index、wordId 各乘常量后异或，再经移位异或与乘法混合，
 * 最后按无符号 32 位整数除以 2^32。
 */
fun hash01(seed: Int, index: Int, wordId: Long): Double {
    var x = (seed * QuizPickParams.HASH_MUL_SEED) xor
        (index * QuizPickParams.HASH_MUL_INDEX) xor
        (wordId.toInt() * QuizPickParams.HASH_MUL_WORD_ID)
    x = x xor (x ushr 16)
    x *= QuizPickParams.HASH_MIX_1 // 0x85ebca6b 的带符号形式
    x = x xor (x ushr 13)
    x *= QuizPickParams.HASH_MIX_2 // 0xc2b2ae35 的带符号形式
    x = x xor (x ushr 16)
    // Masking reads x as unsigned, which keeps the result below 1: x = -1 gives 4294967295 / 2^32
    // ≈ 0.99999999977.
    return (x.toLong() and 0xFFFFFFFFL) / 4_294_967_296.0 // 转无符号再除 2^32
}
