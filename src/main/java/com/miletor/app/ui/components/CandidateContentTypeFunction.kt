/*
 * Gives each list index a content type: "joined" for candidates already in the pack, otherwise
 * "candidate".
 */
package com.miletor.app.ui.components

import com.miletor.app.data.remote.WordPackCandidate

class CandidateContentTypeFunction(
    private val items: List<WordPackCandidate>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        if (items[index].alreadyInPack) "joined" else "candidate"
}
