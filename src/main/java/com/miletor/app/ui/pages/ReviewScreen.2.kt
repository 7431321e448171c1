package com.miletor.app.ui.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.miletor.app.data.AppContainer
import com.miletor.app.data.ReviewSettings
import com.miletor.app.data.remote.QueueCounts
import com.miletor.app.data.remote.QueueData
import com.miletor.app.data.remote.RevealData
import com.miletor.app.data.remote.ReviewCardDto
import com.miletor.app.data.remote.availableInitialCounts
import com.miletor.app.data.remote.filterInitials
import com.miletor.app.data.remote.filterMode

private fun readString4(state: MutableState<String?>): String? = state.value

private fun readQueueCounts7(state: MutableState<QueueCounts?>): QueueCounts? = state.value

private fun readBoolean10(state: MutableState<Boolean>): Boolean = state.value

private fun readString13(state: MutableState<String>): String = state.value

private fun readString16(state: MutableState<String>): String = state.value

private fun readSettings19(state: MutableState<ReviewSettings>): ReviewSettings = state.value

private fun readInt22(state: MutableState<Int>): Int = state.value

private fun writeInt23(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun writeBoolean11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readReveal25(state: MutableState<RevealData?>): RevealData? = state.value

private fun readString28(state: MutableState<String>): String = state.value

private fun readVerdict31(state: MutableState<Verdict?>): Verdict? = state.value

private fun readString34(state: MutableState<String?>): String? = state.value

private fun readBoolean37(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean38(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readInt40(state: MutableState<Int>): Int = state.value

private fun writeInt41(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readInt43(state: MutableState<Int>): Int = state.value

private fun writeInt44(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readInt46(state: MutableState<Int>): Int = state.value

private fun writeInt47(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readBoolean49(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean50(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLong52(state: MutableState<Long>): Long = state.value

private fun writeLong53(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readQueueData55(state: MutableState<QueueData?>): QueueData? = state.value

private fun readBoolean58(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean59(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Перейти к следующей карточке и сбросить её состояние. */
private fun advance(
    pos: MutableState<Int>,
    reveal: MutableState<RevealData?>,
    answer: MutableState<String>,
    verdict: MutableState<Verdict?>,
    hint: MutableState<String?>,
    shown: MutableState<Boolean>,
    streak: MutableState<Int>,
    startedAt: MutableState<Long>,
) {
    // Position grows by one with no bound check here; the per-card fields below return to the same
    // values adopt sets for position zero.
    writeInt23(pos, readInt22(pos) + 1)
    writeReveal26(reveal, null)
    writeString29(answer, "")
    writeVerdict32(verdict, null)
    writeString35(hint, null)
    writeBoolean38(shown, false)
    // The streak is per card and restarts at zero on every advance.
    writeInt41(streak, 0)
    // The clock restarts for each card, so timing covers only the card now shown.
    writeLong53(startedAt, System.currentTimeMillis())
}

/** Принять свежую очередь и сбросить состояние сессии. */
private suspend fun adopt(
    container: AppContainer,
    cards: SnapshotStateList<ReviewCardDto>,
    settings: MutableState<ReviewSettings>,
    data: MutableState<QueueData?>,
    sessionId: MutableState<String?>,
    counts: MutableState<QueueCounts?>,
    pos: MutableState<Int>,
    reveal: MutableState<RevealData?>,
    answer: MutableState<String>,
    verdict: MutableState<Verdict?>,
    hint: MutableState<String?>,
    shown: MutableState<Boolean>,
    streak: MutableState<Int>,
    correct: MutableState<Int>,
    wrong: MutableState<Int>,
    startedAt: MutableState<Long>,
    loading: MutableState<Boolean>,
    q: QueueData,
) {
    // Mode is applied before initials, so an initials filter from the queue replaces whatever
    // initials withMode leaves in the settings.
    filterMode(q)?.let { writeSettings20(settings, readSettings19(settings).withMode(it)) }
    filterInitials(q)?.let {
        writeSettings20(settings, readSettings19(settings).copy(initials = it))
    }
    // Read only after both filters, so the saved prefs match the settings the queue actually
    // applied.
    val applied = readSettings19(settings)
    container.reviewPrefs.last = applied
    container.reviewPrefs.available = availableInitialCounts(q)
    writeQueueData56(data, q)
    writeString5(sessionId, q.sessionId)
    writeQueueCounts8(counts, q.counts)
    // Cleared and refilled in place rather than replaced, so anything holding this list sees the
    // new queue.
    cards.clear()
    cards.addAll(q.cards)
    writeInt23(pos, 0)
    writeReveal26(reveal, null)
    writeString29(answer, "")
    writeVerdict32(verdict, null)
    writeString35(hint, null)
    writeBoolean38(shown, false)
    writeInt41(streak, 0)
    // The correct and wrong tallies are reset only here; advance keeps them across the cards of
    // one session.
    writeInt44(correct, 0)
    writeInt47(wrong, 0)
    writeLong53(startedAt, System.currentTimeMillis())
    // This suspends, and loading stays true until the outbox flush returns; if it throws, loading
    // is never cleared.
    container.review.flushOutbox()
    writeBoolean11(loading, false)
}
