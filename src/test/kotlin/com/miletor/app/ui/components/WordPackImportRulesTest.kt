package com.miletor.app.ui.components

import com.miletor.app.data.remote.WordPackCandidate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class WordPackImportRulesTest {
    @Test
    fun delimiterAndHeaderDetection() {
        // Tab is in every line, the comma only inside one meaning: tab wins; no header words.
        val tab = autoDetectTable("apple\t苹果, 果实\nbook\t书\n")
        assertEquals("\t", tab.delimiter)
        assertFalse(tab.hasHeader)
        assertEquals(listOf(TableRawRow(1, listOf("apple", "苹果, 果实")), TableRawRow(3, listOf("book", "书"))),
            splitTableRows("apple\t苹果, 果实\n\nbook\t书", "\t"))
        val csv = autoDetectTable("单词,释义,词性\napple,苹果,n.")
        assertEquals(",", csv.delimiter)
        assertTrue(csv.hasHeader)
        assertEquals(3, csv.columnCount)
        assertTrue(detectTableHeader(listOf(" Meaning ", "x")))
        assertFalse(detectTableHeader(listOf("apple", "苹果")))
    }

    @Test
    fun columnMappingFromHeadersAndPositions() {
        assertEquals(TableColumnMapping(2, 1, 0), inferTableColumnMapping(listOf("词性", "释义", "Word"), 3))
        // Unnamed columns take the first free ones; pos stays null unless named.
        assertEquals(TableColumnMapping(1, 0, null), inferTableColumnMapping(listOf("x", "lemma"), 2))
        assertEquals(TableColumnMapping(0, 1, null), inferTableColumnMapping(null, 2))
        assertEquals(TableColumnMapping(0, 1, 2), inferTableColumnMapping(null, 3))
    }

    @Test
    fun candidatePagingAndSelection() {
        assertEquals(1, totalCandidatePages(0))
        assertEquals(2, totalCandidatePages(100, 50))
        assertEquals(3, totalCandidatePages(101, 50))
        assertEquals(5, totalCandidatePages(5, 0))
        val free = WordPackCandidate(1, "a")
        val joined = WordPackCandidate(2, "b", alreadyInPack = true)
        assertEquals(setOf(1L), toggleCandidateSelection(emptySet(), free))
        assertEquals(emptySet<Long>(), toggleCandidateSelection(setOf(1L), free))
        assertEquals(setOf(9L), toggleCandidateSelection(setOf(9L), joined))
        assertEquals(setOf(9L, 1L), selectAllCandidatesOnPage(setOf(9L), listOf(free, joined)))
        val kept = setOf(9L)
        assertSame(kept, selectAllCandidatesOnPage(kept, listOf(joined)))
    }
}
