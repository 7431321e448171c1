/*
 * Content-type lookup for packs by index: it reads items[index], which throws when out of range,
 * then always returns null.
 */
package com.miletor.app.ui.pages

import com.miletor.app.data.remote.WordPackDto

internal class PackListContentType(
    private val items: List<WordPackDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
