/*
 * Builds a lazy list key for an index by passing it and its candidate to key.
 */
package com.miletor.app.ui.components

import com.miletor.app.data.remote.WordPackCandidate

class CandidateKeyFunction(
    private val key: (Int, WordPackCandidate) -> Any,
    private val items: List<WordPackCandidate>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
