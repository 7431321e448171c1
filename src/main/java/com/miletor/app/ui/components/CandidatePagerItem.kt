/*
 * Renders the pager as a lazy list item, handing the current page, page count, page size and
 * loading flag to CandidatePagerRow and forwarding page changes to onPageChange.
 */
package com.miletor.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class CandidatePagerItem(
    private val currentPage: Int,
    private val totalPages: Int,
    private val pageSize: Int,
    private val loading: Boolean,
    private val onPageChange: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CandidatePagerRow(
            page = currentPage,
            pageCount = totalPages,
            pageSize = pageSize,
            loading = loading,
            onPageChange = onPageChange
        )
    }
}
