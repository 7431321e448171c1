package com.miletor.app.data.local

import com.miletor.app.data.db.ReviewStateEntity
import com.miletor.app.data.db.WordEntity
import kotlin.collections.Grouping

/**
 * Groups words by stage, preferring the stage of the word's review state
 * when one exists.
 */
internal class StageGrouping(
    private val words: Iterable<WordEntity>,
    private val stateById: Map<Long, ReviewStateEntity>,
) : Grouping<WordEntity, Int> {
    override fun sourceIterator(): Iterator<WordEntity> = words.iterator()

    /**
     * A review state's stage takes precedence; the word's own stage is used only when no state
     * exists.
     */
    override fun keyOf(element: WordEntity): Int = stateById[element.id]?.stage ?: element.stage
}
