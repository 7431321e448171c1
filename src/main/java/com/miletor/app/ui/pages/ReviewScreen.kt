/*
 * Runs one review session as a Compose screen: it loads a queue of cards, lets the user type an
 * answer that the server judges, shows the answer side, and sends a self-grade for each card
 * before moving on. ReviewScreen keeps every piece of session state in remembered MutableState
 * holders. It passes those holders to plain top-level functions (reviewScreenLoad, adopt, judge,
 * reveal, grade, advance), which launch coroutines on the screen's scope and write their results
 * back. For each card the path is judge or reveal, then grade, then advance. A non-null revealed
 * is what switches the card from the input side to the answer side with its grade buttons. adopt
 * is the only function that clears the card list and zeroes the tallies, and on a successful load
 * it clears loading as its last step.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.miletor.app.data.remote.availableInitialCounts
import com.miletor.app.data.remote.filterInitials
import com.miletor.app.data.remote.filterMode
import com.miletor.app.data.displayError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.miletor.app.data.remote.GradeBody
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.miletor.app.data.remote.JudgeBody
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Outcome of judging one typed answer. In judge, WRONG keeps the answer hidden, while CORRECT,
 * PARTIAL and UNSURE each ask the server to reveal the card.
 */
internal enum class Verdict { CORRECT, PARTIAL, UNSURE, WRONG }

/**
 * verdict strings are matched exactly, so "Correct" or "" falls through to the flag check. Without
 * a verdict string, correct=null gives UNSURE, and a "hard" grade gives UNSURE even when
 * correct=true. For example, (true, "good") gives CORRECT, (true, "hard") gives UNSURE and (false,
 * "good") gives WRONG.
 */
internal fun verdictOf(correct: Boolean?, grade: String?, verdict: String? = null): Verdict {
    // An explicit verdict string wins; otherwise fall back to the correct flag and the grade.
    when (verdict) {
        "correct" -> return Verdict.CORRECT
        "partial" -> return Verdict.PARTIAL
        "unknown" -> return Verdict.UNSURE
        "wrong" -> return Verdict.WRONG
    }
    // A missing correctness flag is treated as uncertain rather than wrong, so the user is sent to
    // self-grading instead of being told to retry.
    if (correct == null) return Verdict.UNSURE
    if (grade == "hard") return Verdict.UNSURE
    return if (correct) Verdict.CORRECT else Verdict.WRONG
}

/**
 * Entry composable for a session. A non-null settings value makes every load use those options;
 * otherwise the saved settings are used. data is a queue fetched earlier that may be adopted once
 * instead of refetching. onStart is wired to the options bar link and to one empty-state action,
 * and onExit is called only from the exit dialog and the empty or finished views.
 */
@Composable
fun ReviewScreen(
    container: AppContainer,
    onExit: () -> Unit,
    settings: ReviewSettings? = null,
    data: QueueData? = null,
    onStart: () -> Unit = {},
) {
    // Coroutines launched by load, judge, reveal and grade run in this scope, so they are
    // cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // All session state lives in remember, so it survives recomposition but starts again if the
    // composable leaves the composition. reviewScreenLoad, judge, reveal and grade share these holders
    // and write into them.
    val cards = remember { mutableStateListOf<ReviewCardDto>() }
    // Sent with every grade request. It is replaced only when adopt installs a new queue.
    val sessionId = remember { mutableStateOf("") }
    // Breakdown of the queue into overdue, due-today and new cards, shown under the options bar.
    val counts = remember { mutableStateOf(QueueCounts()) }
    // Starts true so the first frame shows the loader until the LaunchedEffect's load finishes.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Warning shown above the cards. It is set only when the load falls back to the mixed queue
    // and is cleared at the start of each load.
    val note = remember { mutableStateOf<String?>(null) }
    val active = remember { mutableStateOf(ReviewSettings.DEFAULT) }
    // Position in cards. It may equal cards.size, which is how the finished view is chosen.
    val index = remember { mutableStateOf(0) }
    // Null while the card shows its prompt side. Once it is non-null the input is hidden and the
    // answer panel with the grade buttons appears.
    val revealed = remember { mutableStateOf<RevealData?>(null) }
    val answer = remember { mutableStateOf("") }
    val verdict = remember { mutableStateOf<Verdict?>(null) }
    val judgeText = remember { mutableStateOf<String?>(null) }
    val judging = remember { mutableStateOf(false) }
    // Number of judge submissions on the current card. It picks between the two wrong-answer
    // hints.
    val attempts = remember { mutableStateOf(0) }
    val answered = remember { mutableStateOf(0) }
    val correct = remember { mutableStateOf(0) }
    val showExit = remember { mutableStateOf(false) }
    // Start time of the current card. grade subtracts it from the current time to get the elapsed
    // milliseconds.
    val startedAt = remember { mutableStateOf(System.currentTimeMillis()) }
    val queueData = remember { mutableStateOf<QueueData?>(null) }
    // Guards the prefetched queue so it is adopted at most once per screen state.
    val prefetchedUsed = remember { mutableStateOf(false) }

    // The Unit key runs the first load once per composition. Retry and "再来一轮" call reviewScreenLoad
    // directly, so a second session never depends on this effect running again.
    LaunchedEffect(Unit) {
        reviewScreenLoad(
            scope, settings, container, data, loading, error, note, active, prefetchedUsed, cards,
            queueData, sessionId, counts, index, revealed, answer,
            verdict, judgeText, judging, attempts,
            answered, correct, startedAt
        )
    }

    // Back never leaves directly. It only opens the confirmation dialog, and onExit runs only from
    // the dialog's confirm button.
    BackHandler { showExit.value = true }

    if (showExit.value) {
        // Dismissing the dialog, or choosing to continue, just hides it and leaves all session
        // state in place.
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

    // The branches are checked in a fixed order: loading, error, empty queue, finished round, then
    // the active card. An error therefore hides the whole session view even though the cards are
    // kept.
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
            // Retry runs a full reload, which replaces the queue and zeroes the tallies through
            // adopt.
            ErrorBar(errorText(error)!!, onRetry = {
                reviewScreenLoad(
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
            val newTotal = queueDataOf(queueData)?.pacingNewTotal()
            val newInBatch = queueDataOf(queueData)?.pacingNewInBatch() ?: 0
            // Example: newTotal=5 and newInBatch=0 means new words exist today but none were
            // released in this batch, so batchDone is true.
            val batchDone = (newTotal ?: 0) > 0 && newInBatch <= 0
            // Example: newTotal=0 gives allDone. A null newTotal gives neither flag, and the text
            // then depends only on whether all letters are selected.
            val allDone = (newTotal ?: 0) <= 0 && newTotal != null
            EmptyState(
                if (batchDone) "本次一张都没放出来"
                else if (allDone) "今天没有待复习的词"
                else if (activeSettings(active).isAllLetters()) "今日已清空"
                else "这些字母下今日已清空",
                if (batchDone)
                    "今天的新词额度已用完，去选项里调大「本次张数」"
                else if (allDone)
                    "今天没有待复习的词，明天再来；也可以先去录入几个新词"
                else if (activeSettings(active).isAllLetters())
                    "明天还有新的词等着你"
                else
                    "当前只复习 ${activeSettings(active).initialsLabel}；换成全部字母再看看",
                if (batchDone) "去调大本次张数" else "去看看词库",
                onAction = if (batchDone) onStart else onExit
            )
        }
    } else if (currentIndex(index) >= cards.size) {
        // Reached once advance moves the index past the last card. Cards requeued by grade extend
        // the list, so those extra cards are reviewed before this view appears.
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
            Text(
                "正确率 ${if (answeredCount(answered) == 0) "--" else "${correctCount(correct) * 100 / answeredCount(answered)}%"}",
                color = Palette.success,
                fontSize = 16.sp
            )
            Spacer(Modifier.height(30.dp))
            // Starts a new round with the same options. adopt zeroes answered and correct, and the
            // prefetched queue is not reused once it has been adopted.
            PrimaryButton("再来一轮", modifier = Modifier.fillMaxWidth(), onClick = {
                reviewScreenLoad(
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
    // Safe to index here because the earlier branches ruled out both an empty list and an index
    // past the end.
    val card = cards[currentIndex(index)]
    // Read once per composition. Every check below uses this snapshot.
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
            // Progress is shown 1-based, and the total includes any requeued cards.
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
        // These are the counts from the adopted queue. They do not change as cards are graded or
        // requeued.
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
        // Springs toward the raw offset, so when the drag ends and the offset is set to 0 the card
        // eases back to centre.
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

        // The card is only dragged and tilted. Nothing is triggered by the drag distance.
        CardEntrance(Modifier.fillMaxWidth()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        translationX = animatedDragX
                        rotationY = flipTilt
                    }
                    .pointerInput(currentIndex(index)) {
                        // Each drag event adds its raw delta with no damping or limit. Ending or
                        // cancelling the drag snaps the target back to 0.
                        detectHorizontalDragGestures(
                            onDragEnd = { dragX.value = 0f },
                            onDragCancel = { dragX.value = 0f }
                        ) { _, delta -> dragX.value += delta }
                    }
            ) {
                Text(card.prompt, color = Palette.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // Input side: shown until revealed is set by judge or by the show-answer button.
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
            // The verdict message appears here only while the answer is still hidden. Once it is
            // revealed, the same text moves below the card.
            if (judgeText.value != null) {
                val tone = when (verdict.value) {
                    Verdict.CORRECT -> Palette.success
                    Verdict.PARTIAL -> Palette.accent
                    Verdict.UNSURE -> Palette.accent
                    Verdict.WRONG -> Palette.danger
                    // A null verdict with a message comes from a failed judge call, so it uses the
                    // warning tone.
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
                // The button is disabled for blank input or while a judge call is running.
                val canSubmit = answer.value.isNotBlank() && !judging.value
                PrimaryButton("提交", canSubmit, Modifier.weight(1f), onClick = {
                    judge(cards, scope, index, answer, judging, attempts, container, verdict, revealed, judgeText)
                })
                // Both branches call reveal the same way. Only the label changes after a wrong
                // answer.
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
            // Tapping the hint clears the answer, verdict and message but not attempts. After a
            // second wrong answer the hint offers only clearing or revealing.
            if (verdict.value == Verdict.WRONG) {
                Spacer(Modifier.height(8.dp))
                Text(
                    if (attempts.value <= 1) "改一下答案再提交即可再试一次，或清空重输"
                    else "清空重输，或直接看答案",
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable {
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

        // Keeps the verdict message visible after the answer side appears, for example the
        // "correct" or reference-answer text set by judge.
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
        // Only the enter animation is customised. The exit uses AnimatedVisibility's default.
        AnimatedVisibility(
            visible = detail != null,
            enter = fadeIn(Motion.baseSpec()) + expandVertically(Motion.springSpec())
        ) {
            // The content can still be composed while visibility animates out, when detail is
            // already null. This check also lets detail be used as non-null below.
            if (detail != null) {
                Column(
                    Modifier.graphicsLayer {
                        rotationX = answerFlipRotX
                        // Scales the camera distance with density so the X rotation keeps a
                        // similar perspective on different screens.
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
                                // The phonetic text is optional and is shown only when present.
                                detail.phonetic?.let {
                                    Text(it, color = Palette.muted, fontSize = 13.sp)
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                            Text(detail.meaningZh, color = Palette.text, fontSize = 15.sp)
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
                            // A missing next-due value is shown as a dash.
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
                        // The four buttons send "again", "hard", "good" and "easy". Only "again"
                        // is counted as incorrect in grade.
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
        // Same dialog as the Back key, so every exit path from the card view is confirmed.
        SecondaryButton("退出复习", modifier = Modifier.fillMaxWidth(), onClick = { showExit.value = true })
        Spacer(Modifier.height(24.dp))
    }
    }
}

/**
 * Thin accessors over the shared holders. Each one only reads or writes .value, so a read inside a
 * composable still records a state read and triggers recomposition.
 */
private fun readSessionId(state: MutableState<String>): String = state.value

private fun readCounts(state: MutableState<QueueCounts>): QueueCounts = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun errorText(state: MutableState<String?>): String? = state.value

private fun noteText(state: MutableState<String?>): String? = state.value

private fun activeSettings(state: MutableState<ReviewSettings>): ReviewSettings = state.value

private fun currentIndex(state: MutableState<Int>): Int = state.value

private fun writeIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeSessionId(state: MutableState<String>, value: String) { state.value = value }
private fun writeCounts(state: MutableState<QueueCounts>, value: QueueCounts) { state.value = value }
private fun writeActiveSettings(state: MutableState<ReviewSettings>, value: ReviewSettings) { state.value = value }
private fun writeRevealed(state: MutableState<RevealData?>, value: RevealData?) { state.value = value }
private fun writeAnswer(state: MutableState<String>, value: String) { state.value = value }
private fun writeVerdict(state: MutableState<Verdict?>, value: Verdict?) { state.value = value }
private fun writeJudgeText(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeQueueData(state: MutableState<QueueData?>, value: QueueData?) { state.value = value }

private fun revealedData(state: MutableState<RevealData?>): RevealData? = state.value

private fun readAnswer(state: MutableState<String>): String = state.value

private fun readVerdict(state: MutableState<Verdict?>): Verdict? = state.value

private fun readJudgeText(state: MutableState<String?>): String? = state.value

private fun readJudging(state: MutableState<Boolean>): Boolean = state.value

private fun writeJudging(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAttempts(state: MutableState<Int>): Int = state.value

private fun writeAttempts(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun answeredCount(state: MutableState<Int>): Int = state.value

private fun writeAnswered(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun correctCount(state: MutableState<Int>): Int = state.value

private fun writeCorrect(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readShowExit(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowExit(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStartedAt(state: MutableState<Long>): Long = state.value

private fun writeStartedAt(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun queueDataOf(state: MutableState<QueueData?>): QueueData? = state.value

private fun readPrefetchedUsed(state: MutableState<Boolean>): Boolean = state.value

private fun writePrefetchedUsed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Moves on to the next card and resets its state. */
private fun advance(
    pos: MutableState<Int>,
    reveal: MutableState<RevealData?>,
    answer: MutableState<String>,
    verdict: MutableState<Verdict?>,
    judgeText: MutableState<String?>,
    judging: MutableState<Boolean>,
    attempts: MutableState<Int>,
    startedAt: MutableState<Long>,
) {
    // The index can go to cards.size, which the screen reads as the end of the round, so no bounds
    // check is needed here.
    writeIndex(pos, currentIndex(pos) + 1)
    writeRevealed(reveal, null)
    writeAnswer(answer, "")
    writeVerdict(verdict, null)
    writeJudgeText(judgeText, null)
    writeJudging(judging, false)
    // The attempt count is per card and restarts at zero on every advance.
    writeAttempts(attempts, 0)
    // Restarting the timer here means the next grade measures only the time spent on its own card.
    writeStartedAt(startedAt, System.currentTimeMillis())
}

/** Adopts a fresh queue and resets the session state. */
private suspend fun adopt(
    container: AppContainer,
    cards: SnapshotStateList<ReviewCardDto>,
    settings: MutableState<ReviewSettings>,
    data: MutableState<QueueData?>,
    sessionId: MutableState<String>,
    counts: MutableState<QueueCounts>,
    pos: MutableState<Int>,
    reveal: MutableState<RevealData?>,
    answer: MutableState<String>,
    verdict: MutableState<Verdict?>,
    judgeText: MutableState<String?>,
    judging: MutableState<Boolean>,
    attempts: MutableState<Int>,
    answered: MutableState<Int>,
    correct: MutableState<Int>,
    startedAt: MutableState<Long>,
    loading: MutableState<Boolean>,
    q: QueueData,
) {
    // Filters reported by the queue override the requested ones, first the mode and then the
    // initials. The settings shown and saved are what the server actually applied.
    q.filterMode()?.let { writeActiveSettings(settings, activeSettings(settings).withMode(it)) }
    q.filterInitials()?.let {
        writeActiveSettings(settings, activeSettings(settings).copy(initials = it))
    }
    val applied = activeSettings(settings)
    // The applied settings are saved as the device's last options, and the server's per-letter
    // counts are stored for the options picker.
    container.reviewPrefs.last = applied
    container.reviewPrefs.available = q.availableInitialCounts()
    writeQueueData(data, q)
    writeSessionId(sessionId, q.sessionId)
    writeCounts(counts, q.counts)
    // The list is cleared and refilled in place. The screen keeps one list instance, whose changes
    // trigger recomposition.
    cards.clear()
    cards.addAll(q.cards)
    writeIndex(pos, 0)
    writeRevealed(reveal, null)
    writeAnswer(answer, "")
    writeVerdict(verdict, null)
    writeJudgeText(judgeText, null)
    writeJudging(judging, false)
    writeAttempts(attempts, 0)
    // The answered and correct tallies are reset only here; advance keeps them across the cards of
    // one session.
    writeAnswered(answered, 0)
    writeCorrect(correct, 0)
    writeStartedAt(startedAt, System.currentTimeMillis())
    // Runs before loading is cleared, so the card view appears only after this suspend call
    // returns.
    container.review.flushOutbox()
    // Cleared last, so the screen never shows a half-installed queue.
    writeLoading(loading, false)
}

// Loads the review queue, either from the given options (or the prefetched queue)
// or from the saved settings, and falls back to a mixed queue when that one fails.
private fun reviewScreenLoad(
    scope: CoroutineScope,
    options: ReviewSettings?,
    container: AppContainer,
    prefetched: QueueData?,
    loading: MutableState<Boolean>, error: MutableState<String?>, note: MutableState<String?>,
    active: MutableState<ReviewSettings>, prefetchedUsed: MutableState<Boolean>,
    cards: androidx.compose.runtime.snapshots.SnapshotStateList<ReviewCardDto>,
    queueData: MutableState<QueueData?>, sessionId: MutableState<String>,
    counts: MutableState<QueueCounts>, index: MutableState<Int>, revealed: MutableState<RevealData?>,
    answer: MutableState<String>, verdict: MutableState<Verdict?>, judgeText: MutableState<String?>,
    judging: MutableState<Boolean>,
    attempts: MutableState<Int>, answered: MutableState<Int>, correct: MutableState<Int>,
    startedAt: MutableState<Long>,
) {
    // Each call launches a new coroutine. A reload clears the error and note first, so the loader
    // replaces any error view straight away.
    scope.launch {
        loading.value = true; error.value = null; note.value = null
        if (options != null) {
            // Incoming options are saved as the device's last options before any fetch, even if
            // that fetch then fails.
            active.value = options; container.reviewPrefs.last = options
            // use the prefetched queue once instead of fetching it again
            // The prefetched queue is adopted only once per screen state, so a later reload with
            // options fetches a fresh queue.
            if (prefetched != null && !prefetchedUsed.value) {
                prefetchedUsed.value = true
                adopt(container, cards, active, queueData, sessionId, counts, index, revealed, answer, verdict,
                    judgeText, judging, attempts, answered, correct, startedAt, loading, prefetched); return@launch
            }
            // Failures are captured as a Result instead of thrown, so the error path can still
            // clear loading.
            val r = runCatching { container.review.queue(options.mode, options.initialsParam, options.newLimit) }
            val d = r.getOrNull()
            // On failure the existing cards are left in place. Only the error view and its retry
            // are shown.
            if (d == null) { error.value = displayError(r.exceptionOrNull() ?: RuntimeException("队列加载失败"), "队列加载失败"); loading.value = false; return@launch }
            adopt(container, cards, active, queueData, sessionId, counts, index, revealed, answer, verdict,
                judgeText, judging, attempts, answered, correct, startedAt, loading, d); return@launch
        }
        // No incoming options: prefer the settings persisted on the server, then the
        // device-local last options, then DEFAULT, and set `active` before loading.
        // If that mode's queue fails, fall back to the mixed/all queue.
        val persisted = runCatching { container.settings.loadReviewSettings() }.getOrNull()
        // Priority example: server-saved settings win. Otherwise the device's last options win,
        // then any persisted non-server settings, then DEFAULT. A failed settings load counts as
        // null.
        val chosen = if (persisted != null && persisted.fromServer) persisted
            else container.reviewPrefs.last ?: persisted ?: ReviewSettings.DEFAULT
        active.value = chosen; container.reviewPrefs.last = chosen
        // Whichever source was chosen, active is set before the fetch so the options bar reflects
        // it.
        val res = runCatching { container.review.queue(chosen.mode, chosen.initialsParam, chosen.newLimit) }
        val err = res.exceptionOrNull()
        val data = res.getOrNull()
        if (data != null) { adopt(container, cards, active, queueData, sessionId, counts, index, revealed, answer,
            verdict, judgeText, judging, attempts, answered, correct,
            startedAt, loading, data); return@launch }
        // A second, wider request is made only after the chosen mode fails. It asks for "mixed"
        // with no initials.
        val wide = runCatching { container.review.queue("mixed", null) }.getOrNull()
        if (wide != null) {
            // On fallback, active becomes DEFAULT and the note explains why. adopt may still
            // replace active with filters reported by the returned queue.
            active.value = ReviewSettings.DEFAULT; container.reviewPrefs.last = ReviewSettings.DEFAULT
            note.value = "后端暂不支持所选复习选项，本次已回落为混合 / 全部"
        }
        if (wide == null) {
            // The reported error is the first request's failure, not the fallback's.
            error.value = displayError(err ?: RuntimeException("队列加载失败"), "队列加载失败"); loading.value = false; return@launch
        }
        adopt(container, cards, active, queueData, sessionId, counts, index, revealed, answer, verdict, judgeText, judging,
            attempts, answered, correct, startedAt, loading, wide)
    }
}

// Sends the grade for the card, updates the counters, requeues the card if the server asks for it
// and moves on to the next card whatever the outcome of the request.
internal fun grade(
    scope: CoroutineScope,
    cards: SnapshotStateList<ReviewCardDto>,
    sessionId: MutableState<String>,
    answer: MutableState<String>,
    startedAt: MutableState<Long>,
    container: AppContainer,
    answered: MutableState<Int>,
    correct: MutableState<Int>,
    index: MutableState<Int>,
    revealed: MutableState<RevealData?>,
    verdict: MutableState<Verdict?>,
    judgeText: MutableState<String?>,
    judging: MutableState<Boolean>,
    attempts: MutableState<Int>,
    card: ReviewCardDto,
    grade: String,
) {
    // The request runs first. The tallies and the advance happen only after it returns or fails,
    // so the card stays on screen while the grade is in flight.
    scope.launch {
        val data = runCatching {
            container.review.grade(
                GradeBody(
                    sessionId.value,
                    card.wordId,
                    card.quizType,
                    grade,
                    answer.value.takeIf { it.isNotBlank() },
                    System.currentTimeMillis() - startedAt.value,
                    "self"
                )
            )
        }.getOrNull()
        // The answer is counted whether or not the request succeeded.
        answered.value = answered.value + 1
        // "hard" counts as correct. Only "again" is excluded, so grades again, good and hard give
        // 2 of 3.
        if (grade != "again") correct.value = correct.value + 1
        // A requeued card is appended to the end of the list. It comes back after all the
        // remaining cards and adds one to the round total.
        if (data?.shouldRequeue == true) cards.add(card)
        // Reads of cards, answer and startedAt happened above, so resetting them here does not
        // affect the request just sent.
        advance(index, revealed, answer, verdict, judgeText, judging, attempts, startedAt)
    }
}

private fun reveal(
    cards: SnapshotStateList<ReviewCardDto>,
    scope: CoroutineScope,
    index: MutableState<Int>,
    container: AppContainer,
    revealed: MutableState<RevealData?>,
    error: MutableState<String?>,
) {
    // The card is looked up before launching. An index past the end does nothing.
    val card = cards.getOrNull(index.value) ?: return
    scope.launch {
        // A failure here writes to error, which switches the whole screen to the error view. Its
        // retry reloads the queue.
        runCatching { container.review.reveal(card.wordId) }
            .onSuccess { revealed.value = it }
            .onFailure { error.value = displayError(it, "取答案失败，请重试") }
    }
}

// Summary of the current round's options with a link to change them.
@Composable
private fun OptionBar(summary: String, onChange: () -> Unit) =
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.surface1)
            .border(1.dp, Palette.border, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        // The summary takes the remaining width, so the change link stays at the right edge.
        Text("本轮选项：$summary", Modifier.weight(1f), color = Palette.muted, fontSize = 11.sp)
        // The clip comes before clickable so the press feedback is rounded, and the padding comes
        // after so it enlarges the tap area.
        Text(
            "改选项",
            Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onChange)
                .padding(horizontal = 6.dp, vertical = 3.dp),
            color = Palette.primary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

// Tinted grade button that shrinks and darkens while pressed.
@Composable
private fun GradeButton(label: String, tint: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The interaction source is shared with clickable so the press state drives the scale and
    // colour animations.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Scales to Motion.GradePressScale while pressed and springs back to 1 on release.
    val scale by animateFloatAsState(
        targetValue = if (pressed) Motion.GradePressScale else 1f,
        animationSpec = Motion.pressSpringSpec(),
        label = "gradeScale",
    )
    // Background alpha rises from 0.14 to 0.28 while pressed, and the border alpha below rises
    // from 0.55 to 0.85.
    val backgroundColor by animateColorAsState(
        targetValue = tint.copy(alpha = if (pressed) 0.28f else 0.14f),
        animationSpec = Motion.fastSpec(),
        label = "gradeBgColor",
    )
    val borderColor by animateColorAsState(
        targetValue = tint.copy(alpha = if (pressed) 0.85f else 0.55f),
        animationSpec = Motion.fastSpec(),
        label = "gradeBorderColor",
    )
    // indication = null turns off the default ripple. The scale and colour changes are the only
    // press feedback.
    Box(
        modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .height(66.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor)
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .clickable(interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = tint, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
}

// Judging routine that checks a typed answer and shows the verdict, plus two
// small helpers for reading and writing a float state.
private fun judge(
    cards: SnapshotStateList<ReviewCardDto>,
    scope: CoroutineScope,
    i: MutableState<Int>,
    typed: MutableState<String>,
    judging: MutableState<Boolean>,
    attemptsState: MutableState<Int>,
    container: AppContainer,
    verdict: MutableState<Verdict?>,
    revealed: MutableState<RevealData?>,
    judgeText: MutableState<String?>
) {
    // The card is taken from the current index at call time and captured, so the result applies to
    // that card.
    val c = cards.getOrNull(i.value) ?: return
    // Surrounding spaces are trimmed before sending, so "  cat " is judged as "cat".
    val typedText = typed.value.trim()
    // The check covers the Done key path, which the disabled button cannot block.
    if (typedText.isEmpty() || judging.value) return   // 空答案或判定中不提交
    scope.launch {
        // Set inside the coroutine and cleared at its end, and the submit button is disabled while
        // it is set.
        judging.value = true
        // Incremented before the request, so the first wrong answer sees 1 and shows the retry
        // note, and the second sees 2.
        attemptsState.value += 1               // 答错默认给一次重试机会
        runCatching { container.review.judge(JudgeBody(c.wordId, c.quizType, typedText)) }
            .onSuccess { res ->
                val v = verdictOf(res.correct, res.grade, res.verdict)
                when (v) {
                    Verdict.CORRECT -> {       // 答对：只给短鼓励
                        verdict.value = Verdict.CORRECT
                        // If this reveal fails, revealed stays null and the input side remains,
                        // showing only the success message.
                        runCatching { container.review.reveal(c.wordId) }.onSuccess { revealed.value = it }
                        judgeText.value = "✓ 答对了"
                    }
                    Verdict.WRONG -> {         // 答错：提示再想想，不露答案
                        verdict.value = Verdict.WRONG
                        // Wrong answers never call reveal, so the answer stays hidden until the
                        // user asks for it.
                        judgeText.value = if (attemptsState.value <= 1) {
                            "✗ 再想想（还能再试一次）"
                        } else {
                            "✗ 再想想"
                        }
                    }
                    Verdict.PARTIAL -> {       // 部分正确：给出标准答案 + 自评
                        verdict.value = Verdict.PARTIAL
                        // The reveal is awaited inside this coroutine, so judging stays true until
                        // the reference answer arrives or fails.
                        val r = runCatching { container.review.reveal(c.wordId) }.getOrNull()
                        if (r != null) revealed.value = r
                        // The reference answer depends on the quiz type: word2meaning shows the
                        // Chinese meaning and other types show the lemma.
                        val referenceAnswer = r?.let { if (c.quizType == "word2meaning") it.meaningZh else it.lemma }
                        judgeText.value = buildString {
                            append("部分正确")
                            // A missing or blank reference is left out, and the text still asks
                            // for a self-grade.
                            if (!referenceAnswer.isNullOrBlank()) append(" · 标准答案：").append(referenceAnswer)
                            append(" · 自己评一下")
                        }
                    }
                    Verdict.UNSURE -> {        // 不确定 → 取标准答案 + 自评
                        verdict.value = Verdict.UNSURE
                        val r = runCatching { container.review.reveal(c.wordId) }.getOrNull()
                        if (r != null) revealed.value = r
                        val referenceAnswer = r?.let { if (c.quizType == "word2meaning") it.meaningZh else it.lemma }
                        judgeText.value = buildString {
                            // When the reveal fails, the text tells the user to press the
                            // show-answer button instead of showing a reference.
                            append("参考：").append(referenceAnswer ?: "（取答案失败，请点「显示答案」）")
                            // A blank server note is treated as none, so no empty brackets are
                            // added.
                            val note = res.note?.ifBlank { null }
                            if (note != null) append("（").append(note).append("）")
                            append(" · 自己评一下")
                        }
                    }
                }
            }
            .onFailure { e ->                  // 判定失败：不露答案，点「显示答案」自评
                verdict.value = null
                // A null verdict gives this message the warning tone and keeps the normal
                // show-answer button.
                judgeText.value = "判定失败：" + displayError(e, "请重试")
            }
        // Reached after both success and failure, since runCatching catches the request's
        // exceptions.
        judging.value = false
    }
}

private fun readFloatState(s: MutableState<Float>) = s.value

private fun writeFloatState(s: MutableState<Float>, v: Float) { s.value = v }

private suspend fun PointerInputScope.awaitReviewHorizontalDrag(rawDragX: MutableState<Float>) {
    // Each drag event moves the offset by 45% of the finger's movement, limited to ±120. A 100 px
    // drag moves it 45, and a 300 px drag would reach 135, which is held at 120. Ending or
    // cancelling the drag resets it to 0.
    detectHorizontalDragGestures(
        onDragEnd = {
            rawDragX.value = 0f
        },
        onDragCancel = {
            rawDragX.value = 0f
        },
        onHorizontalDrag = { change, dragAmount ->
            // Damped drag offset, clamped to +/-120
            val nextDragX = (rawDragX.value + dragAmount * 0.45f)
                .coerceIn(-120f, 120f)
            rawDragX.value = nextDragX
        }
    )
}
