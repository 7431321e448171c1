package com.miletor.app.ui.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.miletor.app.data.AppContainer
import com.miletor.app.data.displayError
import com.miletor.app.data.remote.GradeBody
import com.miletor.app.data.remote.RevealData
import com.miletor.app.data.remote.ReviewCardDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sends the grade for the card, updates the counters, requeues the card if the server asks for it
// and moves on to the next card whatever the outcome of the request.
private fun grade(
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
    judgeText: MutableState<String>,
    judging: MutableState<Boolean>,
    attempts: MutableState<Int>,
    card: ReviewCardDto,
    grade: String,
) {
    scope.launch {
        // A failed request becomes null here, so the counters still change and the session still
        // advances; only the requeue is lost.
        val data = runCatching {
            // A blank answer is sent as null, and the elapsed time is in milliseconds since
            // startedAt.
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
        answered.value = answered.value + 1
        // Every grade other than "again" counts as correct.
        if (grade != "again") correct.value = correct.value + 1
        // The same card is appended to the end of the list, so it comes back after the remaining
        // cards.
        if (data?.shouldRequeue == true) cards.add(card)
        advance(index, revealed, answer, verdict, judgeText, judging, attempts, startedAt)
    }
}

private fun reveal(
    cards: SnapshotStateList<ReviewCardDto>,
    scope: CoroutineScope,
    index: MutableState<Int>,
    container: AppContainer,
    revealed: MutableState<RevealData?>,
    error: MutableState<String>,
) {
    // An index past the end, or an empty list, skips the request.
    val card = cards.getOrNull(index.value) ?: return
    scope.launch {
        runCatching { container.review.reveal(card.wordId) }
            .onSuccess { revealed.value = it }
            .onFailure { error.value = displayError(it, "取答案失败，请重试") }
    }
}
