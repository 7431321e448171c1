package com.miletor.app.data.local

import com.miletor.app.data.JsonHolder
import com.miletor.app.data.db.ReviewStateEntity
import com.miletor.app.data.db.WordEntity
import com.miletor.app.data.remote.CreateItem
import com.miletor.app.data.remote.WordForms
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlin.jvm.internal.Ref

/**
 * Creates words locally from a batch of create items.
 *
 * New word (or one whose local row is pending_delete) -> temp id from negativeTempId,
 *              initialOf derived, default formsJson, localState "pending_create",
 *              plus a fresh review state.
 * Existing local row -> merge meanings into it and mark it "pending_create".
 *
 * Accepted lemmas and the created / merged counts are reported through the
 * caller's list and counters.
 */
internal class CreateLocalBatch(
    private val store: LocalStore,
    private val scope: Long,
    private val items: List<CreateItem>,
    private val now: Long,
    private val today: String,
    private val accepted: MutableList<String>,
    private val merged: Ref.IntRef,
    private val created: Ref.IntRef,
) {
    suspend operator fun invoke() {
        for (item in items) {
            val params = store.parseCreateItem(item)
            val lemma = params.lemma
            // Blank lemmas are skipped silently and are neither accepted nor counted.
            if (lemma.isBlank()) continue
            val lemmaNorm = lemmaNorm(lemma)
            // Lookup is by lemmaNorm within scope, so a later item in the same batch with the same
            // normalized lemma merges into the row an earlier item created.
            val existing = store.words.byNorm(scope, lemmaNorm)
            val meaning = normalizeMeaning(params.meaning)

            // A row pending deletion is not revived; the lemma gets a separate row under a fresh
            // id, with no learning stats carried over.
            if (existing == null || existing.localState == "pending_delete") {
                val newId = store.negativeTempId(now)
                val entity = WordEntity(
                    id = newId,
                    userId = scope,
                    lemma = lemma,
                    lemmaNorm = lemmaNorm,
                    initial = initialOf(lemma),
                    meaningZh = meaning,
                    posJson = JsonHolder.json.encodeToString(ListSerializer(String.serializer()), params.pos),
                    formsJson = JsonHolder.json.encodeToString(WordForms.serializer(), WordForms()),
                    phonetic = params.phonetic,
                    intakeDate = params.intakeDate ?: today,
                    createdAt = today,
                    stage = 0,
                    localState = "pending_create",
                    localUpdatedAt = now,
                )
                // The word row is written before the review state that references newId.
                store.words.upsert(entity)
                // Initial review state: due today, ease 2.5, counters at 0.
                store.states.upsert(
                    ReviewStateEntity(
                        wordId = newId,
                        userId = scope,
                        dueDate = today,
                        ease = LocalSrs.DEFAULT_EASE,
                        updatedAt = LocalStore.isoNow(),
                    ),
                )
                accepted += lemma
                created.element++
                continue
            }

            // Re-creating an existing local lemma: merge new meanings, keep the
            // learning stats.
            val newMeaning = appendMeaning(existing.meaningZh, meaning)
            // A stored phonetic wins; the item's phonetic only fills a null.
            val newPhon = existing.phonetic ?: params.phonetic
            // Keeps the stored intake date unless it is blank; then the item's date is used, or
            // today if the item has none.
            val newIntake = if (existing.intakeDate.isBlank()) params.intakeDate ?: today else existing.intakeDate
            // copy keeps the id, stage and other learning fields of the existing row.
            val updated = existing.copy(
                meaningZh = newMeaning,
                phonetic = newPhon,
                intakeDate = newIntake,
                localState = "pending_create",
                localUpdatedAt = now,
            )
            store.words.upsert(updated)
            // Reports the stored lemma spelling, which can differ from the item's when only the
            // normalized forms match.
            accepted += updated.lemma
            merged.element++
        }
    }
}
