/*
 * Turns a key function of (index, pack) into an index-only key by fetching items[index].
 */
package com.miletor.app.ui.pages

import com.miletor.app.data.remote.WordPackDto

internal class PackListKey(
    private val key: (index: Int, WordPackDto) -> Any,
    private val items: List<WordPackDto>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
