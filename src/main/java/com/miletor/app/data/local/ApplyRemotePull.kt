/*
 * Applies a batch of remote word rows to local storage. Each remote row is merged with the local
 * row that has the same normalized lemma, and the merged row is then inserted, moved to a new id,
 * or updated. After that, its state is refreshed from the remote row. Counts go back through the
 * Ref.IntRef arguments. Because the caller owns seen, lemmas recorded by earlier calls also keep
 * local rows from being deleted.
 */
package com.miletor.app.data.local

import com.miletor.app.data.remote.WordDto
import com.miletor.app.data.sync.MergeOutcome
import com.miletor.app.data.sync.PullAction
import com.miletor.app.data.sync.decideMissingLocal
import com.miletor.app.data.sync.mergeRemote
import kotlin.jvm.internal.Ref

internal suspend fun LocalStore.applyRemotePullRows(
    remote: List<WordDto>,
    seen: MutableSet<String>,
    scope: Long,
    now: Long,
    skipped: Ref.IntRef,
    inserted: Ref.IntRef,
    updated: Ref.IntRef,
    complete: Boolean,
    removed: Ref.IntRef,
) {
    // Each lemma is added to seen before the merge, so a skipped row still counts as present
    // during deletion.
    for (r in remote) {
        val norm = lemmaNorm(r.lemma)
        seen += norm
        val local = words.byNorm(scope, norm)
        // Any tombstone for this lemma in the scope makes tombstoned true.
        val tombstoned = db.tombstones().count(scope, norm) > 0
        val outcome = mergeRemote(local, r, scope, now, tombstoned)
        // A skip bumps skipped and continues, so no state upsert runs for that row.
        val affectedRow = when (outcome) {
            is MergeOutcome.Skip -> { skipped.element++; continue }
            is MergeOutcome.Write -> {
                val merged = outcome.row
                when {
                    local == null -> { words.upsert(merged); inserted.element++ }
                    local.id != merged.id -> {
                        // Ids differ: move state and log rows to the new id, drop the old row, then upsert.
                        states.rekey(local.id, merged.id); logs.rekey(local.id, merged.id)
                        words.deleteById(local.id); words.upsert(merged)
                        updated.element++
                    }
                    else -> {
                        // Keep the local row's forms when the remote sent none,
                        // and the local row's examples verbatim.
                        val keepLocalForms = merged.formsSource.isBlank()
                        words.upsert(merged.copy(
                            formsSource = if (keepLocalForms) local.formsSource else merged.formsSource,
                            examplesJson = local.examplesJson))
                        updated.element++
                    }
                }
                merged
            }
        }
        // Uses the merged row's id, which is the new id after a rekey.
        upsertStateFromRemote(affectedRow, affectedRow.id)
    }

    // Reconcile deletions only for a complete pull.
    if (complete) {
        for (local in words.all(scope)) {
            if (local.lemmaNorm in seen) continue
            // Local rows absent from the remote are removed only when their local state maps to
            // DELETE_LOCAL.
            if (decideMissingLocal(local.localState) == PullAction.DELETE_LOCAL) {
                words.deleteById(local.id)
                states.delete(local.id); logs.deleteForWord(local.id)
                removed.element++
            }
        }
    }
}
