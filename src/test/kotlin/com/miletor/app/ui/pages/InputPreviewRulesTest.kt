package com.miletor.app.ui.pages

import com.miletor.app.data.local.ParsedLine
import org.junit.Assert.assertEquals
import org.junit.Test

/** The input preview's duplicate marking (the parser itself is stubbed). */
class InputPreviewRulesTest {
    // "!x" parses as a failure that still carries the lemma x; anything else succeeds with its first word.
    private val parse: (String, String) -> ParsedLine = { l, _ ->
        if (l.startsWith("!")) ParsedLine(ok = false, lemma = l.drop(1), reason = "bad")
        else ParsedLine.success(l.substringBefore(' '), "")
    }

    @Test
    fun laterRepeatsPointAtTheFirstOkLineIgnoringCaseAndAreNotSaved() {
        val r = parseInput("!take\ngo\n\nGO again\ntake\ngo", "2024-01-01", parse)
        assertEquals(listOf(0, 1, 3, 4, 5), r.map { it.index })
        assertEquals(listOf(null, null, 1, null, 1), r.map { it.duplicateOf })
        assertEquals(listOf(false, true, false, true, false), r.map { it.ok })
    }
}
