package com.miletor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Spacing

/** Hairline between rows of a group, inset by [Spacing.base] like the [InsetRow] divider. */
@Composable
fun InsetDivider() {
    Box(modifier = Modifier.fillMaxWidth().background(Palette.surface1)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = Spacing.base)
                .height(Spacing.hairline)
                .background(Palette.separator),
        )
    }
}
