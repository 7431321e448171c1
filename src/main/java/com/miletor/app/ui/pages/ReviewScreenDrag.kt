package com.miletor.app.ui.pages

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The offset goes back to 0 when a drag ends or is cancelled, so it never carries over to the next
 * gesture.
 */
private suspend fun PointerInputScope.awaitReviewHorizontalDrag(rawDragX: MutableState<Float>) {
    // Example: 100px of finger travel adds 45; from 0 the offset hits 120 after about 267px.
    detectHorizontalDragGestures(
        onDragEnd = {
            rawDragX.value = 0f
        },
        onDragCancel = {
            rawDragX.value = 0f
        },
        onHorizontalDrag = { change, dragAmount ->
            // Damped drag offset, clamped to +/-120
            val nextDragX = (rawDragX.value + dragAmount * 0.45f)
                .coerceIn(-120f, 120f)
            rawDragX.value = nextDragX
        }
    )
}
