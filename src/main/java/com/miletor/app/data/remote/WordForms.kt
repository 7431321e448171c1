/*
 * Decodes a word's optional inflected forms from JSON with short keys, mapping key "3" to third,
 * and turns the forms that are present into labelled pairs.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 单词的各种词形，字段名即接口返回的短键 */
@Serializable
data class WordForms(
    val p: String? = null,
    val d: String? = null,
    val i: String? = null,
    @SerialName("3") val third: String? = null,
    val s: String? = null,
    val r: String? = null,
    val t: String? = null,
) {
    /**
     * Pairs come in a fixed order from past tense to superlative, and null fields are skipped, so
     * an object with no forms yields an empty list.
     */
    fun entries(): List<Pair<String, String>> = buildList {
        p?.let { add("过去式" to it) }
        d?.let { add("过去分词" to it) }
        i?.let { add("现在分词" to it) }
        third?.let { add("三单" to it) }
        s?.let { add("复数" to it) }
        r?.let { add("比较级" to it) }
        t?.let { add("最高级" to it) }
    }
}
