/*
 * Adapts a key function of (index, item) to an index-only lookup by fetching items[index] and
 * passing both values.
 */
package com.miletor.app.ui.pages

import com.miletor.app.data.remote.WordPackItemDto

internal class PackItemKey(
    private val key: (index: Int, WordPackItemDto) -> Any,
    private val items: List<WordPackItemDto>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
