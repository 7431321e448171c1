/*
 * Turns the lines of a word list into ParsedLine results, one line at a time, so that a bad line
 * gives a failed result and the rest of the batch still runs. parseLines splits the text and
 * passes each non-blank line to parseLine. parseLine preprocesses the line, pulls out tags, then
 * tries the pipe, comma and loose splitters in that order. If none of them applies, it falls back
 * to accepting a bare lemma. Whichever splitter succeeds hands its pieces to finish, which checks
 * the intake date and normalizes lemma, POS and meaning. Every member is a constant or a stateless
 * function, so calls can come in any order.
 */
package com.miletor.app.data.local

import java.text.Normalizer

/**
 * 单词列表行解析的纯函数：单行出错只返回失败结果，不影响其他行。
 */
object WordsParse {

    /** parseLines 单批有效行上限；超出的行逐行返回失败。 */
    const val MAX_BATCH_LINES = 500

    /** lemma 长度上限（String.length 以 UTF-16 单元计）。 */
    const val MAX_LEMMA_LENGTH = 64

    const val UNRECOGNIZED_REASON = ""
    const val MIN_INTAKE_DATE = ""
    val INTAKE_DATE_RE = Regex("")
    val DATE_LIKE_RE = Regex("")

    val POS_CODES: List<String> = listOf(
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "",
    )
    /**
     * normalizePosToken looks up a lowercased token with "." appended, so an entry here can only
     * ever match if it is lowercase and ends with a dot.
     */
    val POS_SET: Set<String> = POS_CODES.toSet()

    val CN_RE = Regex("")
    val SENSE_SPLIT_RE = Regex("")
    val POS_TOKEN_RE = Regex("", RegexOption.IGNORE_CASE)
    val TAG_RE = Regex("")

    val LEMMA_TRIM_RE = Regex("")

    val BARE_LEMMA_RE = Regex("")

    fun isDateLike(text: String): Boolean = DATE_LIKE_RE.matches(text.trim())

    fun daysInMonth(year: Int, month: Int): Int = when (month) {
        // && binds tighter than ||, which gives the Gregorian rule: 2024 → 29, 1900 → 28, 2000 →
        // 29.
        2 -> if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }

    /** 校验 YYYY-MM-DD 学习日期；today 存在时也不得晚于 today。 */
    fun validateIntakeDate(raw: String, today: String? = null): DateCheck {
        val s = raw.trim()
        if (s.isEmpty()) return DateCheck(false, "学习日期为空")
        val m = INTAKE_DATE_RE.matchEntire(s) ?: return DateCheck(false, "学习日期必须是 YYYY-MM-DD（收到「" + s + "")
        // Groups 1 to 3 are read as year, month and day. Their ranges are checked below, because
        // the pattern match alone accepts impossible dates.
        val year = m.groupValues[1].toInt()
        val month = m.groupValues[2].toInt()
        val day = m.groupValues[3].toInt()
        if (month !in 1..12) return DateCheck(false, "学习日期不存在：$s（月份必须在 1-12）")
        val dim = daysInMonth(year, month)
        // For example, 2023-02-29 fails here, since daysInMonth(2023, 2) is 28.
        if (day !in 1..dim) return DateCheck(false, "学习日期不存在：" + s + "" + year + "" + month + "" + dim + "")
        // Plain string comparison gives date order only for zero-padded, fixed-width strings.
        // today is compared the same way, so callers must pass it in that form.
        if (s < MIN_INTAKE_DATE) return DateCheck(false, "学习日期不能早于 2000-01-01（收到 " + s + "")
        if (today != null && s > today) return DateCheck(false, "学习日期不能晚于今天（今天 " + today + "" + s + "")
        return DateCheck(true, "")
    }

    /**
     * Trims each item, drops blanks and keeps the first occurrence in its original order: [" a",
     * "b", "a "] → ["a", "b"]. The membership test scans the list, so cost grows quadratically
     * with size.
     */
    fun dedupe(list: List<String>): List<String> {
        val out = mutableListOf<String>()
        for (item in list) {
            val t = item.trim()
            if (t.isNotEmpty() && t !in out) out.add(t)
        }
        return out
    }

    fun containsChinese(text: String): Boolean = CN_RE.containsMatchIn(text)

    /** NFKC 规范化后替换分隔符，去首尾空白。 */
    fun preprocessLine(raw: String): String {
        // NFKC runs first so that compatibility forms, such as full-width characters, are folded
        // before the separator replacements are applied.
        val s = Normalizer.normalize(raw, Normalizer.Form.NFKC)
        return s.replace("", ",").replace("", ",").replace("", "|").trim()
    }

    fun normalizeLemma(raw: String): String {
        val s = Normalizer.normalize(raw, Normalizer.Form.NFKC)
        val collapsed = s.replace(Regex(""), " ").trim()
        return collapsed.replace(LEMMA_TRIM_RE, "").trim()
    }

    /** 用于匹配的 lemma 键：normalizeLemma 后转小写。 */
    fun lemmaNorm(raw: String): String =
        normalizeLemma(raw).lowercase()

    /**
     * 首字母分组：拉丁字母归一化为小写；其余归入 "#"。
     */
    fun initialOf(lemma: String): String {
        // "  Apple" → "a", "" → "#", "Élan" → "#", because the lowercased é falls outside a..z.
        val first = lemma.trim().firstOrNull()?.lowercaseChar() ?: return "#"
        return if (first in 'a'..'z') first.toString() else "#"
    }

    fun normalizeMeaning(raw: String): String {
        val s = Normalizer.normalize(raw, Normalizer.Form.NFKC)
        val trimmed = s.trim()
        if (trimmed.isEmpty()) return ""
        // The meaning is cut into senses, which are trimmed and deduplicated in order before being
        // rejoined.
        val out = dedupe(trimmed.split(SENSE_SPLIT_RE))
        return out.joinToString("")
    }

    /** 合并已有与新增释义：拆分、去重保序后重新拼接。 */
    fun mergeMeaning(existing: String?, incoming: String?): String {
        val parts = mutableListOf<String>()
        // A null or empty source contributes nothing. Parts of existing come first, so their order
        // wins when incoming repeats them.
        for (src in listOf(existing ?: "", incoming ?: "")) {
            if (src.isEmpty()) continue
            src.split("").forEach {
                val t = it.trim()
                if (t.isNotEmpty()) parts.add(t)
            }
        }
        return dedupe(parts).joinToString("")
    }

    fun normalizePosToken(token: String): String? {
        var s = token.trim().trimStart(*charArrayOf()).trimEnd(*charArrayOf())
        if (!POS_TOKEN_RE.matches(s)) return null
        s = s.lowercase()
        // For example, "N" becomes "n" and then "n.". It is returned only if "n." is in POS_SET;
        // otherwise the result is null.
        val withDot = "$s."
        return if (withDot in POS_SET) withDot else null
    }

    /** 解析（合并/去重）POS 来源；未知词性静默丢弃。 */
    fun normalizePos(input: Any?): List<String> {
        // A String is split directly, and an Iterable has each String element split while
        // non-String elements are ignored. Any other type gives an empty list, and duplicate codes
        // keep their first position.
        if (input == null) return emptyList()
        val split = Regex("")
        val raw: List<String> = when (input) {
            is String -> input.split(split)
            is Iterable<*> -> input.flatMap { (it as? String)?.split(split) ?: emptyList() }
            else -> return emptyList()
        }
        val out = mutableListOf<String>()
        for (tok in raw) {
            val pos = normalizePosToken(tok) ?: continue
            if (pos !in out) out.add(pos)
        }
        return out
    }

    /** 提取标签：匹配处替换为第 1 组，第 2 组（去空白、非空、去重）作为标签。 */
    fun extractTags(line: String): TagExtractResult {
        val tags = mutableListOf<String>()
        // Each match is replaced by group 1, and an unmatched group counts as "". Tags are
        // collected in match order without repeats.
        val rest = TAG_RE.replace(line) { m ->
            val keep = m.groups[1]?.value ?: ""
            val tag = m.groups[2]?.value?.trim() ?: ""
            if (tag.isNotEmpty() && tag !in tags) tags.add(tag)
            keep
        }
        return TagExtractResult(rest.trim(), tags)
    }

    /** 从 lemma 尾部提取词性：至少保留一个词。 */
    fun splitTrailingPos(lemmaRaw: String): TrailingPosResult {
        val words = lemmaRaw.trim().split(Regex("")).filter { it.isNotEmpty() }.toMutableList()
        val pos = mutableListOf<String>()
        // Tokens are peeled from the end while they normalize. Inserting at index 0 keeps their
        // original order: [w, p1, p2] gives lemma "w" and pos [p1, p2]. A single word is never
        // peeled.
        while (words.size > 1) {
            val p = normalizePosToken(words.last()) ?: break
            pos.add(0, p)
            words.removeAt(words.size - 1)
        }
        return TrailingPosResult(words.joinToString(" "), pos)
    }

    /**
     * 裸词：不含 '|'、','、中文，且匹配 BARE_LEMMA_RE。
     */
    fun isBareLemma(line: String): Boolean {
        val s = line.trim()
        if (s.isEmpty()) return false
        // parseLine reaches this check only after every splitter has returned null. Lines with
        // separators are therefore rejected rather than taken as lemmas.
        if (s.contains('|') || s.contains(',')) return false
        if (containsChinese(s)) return false
        return BARE_LEMMA_RE.matches(s)
    }

    fun pipeIsMalformed(line: String): Boolean {
        if (!line.contains('|')) return false
        val parts = line.split(*charArrayOf())
        val first = parts.firstOrNull()?.trim() ?: ""
        val last = parts.lastOrNull()?.trim() ?: ""
        // Only lines containing '|' are checked. A blank first or last piece rejects the line in
        // parseLine before any splitter runs.
        return first.isEmpty() || last.isEmpty()
    }

    /**
     * 管道解析：至少 3 段；4 段及以上且末段像日期时，末段作为学习日期。
     */
    private fun splitPipe(line: String): SplitParts? {
        val parts = line.split(*charArrayOf())
        if (parts.size < 3) return null
        val tail = parts.last().trim()
        // The last part is taken as a date only when there are 4 or more parts. With exactly 3
        // parts, a date-like last part stays in the meaning. The middle parts are rejoined with
        // "|".
        if (parts.size >= 4 && isDateLike(tail)) {
            return SplitParts(
                parts[0], parts[1], parts.subList(2, parts.size - 1).joinToString("|"), tail,
            )
        }
        return SplitParts(parts[0], parts[1], parts.subList(2, parts.size).joinToString("|"))
    }

    /**
     * 逗号解析：首段为 lemma，首个含中文的段（从索引 2 起）之前为 POS，之后为释义。
     * 4 段及以上且末段像日期时，先移除末段作为学习日期。
     */
    private fun splitComma(line: String): SplitParts? {
        var parts = line.split(',')
        if (parts.size < 3) return null

        var tail: String? = null
        if (parts.size >= 4 && isDateLike(parts.last().trim())) {
            tail = parts.last().trim()
            parts = parts.subList(0, parts.size - 1)
        }

        // The search starts at index 2, so parts[1] always goes into the POS, even if it contains
        // Chinese. If no later part contains Chinese, null is returned and parseLine falls through
        // to splitLoose.
        for (i in 2 until parts.size) {
            if (containsChinese(parts[i])) {
                return SplitParts(
                    parts[0], parts.subList(1, i).joinToString(","), parts.subList(i, parts.size).joinToString(","), tail,
                )
            }
        }
        return null
    }

    /**
     * 宽松模式：在最先出现的中文或分隔符处拆分 lemma 与释义；分隔符本身被跳过。
     */
    private fun splitLoose(line: String): SplitParts? {
        val m = CN_RE.find(line)
        val m2 = Regex("").find(line)
        val start: Int
        val skip: Int
        when {
            // The earlier of the two matches wins. On a tie the separator branch is taken, because
            // the comparison is strict.
            m != null && (m2 == null || m.range.first < m2.range.first) -> {
                start = m.range.first
                skip = 0
            }
            m2 != null -> {
                start = m2.range.first
                skip = m2.value.length
            }
            else -> return null
        }
        // A split point at index 0 leaves no lemma text, so the line is not treated as loose.
        if (start <= 0) return null

        // POS is empty here, but finish can still recover POS from trailing words of the lemma.
        return SplitParts(line.substring(0, start), "", line.substring(start + skip))
    }

    private data class SplitParts(val lemma: String, val pos: String, val meaning: String, val intakeDate: String? = null)

    /**
     * 校验学习日期，规范化 lemma/POS/释义并校验非空与长度，返回成功或失败结果。
     */
    private fun finish(
        lemmaRaw: String,
        posRaw: String,
        meaningRaw: String,
        tags: List<String>,
        intakeDateRaw: String?,
        today: String?,
    ): ParsedLine {
        /**
         * The date is validated first, so a bad date is reported even when lemma or meaning are
         * also missing.
         */
        if (intakeDateRaw != null) {
            val dc = validateIntakeDate(intakeDateRaw, today)
            if (!dc.ok) return ParsedLine.failed(dc.reason)
        }
        val split = splitTrailingPos(lemmaRaw)
        val lemma = normalizeLemma(split.lemma)
        val meaning = normalizeMeaning(meaningRaw)
        /**
         * POS peeled from the lemma tail comes before the explicit POS field, and duplicates
         * across the two keep their first position.
         */
        val pos = dedupe(split.pos + normalizePos(posRaw))
        if (lemma.isEmpty()) return ParsedLine.failed("缺少词条（lemma 为空）")
        if (lemma.length > MAX_LEMMA_LENGTH) return ParsedLine.failed("词条过长（最多 ${MAX_LEMMA_LENGTH} 字符）")
        if (meaning.isEmpty()) return ParsedLine.failed("缺少释义（meaning 为空）")
        /**
         * The bare fallback in parseLine passes true in the third position, while this path passes
         * false.
         */
        return ParsedLine.success(lemma, meaning, false, pos, dedupe(tags), emptyMap(), intakeDateRaw?.trim())
    }

    /**
     * 单行解析：预处理 → 标签提取 → 管道 → 逗号 → 宽松模式 → 裸词 → 失败。
     */
    fun parseLine(raw: String, today: String? = null): ParsedLine {
        val tagged = extractTags(preprocessLine(raw))
        // A line made up only of tags is empty after extraction and fails here.
        if (tagged.line.isEmpty()) return ParsedLine.failed("")
        if (pipeIsMalformed(tagged.line)) return ParsedLine.failed("")
        splitPipe(tagged.line)?.let {
            return finish(it.lemma, it.pos, it.meaning, tagged.tags, it.intakeDate, today)
        }
        splitComma(tagged.line)?.let {
            return finish(it.lemma, it.pos, it.meaning, tagged.tags, it.intakeDate, today)
        }
        splitLoose(tagged.line)?.let {
            return finish(it.lemma, it.pos, it.meaning, tagged.tags, it.intakeDate, today)
        }
        if (isBareLemma(tagged.line)) {
            val lemma = normalizeLemma(tagged.line)
            if (lemma.isNotEmpty()) {
                if (lemma.length > MAX_LEMMA_LENGTH) return ParsedLine.failed("词条过长（最多 ${MAX_LEMMA_LENGTH} 字符）")
                return ParsedLine.success(lemma, "", true, emptyList(), dedupe(tagged.tags), emptyMap(), null)
            }
        }
        return ParsedLine.failed("")
    }

    /** 把文本拆行，为每个非空行返回 0 起的行下标与 parseLine 结果；超过 [MAX_BATCH_LINES] 的非空行返回失败。 */
    fun parseLines(text: String, today: String? = null): List<ParseLinesResultItem> {
        val out = mutableListOf<ParseLinesResultItem>()
        var index = 0
        var count = 0
        // index advances for every piece, blank ones included, so indices match line positions in
        // the original text. count advances only for non-blank lines. Blank lines produce no item.
        for (raw in text.split(Regex(""))) {
            if (raw.trim().isEmpty()) { index++; continue }
            // ++count runs before the comparison, so the 500th non-blank line is still parsed and
            // the 501st is the first to fail.
            if (++count > MAX_BATCH_LINES) {
                out.add(ParseLinesResultItem(index, ParsedLine.failed("")))
                index++
                continue
            }
            // The raw line is passed untrimmed, because parseLine does its own preprocessing.
            out.add(ParseLinesResultItem(index, parseLine(raw, today)))
            index++
        }
        return out
    }
}

/** extractTags 的结果：去掉标签后的行与标签列表。 */
data class TagExtractResult(val line: String, val tags: List<String>)

/** splitTrailingPos 的结果：剩余的 lemma 与尾部词性。 */
data class TrailingPosResult(val lemma: String, val pos: List<String>)
