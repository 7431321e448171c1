/*
 * Saves the valid parsed lines in one batch through container.words.create and reports the outcome
 * through the caller's Compose state holders. busy is set first and error cleared. Each row
 * becomes a CreateItem, and a successful result fills the failure list, saved count, message and
 * sequence counter. The input is cleared only when something was saved, then onSaved runs. A
 * failure sets error instead, and busy is reset afterwards either way.
 */
package com.miletor.app.ui.pages

import androidx.compose.runtime.MutableState
import com.miletor.app.data.AppContainer
import com.miletor.app.data.displayError
import com.miletor.app.data.remote.CreateItem

internal suspend fun saveParsedLines(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    container: AppContainer,
    valid: List<ParsedLineUi>,
    dateText: String,
    onSaved: () -> Unit,
    saveFailures: MutableState<List<Pair<String, String>>>,
    savedCount: MutableState<Int>,
    savedMsg: MutableState<String?>,
    savedSeq: MutableState<Int>,
    text: MutableState<String>,
    parsed: MutableState<List<ParsedLineUi>>,
) {
    busy.value = true
    error.value = null
    val out =
        runCatching {
            val batch =
                valid.map { r ->
                    val phrase =
                        if (r.needsMeaning) {
                            // A row needing a meaning sends only its lemma; otherwise lemma "run"
                            // and meaning "jog" become "run jog".
                            r.lemma
                        } else {
                            "${r.lemma} ${r.meaning}"
                        }
                    // 每行优先用自己的入库日期，缺省时用页面日期
                    CreateItem(
                        raw = phrase,
                        intakeDate = r.intakeDate ?: dateText,
                    )
                }
            container.words.create(batch, true)
        }.onSuccess { c ->
            val d = c.data.summary
            // Merged words count as saved, so 3 created and 2 merged gives 5.
            val saved = d.created + d.merged
            saveFailures.value =
                c.data.results
                    .filter { r -> !r.ok }
                    .map { r -> (r.lemma.ifBlank { "某一行" }) to (r.reason ?: "保存失败") }
            savedCount.value = saved
            val msg =
                buildString {
                    append("已保存 $saved 个词（新建 ${d.created} / 合并 ${d.merged}）")
                    if (d.failed > 0) append("，失败 ${d.failed} 个")
                    if (c.localOnly) append("；已存本地，联网后自动上传")
                }
            savedMsg.value = msg
            // Bumped on every success, so an identical repeat message still changes observable
            // state.
            savedSeq.value = savedSeq.value + 1
            // With nothing saved, the text and parsed rows stay for a retry.
            if (saved > 0) {
                text.value = ""
                parsed.value = emptyList()
            }
            onSaved()
        }.onFailure { e ->
            error.value = e.displayError("保存失败，请检查网络")
        }
    // Reached after success or failure, because runCatching captures the exception.
    busy.value = false
}
