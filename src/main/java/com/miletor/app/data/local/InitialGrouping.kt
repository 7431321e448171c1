/*
 * Adapts a collection of words to Kotlin's lazy Grouping, keyed by each word's initial, so
 * eachCount, fold or aggregate can run per initial.
 */
package com.miletor.app.data.local

import com.miletor.app.data.db.WordEntity
import kotlin.collections.Grouping

/** Groups words by their initial. */
internal class InitialGrouping(
    private val words: Iterable<WordEntity>,
) : Grouping<WordEntity, String> {
    override fun sourceIterator(): Iterator<WordEntity> = words.iterator()

    override fun keyOf(element: WordEntity): String = element.initial
}
