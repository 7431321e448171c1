package com.miletor.app.data.local

import kotlin.collections.Grouping

/**
 * A [Grouping] over a list of Strings that keys each element by itself.
 */
class StringGrouping(private val strings: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = strings.iterator()
    /**
     * Each string is its own key, so eachCount() over ["a","b","a"] gives {a=2, b=1}.
     */
    override fun keyOf(element: String) = element
}
