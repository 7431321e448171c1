/*
 * Wraps a ParsedLine with its source index, raw text and an optional duplicate index, and passes
 * the line's fields through for display.
 */
package com.miletor.app.ui.pages

import com.miletor.app.data.local.ParsedLine

/** UI 包装：把 ParsedLine 加原文索引 + 重复标记 */
internal data class ParsedLineUi(
    val index: Int,
    val raw: String,
    val line: ParsedLine,
    val duplicateOf: Int? = null,
) {
    /**
     * A line that is marked as a duplicate is never ok, even when its parse succeeded.
     */
    val ok: Boolean get() = line.ok && duplicateOf == null
    val lemma: String get() = line.lemma
    val meaning: String get() = line.meaning
    val pos: List<String> get() = line.pos
    val needsMeaning: Boolean get() = line.needsMeaning
    val intakeDate: String? get() = line.intakeDate
    val reason: String? get() = line.reason
}
