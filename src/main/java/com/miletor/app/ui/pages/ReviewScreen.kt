package com.miletor.app.ui.pages

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miletor.app.data.AppContainer
import com.miletor.app.data.ReviewSettings
import com.miletor.app.data.remote.QueueCounts
import com.miletor.app.data.remote.QueueData
import com.miletor.app.data.remote.RevealData
import com.miletor.app.data.remote.ReviewCardDto
import com.miletor.app.data.remote.pacingNewInBatch
import com.miletor.app.data.remote.pacingNewTotal
import com.miletor.app.ui.components.CardEntrance
import com.miletor.app.ui.components.EmptyState
import com.miletor.app.ui.components.ErrorBar
import com.miletor.app.ui.components.InfoBar
import com.miletor.app.ui.components.LoadingBox
import com.miletor.app.ui.components.PrimaryButton
import com.miletor.app.ui.components.SecondaryButton
import com.miletor.app.ui.components.fieldColors
import com.miletor.app.ui.theme.Motion
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Spacing

private enum class Verdict { CORRECT, PARTIAL, UNSURE, WRONG }

/**
 * Maps a judge result onto one of four verdicts. A recognised verdict string decides alone. Any
 * other string, including null, falls through to the correct flag and the grade.
 */
private fun verdictOf(correct: Boolean?, grade: String?, verdict: String? = null): Verdict {
    // An explicit verdict string wins; otherwise fall back to the correct flag and the grade.
    when (verdict) {
        "correct" -> return Verdict.CORRECT
        "partial" -> return Verdict.PARTIAL
        "unknown" -> return Verdict.UNSURE
        "wrong" -> return Verdict.WRONG
    }
    // A null correct flag means the answer was not marked right or wrong, so it counts as unsure
    // before the grade is looked at.
    if (correct == null) return Verdict.UNSURE
    // A "hard" grade turns the result into UNSURE whether the correct flag is true or false.
    if (grade == "hard") return Verdict.UNSURE
    return if (correct) Verdict.CORRECT else Verdict.WRONG
}

@Composable
fun ReviewScreen(
    container: AppContainer,
    onExit: () -> Unit,
    settings: ReviewSettings? = null,
    data: QueueData? = null,
    onStart: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // All session state lives in remember, so it survives recomposition but starts again if the
    // composable leaves the composition. loadReview, judge, reveal and grade share these holders
    // and write into them.
    val cards = remember { mutableStateListOf<ReviewCardDto>() }
    val sessionId = remember { mutableStateOf("") }
    val counts = remember { mutableStateOf(QueueCounts()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    val active = remember { mutableStateOf(ReviewSettings.DEFAULT) }
    val index = remember { mutableStateOf(0) }
    val revealed = remember { mutableStateOf<RevealData?>(null) }
    val answer = remember { mutableStateOf("") }
    val verdict = remember { mutableStateOf<Verdict?>(null) }
    val judgeText = remember { mutableStateOf<String?>(null) }
    val judging = remember { mutableStateOf(false) }
    val attempts = remember { mutableStateOf(0) }
    val answered = remember { mutableStateOf(0) }
    val correct = remember { mutableStateOf(0) }
    val showExit = remember { mutableStateOf(false) }
    val startedAt = remember { mutableStateOf(System.currentTimeMillis()) }
    val queueData = remember { mutableStateOf<QueueData?>(null) }
    val prefetchedUsed = remember { mutableStateOf(false) }

    // The Unit key runs the first load once per composition. Retry and "再来一轮" call loadReview
    // directly, so a second session never depends on this effect running again.
    LaunchedEffect(Unit) {
        loadReview(
            scope, settings, container, data, loading, error, note, active, prefetchedUsed, cards,
            queueData, sessionId, counts, index, revealed, answer,
            verdict, judgeText, judging, attempts,
            answered, correct, startedAt
        )
    }

    // Back never leaves the screen directly. It only opens the confirm dialog, and onExit runs
    // only from its confirm button.
    BackHandler { showExit.value = true }

    if (showExit.value) {
        AlertDialog(
            onDismissRequest = { showExit.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showExit.value = false
                    onExit()
                }) { Text("退出") }
            },
            dismissButton = {
                TextButton(onClick = { showExit.value = false }) { Text("继续复习") }
            },
            title = { Text("退出复习？") },
            text = {
                Text(
                    "已作答的 ${answeredCount(answered)} 题已保存，未作答的不计入。",
                    color = Palette.muted
                )
            },
            containerColor = Palette.surface3
        )
    }

    // The branch order matters. Loading and error come first, and the empty queue is checked
    // before the finished state. Otherwise an empty list (index 0 >= size 0) would show "本轮完成"
    // with nothing answered.
    if (isLoading(loading)) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            LoadingBox("正在准备队列…")
        }
    } else if (errorText(error) != null) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            ErrorBar(errorText(error)!!, onRetry = {
                loadReview(
                    scope, settings, container, data, loading, error, note, active, prefetchedUsed, cards,
                    queueData, sessionId, counts, index, revealed, answer,
                    verdict, judgeText, judging, attempts,
                    answered, correct, startedAt
                )
            })
        }
    } else if (cards.isEmpty()) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The options bar stays visible even when the queue is empty.
            OptionBar(activeSettings(active).summaryWithBatch, onStart)
            noteText(note)?.let { n ->
                Spacer(Modifier.height(8.dp))
                InfoBar(n, Palette.warning)
            }
            // Distinguish "today's new-word quota ran out" from "nothing to review today".
            val newTotal = queueDataOf(queueData)?.let { pacingNewTotal(it) }
            val newInBatch = queueDataOf(queueData)?.let { pacingNewInBatch(it) } ?: 0
            // Worked example: pacingNewTotal 5 with pacingNewInBatch 0 counts as batchDone,
            // because words existed but the batch size let none through. allDone needs a known
            // total of 0 or less. When queueData is null, newTotal is null, neither flag is set,
            // and the letter-filter messages are shown instead.
            val batchDone = (newTotal ?: 0) > 0 && newInBatch <= 0
            val allDone = (newTotal ?: 0) <= 0 && newTotal != null
            EmptyState(
                if (batchDone) "本次一张都没放出来"
                else if (allDone) "今天没有待复习的词"
                else if (activeSettings(active).isAllLetters) "今日已清空"
                else "这些字母下今日已清空",
                if (batchDone)
                    "今天的新词额度已用完，去选项里调大「本次张数」"
                else if (allDone)
                    "今天没有待复习的词，明天再来；也可以先去录入几个新词"
                else if (activeSettings(active).isAllLetters)
                    "明天还有新的词等着你"
                else
                    "当前只复习 ${activeSettings(active).initialsLabel}；换成全部字母再看看",
                if (batchDone) "去调大本次张数" else "去看看词库",
                onAction = if (batchDone) onStart else onExit
            )
        }
    } else if (currentIndex(index) >= cards.size) {
        // Reaching index == cards.size means every card in the batch was graded.
        Column(
            Modifier
                .fillMaxSize()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(70.dp))
            Text("本轮完成", color = Palette.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "本轮选项：${activeSettings(active).summaryWithBatch}",
                color = Palette.faint,
                fontSize = 11.sp
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "作答 ${answeredCount(answered)} 题",
                color = Palette.text,
                fontSize = 16.sp
            )
            Spacer(Modifier.height(6.dp))
            // Integer division truncates, so 2 correct out of 3 shows 66%. The zero check avoids
            // dividing by zero before the first answer.
            Text(
                "正确率 ${if (answeredCount(answered) == 0) "--" else "${correctCount(correct) * 100 / answeredCount(answered)}%"}",
                color = Palette.success,
                fontSize = 16.sp
            )
            Spacer(Modifier.height(30.dp))
            PrimaryButton("再来一轮", modifier = Modifier.fillMaxWidth(), onClick = {
                loadReview(
                    scope, settings, container, data, loading, error, note, active, prefetchedUsed, cards,
                    queueData, sessionId, counts, index, revealed, answer,
                    verdict, judgeText, judging, attempts,
                    answered, correct, startedAt
                )
            })
            Spacer(Modifier.height(10.dp))
            SecondaryButton("回到看板", modifier = Modifier.fillMaxWidth(), onClick = onExit)
        }
    } else {
    // Here the index is below cards.size, because the branch above handles index >= size.
    val card = cards[currentIndex(index)]
    val detail = revealedData(revealed)

    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Progress row
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "${currentIndex(index) + 1} / ${cards.size}",
                color = Palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.weight(1f))
            Text(
                "正确率 ${if (answeredCount(answered) == 0) "--" else "${correctCount(correct) * 100 / answeredCount(answered)}%"}",
                color = Palette.muted,
                fontSize = 12.sp
            )
        }
        Spacer(Modifier.height(8.dp))

        // Options bar, also shown mid-session.
        OptionBar(activeSettings(active).summaryWithBatch, onStart)
        Spacer(Modifier.height(6.dp))
        Text(
            "构成：逾期 ${counts.value.overdue} · 今日 ${counts.value.dueToday} · 新词 ${counts.value.new}",
            color = Palette.faint,
            fontSize = 11.sp
        )
        noteText(note)?.let { n ->
            Spacer(Modifier.height(6.dp))
            InfoBar(n, Palette.warning)
        }
        Spacer(Modifier.height(14.dp))

        // Horizontal drag offset of the card, reset for every new card.
        val dragX = remember(currentIndex(index)) { mutableStateOf(0f) }
        val animatedDragX by animateFloatAsState(
            targetValue = dragX.value,
            animationSpec = Motion.springSpec(),
            label = "reviewCardDragX"
        )
        // The card tilts slightly once the answer side is shown.
        val flipTilt by animateFloatAsState(
            targetValue = if (detail != null) 3.5f else 0f,
            animationSpec = Motion.springSpec(),
            label = "reviewCardFlipTilt"
        )

        CardEntrance(Modifier.fillMaxWidth()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        // The card follows the animated offset rather than the raw drag value, so
                        // the spring smooths both the dragging and the return.
                        translationX = animatedDragX
                        rotationY = flipTilt
                    }
                    .pointerInput(currentIndex(index)) {
                        // Dragging only moves the card. Releasing or cancelling springs it back to
                        // 0, and no swipe distance triggers an action.
                        detectHorizontalDragGestures(
                            onDragEnd = { dragX.value = 0f },
                            onDragCancel = { dragX.value = 0f }
                        ) { _, delta -> dragX.value += delta }
                    }
            ) {
                Text(card.prompt, color = Palette.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        if (detail == null) {
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = answer.value,
                onValueChange = {
                    answer.value = it
                    if (verdict.value == Verdict.WRONG) {
                        verdict.value = null
                        judgeText.value = null
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    Text(
                        if (card.quizType == "word2meaning") "输入中文意思…" else "输入英文…",
                        color = Palette.faint
                    )
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    judge(cards, scope, index, answer, judging, attempts, container, verdict, revealed, judgeText)
                }),
                singleLine = true,
                colors = fieldColors()
            )
            // Judge feedback shows under the input before reveal. The block further down shows it
            // after reveal, so the message stays visible in both states.
            if (judgeText.value != null) {
                val tone = when (verdict.value) {
                    Verdict.CORRECT -> Palette.success
                    Verdict.PARTIAL -> Palette.accent
                    Verdict.UNSURE -> Palette.accent
                    Verdict.WRONG -> Palette.danger
                    // A judge message without a verdict uses the warning tone.
                    null -> Palette.warning
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(tone.copy(alpha = 0.12f))
                        .border(1.dp, tone.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(judgeText.value!!, Modifier.weight(1f), color = tone, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Submission is disabled for blank input and while a judge call is running. This
                // keeps the button from starting a second request before the first one sets a
                // verdict.
                val canSubmit = answer.value.isNotBlank() && !judging.value
                PrimaryButton("提交", canSubmit, Modifier.weight(1f), onClick = {
                    judge(cards, scope, index, answer, judging, attempts, container, verdict, revealed, judgeText)
                })
                if (verdict.value == Verdict.WRONG) {
                    SecondaryButton("直接看答案", modifier = Modifier.weight(1f), onClick = {
                        reveal(cards, scope, index, container, revealed, error)
                    })
                } else {
                    SecondaryButton("显示答案", modifier = Modifier.weight(1f), onClick = {
                        reveal(cards, scope, index, container, revealed, error)
                    })
                }
            }
            if (verdict.value == Verdict.WRONG) {
                Spacer(Modifier.height(8.dp))
                // The wording depends on attempts. At one attempt or fewer it suggests editing and
                // resubmitting. After that it offers only clearing or revealing.
                Text(
                    if (attempts.value <= 1) "改一下答案再提交即可再试一次，或清空重输"
                    else "清空重输，或直接看答案",
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable {
                            // Clears the answer along with the verdict and message, which returns
                            // the card to its unanswered look.
                            answer.value = ""
                            verdict.value = null
                            judgeText.value = null
                        }
                        .padding(horizontal = 2.dp, vertical = 6.dp),
                    color = Palette.muted,
                    fontSize = 12.sp
                )
            }
        }

        if (detail != null && judgeText.value != null) {
            val tone = when (verdict.value) {
                Verdict.CORRECT -> Palette.success
                Verdict.PARTIAL -> Palette.accent
                Verdict.UNSURE -> Palette.accent
                Verdict.WRONG -> Palette.danger
                null -> Palette.warning
            }
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(tone.copy(alpha = 0.12f))
                    .border(1.dp, tone.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(judgeText.value!!, Modifier.weight(1f), color = tone, fontSize = 13.sp)
            }
        }

        // The answer panel flips down into place when it appears.
        val answerFlipRotX by animateFloatAsState(
            targetValue = if (detail != null) 0f else -12f,
            animationSpec = Motion.springSpec(),
            label = "answerFlipRotationX"
        )
        // No exit transition is given, so the default one applies when detail becomes null.
        AnimatedVisibility(
            visible = detail != null,
            enter = fadeIn(Motion.baseSpec()) + expandVertically(Motion.springSpec())
        ) {
            // The visible flag does not narrow the type. This check gives the smart cast on detail
            // and skips drawing while the panel animates out with detail already null.
            if (detail != null) {
                Column(
                    Modifier.graphicsLayer {
                        rotationX = answerFlipRotX
                        // The camera distance scales with density so the rotationX perspective
                        // looks the same on every screen density.
                        cameraDistance = density * 12f
                    }
                ) {
                    Spacer(Modifier.height(12.dp))
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Palette.surface2)
                            .border(Spacing.hairline, Palette.border, RoundedCornerShape(12.dp))
                            .padding(14.dp)
                    ) {
                        Column {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(detail.lemma, color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.width(8.dp))
                                detail.phonetic?.let {
                                    Text(it, color = Palette.muted, fontSize = 13.sp)
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                            Text(detail.meaningZh, color = Palette.text, fontSize = 15.sp)
                            // Each form is a pair shown as "first second", joined with a
                            // full-width bar.
                            val forms = detail.forms.entries()
                            if (forms.isNotEmpty()) {
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    forms.joinToString(" ｜ ") { "${it.first} ${it.second}" },
                                    color = Palette.muted,
                                    fontSize = 12.sp
                                )
                            }
                            Spacer(Modifier.height(6.dp))
                            // A missing next due date shows as a dash.
                            Text(
                                "阶段 ${detail.stage} · 下次复习 ${detail.nextDue ?: "—"}",
                                color = Palette.faint,
                                fontSize = 11.sp
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each grade button sends its own grade string ("again", "hard", "good",
                        // "easy") together with the card shown at composition time.
                        GradeButton("忘了", Palette.danger, Modifier.weight(1f)) {
                            grade(
                                scope, cards, sessionId, answer, startedAt, container, answered, correct,
                                index, revealed, verdict, judgeText, judging, attempts, card, "again"
                            )
                        }
                        GradeButton("模糊", Palette.warning, Modifier.weight(1f)) {
                            grade(
                                scope, cards, sessionId, answer, startedAt, container, answered, correct,
                                index, revealed, verdict, judgeText, judging, attempts, card, "hard"
                            )
                        }
                        GradeButton("记得", Palette.success, Modifier.weight(1f)) {
                            grade(
                                scope, cards, sessionId, answer, startedAt, container, answered, correct,
                                index, revealed, verdict, judgeText, judging, attempts, card, "good"
                            )
                        }
                        GradeButton("太简单", Palette.primary, Modifier.weight(1f)) {
                            grade(
                                scope, cards, sessionId, answer, startedAt, container, answered, correct,
                                index, revealed, verdict, judgeText, judging, attempts, card, "easy"
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        SecondaryButton("退出复习", modifier = Modifier.fillMaxWidth(), onClick = { showExit.value = true })
        Spacer(Modifier.height(24.dp))
    }
    }
}
