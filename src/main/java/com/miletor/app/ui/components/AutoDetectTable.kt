package com.miletor.app.ui.components

/** Delimiters tried by [autoDetectTable], in order of preference on a tie. */
internal val TABLE_DELIMITERS = listOf("\t", ",", ";", "|")

private val LEMMA_HEADERS = setOf("单词", "词", "词条", "英文", "word", "words", "lemma", "english", "term")
private val MEANING_HEADERS = setOf("释义", "意思", "中文", "词义", "解释", "meaning", "translation", "definition", "chinese")
private val POS_HEADERS = setOf("词性", "pos", "part of speech")

internal fun headerRole(cell: String): HeaderRole = when (cell.trim().lowercase()) {
    in LEMMA_HEADERS -> HeaderRole.LEMMA
    in MEANING_HEADERS -> HeaderRole.MEANING
    in POS_HEADERS -> HeaderRole.POS
    else -> HeaderRole.OTHER
}

/** Non-blank lines split by [delimiter] into trimmed cells; line numbers are 1-based in the text. */
fun splitTableRows(text: String, delimiter: String): List<TableRawRow> =
    text.lines().mapIndexedNotNull { i, line ->
        if (line.isBlank()) null else TableRawRow(i + 1, if (delimiter.isEmpty()) listOf(line.trim()) else line.split(delimiter).map { it.trim() })
    }

/** The first row is a header when any of its cells is a header word (单词 / 释义 / 词性 / word / meaning / pos …). */
fun detectTableHeader(firstCells: List<String>): Boolean = firstCells.any { headerRole(it) != HeaderRole.OTHER }

/**
 * Column mapping from header names; columns a header does not name go to the first unused columns,
 * and pos stays null unless named. Without headers: lemma 0, meaning 1, pos 2 when there are 3+ columns.
 */
fun inferTableColumnMapping(headers: List<String>?, columnCount: Int): TableColumnMapping {
    if (headers == null) return TableColumnMapping(0, 1, if (columnCount >= 3) 2 else null)
    val roles = headers.map(::headerRole)
    val pos = roles.indexOf(HeaderRole.POS).takeIf { it >= 0 }
    val taken = mutableSetOf<Int>().apply { pos?.let(::add) }
    fun pick(role: HeaderRole): Int {
        val i = roles.indexOf(role).takeIf { it >= 0 } ?: (0..columnCount).first { it !in taken && roles.getOrNull(it) != HeaderRole.LEMMA && roles.getOrNull(it) != HeaderRole.MEANING }
        taken += i
        return i
    }
    val lemma = pick(HeaderRole.LEMMA)
    return TableColumnMapping(lemma, pick(HeaderRole.MEANING), pos)
}

/**
 * Detects the delimiter (the one found in most lines; tab, comma, semicolon, | on a tie), the header
 * row and the column mapping: from the header names when there is one, else by position.
 */
fun autoDetectTable(text: String): TableAutoDetect {
    val lines = text.lines().filter { it.isNotBlank() }
    val delimiter = TABLE_DELIMITERS.maxByOrNull { d -> lines.count { d in it } }?.takeIf { d -> lines.any { d in it } } ?: "\t"
    val rows = splitTableRows(text, delimiter)
    val columnCount = rows.maxOfOrNull { it.cells.size }?.coerceAtLeast(1) ?: 1
    val firstCells = rows.firstOrNull()?.cells ?: emptyList()
    val hasHeader = detectTableHeader(firstCells)
    val mapping = inferTableColumnMapping(if (hasHeader) firstCells else null, columnCount)
    return TableAutoDetect(delimiter, hasHeader, mapping, columnCount)
}
