/*
 * Holds the outcome of parsing one line and is serializable with kotlinx.serialization; the
 * companion builders yield either a populated success, with ok true and failed false, or a failure
 * that carries only a reason.
 */
package com.miletor.app.data.local

import kotlinx.serialization.Serializable

/**
 * Result of parsing a single line: either a successful entry or a failure with a reason.
 */
@Serializable
data class ParsedLine(
    val ok: Boolean,
    val lemma: String = "",
    val meaning: String = "",
    val needsMeaning: Boolean = false,
    val pos: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val forms: Map<String, String> = emptyMap(),
    val intakeDate: String? = null,
    // Defaults to the opposite of [ok].
    val failed: Boolean = !ok,
    val reason: String? = null,
) {
    companion object {
        /**
         * Sets failed to false and reason to null explicitly, so a success never has a reason;
         * needsMeaning, pos, tags, forms and intakeDate stay false, empty or null unless passed.
         */
        fun success(
            lemma: String,
            meaning: String,
            needsMeaning: Boolean = false,
            pos: List<String> = emptyList(),
            tags: List<String> = emptyList(),
            forms: Map<String, String> = emptyMap(),
            intakeDate: String? = null,
        ) = ParsedLine(
            ok = true,
            lemma = lemma,
            meaning = meaning,
            needsMeaning = needsMeaning,
            pos = pos,
            tags = tags,
            forms = forms,
            intakeDate = intakeDate,
            failed = false,
            reason = null,
        )

        /**
         * Lemma and meaning stay empty strings and the collections stay empty, so reason is the
         * only field that differs between one failure and another.
         */
        fun failed(reason: String) = ParsedLine(
            ok = false,
            failed = true,
            reason = reason,
        )
    }
}
