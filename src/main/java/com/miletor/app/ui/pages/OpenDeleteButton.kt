/*
 * Returns a composable lambda for the delete button inside the detail view. Clicking stores the
 * word in confirmDelete and clears detail, which hands control from the detail view to the
 * confirmation dialog.
 */
package com.miletor.app.ui.pages

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 详情里的删除按钮：关闭详情并弹出删除确认。 */
@Composable
internal fun openDeleteButton(
    d: com.miletor.app.data.remote.WordDetailDto,
    confirmDelete: MutableState<com.miletor.app.data.remote.WordDetailDto?>,
    detail: MutableState<com.miletor.app.data.remote.WordDetailDto?>,
) = @Composable {
    TextButton(
        onClick = { confirmDelete.value = d; detail.value = null },
    ) {
        Text("删除")
    }
}
