package com.miletor.app.ui.pages

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.app.ui.theme.Motion
import com.miletor.app.ui.theme.Palette

// Summary of the current round's options with a link to change them.
@Composable
private fun OptionBar(summary: String, onChange: () -> Unit) =
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.Surface1)
            .border(1.dp, Palette.Border, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        // Weight takes the leftover width, so the link always keeps its full size at the end.
        Text("本轮选项：$summary", Modifier.weight(1f), color = Palette.Muted, fontSize = 11.sp)
        // Clipping before clickable keeps the ripple inside the rounded corners, and padding after
        // it widens the touch area.
        Text(
            "改选项",
            Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onChange)
                .padding(horizontal = 6.dp, vertical = 3.dp),
            color = Palette.Primary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

// Tinted grade button that shrinks and darkens while pressed.
@Composable
private fun GradeButton(label: String, tint: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Remembered so the same source is shared with clickable below across recompositions; a fresh
    // one would lose the pressed state.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.95f else 1f,
        animationSpec = Motion.pressSpringSpec(),
        label = "gradeScale",
    )
    // Pressed doubles the fill alpha from 0.14 to 0.28; the label keeps the full tint.
    val backgroundColor by animateColorAsState(
        targetValue = tint.copy(alpha = if (pressed) 0.28f else 0.14f),
        animationSpec = Motion.fastSpec(),
        label = "gradeBgColor",
    )
    val borderColor by animateColorAsState(
        targetValue = tint.copy(alpha = if (pressed) 0.85f else 0.55f),
        animationSpec = Motion.fastSpec(),
        label = "gradeBorderColor",
    )
    // Scaling in graphicsLayer happens at draw time, so the button keeps its 66dp layout size and
    // its neighbours don't shift while it shrinks; clip, background and border all scale with it.
    // The ripple is turned off, so the scale and colour changes are the only press feedback.
    Box(
        modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .height(66.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor)
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .clickable(interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = tint, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
}
