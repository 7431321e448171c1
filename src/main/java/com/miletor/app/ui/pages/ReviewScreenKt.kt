package com.miletor.app.ui.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.miletor.app.data.AppContainer
import com.miletor.app.data.displayError
import com.miletor.app.data.remote.JudgeBody
import com.miletor.app.data.remote.ReviewCardDto
import com.miletor.app.data.remote.RevealData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Judging routine that checks a typed answer and shows the verdict, plus two
// small helpers for reading and writing a float state.
private fun judge(
    cards: SnapshotStateList<ReviewCardDto>,
    i: MutableState<Int>,
    typed: MutableState<String>,
    verdict: MutableState<Verdict?>,
    revealed: MutableState<RevealData?>,
    judging: MutableState<Boolean>,
    attemptsState: MutableState<Int>,
    judgeText: MutableState<String?>,
    scope: CoroutineScope,
    container: AppContainer
) {
    val c = cards.getOrNull(i.value) ?: return
    val typedText = typed.value.trim()
    // Whitespace-only input counts as empty after the trim.
    if (typedText.isEmpty() || judging.value) return   // 空答案或判定中不提交
    scope.launch {
        judging.value = true
        // Counted before the request, so the first attempt reads 1 when the verdict arrives. A
        // failed request also uses up an attempt.
        attemptsState.value += 1               // 答错默认给一次重试机会
        runCatching { container.review.judge(JudgeBody(c.wordId, c.quizType, typedText)) }
            .onSuccess { res ->
                val v = verdictOf(res.correct, res.grade, res.verdict)
                when (v) {
                    Verdict.CORRECT -> {       // 答对：只给短鼓励
                        verdict.value = Verdict.CORRECT
                        // A failed reveal is ignored and the correct verdict still stands.
                        runCatching { container.review.reveal(c.wordId) }.onSuccess { revealed.value = it }
                        judgeText.value = "✓ 答对了"
                    }
                    Verdict.WRONG -> {         // 答错：提示再想想，不露答案
                        verdict.value = Verdict.WRONG
                        // A value of 1 means this was the first try, so the message offers one
                        // more try.
                        judgeText.value = if (attemptsState.value <= 1) {
                            "✗ 再想想（还能再试一次）"
                        } else {
                            "✗ 再想想"
                        }
                    }
                    Verdict.PARTIAL -> {       // 部分正确：给出标准答案 + 自评
                        verdict.value = Verdict.PARTIAL
                        // If reveal fails, the previous revealed value is kept and no reference
                        // answer is shown.
                        val r = runCatching { container.review.reveal(c.wordId) }.getOrNull()
                        if (r != null) revealed.value = r
                        // word2meaning cards show the Chinese meaning and other quiz types show
                        // the lemma. This is null when reveal failed.
                        val cat = r?.let { if (c.quizType == "word2meaning") it.meaningZh else it.lemma }
                        judgeText.value = buildString {
                            append("部分正确")
                            if (!cat.isNullOrBlank()) append(" · 标准答案：").append(cat)
                            append(" · 自己评一下")
                        }
                    }
                    Verdict.UNSURE -> {        // 不确定 → 取标准答案 + 自评
                        verdict.value = Verdict.UNSURE
                        val r = runCatching { container.review.reveal(c.wordId) }.getOrNull()
                        if (r != null) revealed.value = r
                        val cat = r?.let { if (c.quizType == "word2meaning") it.meaningZh else it.lemma }
                        judgeText.value = buildString {
                            append("参考：").append(cat ?: "（取答案失败，请点「显示答案」）")
                            // A blank note counts as no note.
                            val note = res.note?.ifBlank { null }
                            if (note != null) append("（").append(note).append("）")
                            append(" · 自己评一下")
                        }
                    }
                }
            }
            .onFailure { e ->                  // 判定失败：不露答案，点「显示答案」自评
                verdict.value = null
                judgeText.value = "判定失败：" + displayError(e, "请重试")
            }
        // Always reached, because runCatching turns a failed judge call into onFailure instead of
        // throwing.
        judging.value = false
    }
}

private fun readFloatState(s: MutableState<Float>) = s.value

private fun writeFloatState(s: MutableState<Float>, v: Float) { s.value = v }
