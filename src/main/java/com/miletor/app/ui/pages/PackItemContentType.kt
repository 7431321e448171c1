/*
 * Content-type lookup for pack items by index: it reads items[index], so an out-of-range index
 * throws, then returns null for every item.
 */
package com.miletor.app.ui.pages

import com.miletor.app.data.remote.WordPackItemDto

internal class PackItemContentType(
    private val items: List<WordPackItemDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
