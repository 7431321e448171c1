/*
 * Shared Compose building blocks for the app's screens: entrance and slide-in animations, bordered
 * cards, part-of-speech badges, a letter filter strip, pill buttons, and loading, empty, error and
 * info states. Every colour, size and timing comes from the theme objects (Palette, Spacing,
 * Radius, TextSize, Motion), so these pieces stay consistent with one another. The animated pieces
 * first check Motion.animationsEnabled(); when it is false they start already visible, so nothing
 * moves. Higher-level pieces reuse lower ones: KpiCard sits inside SectionCard, and EmptyState
 * ends with a PrimaryButton.
 */
package com.miletor.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.miletor.app.ui.theme.AppFontWeight
import com.miletor.app.ui.theme.AppleColors
import com.miletor.app.ui.theme.AppleTypography
import com.miletor.app.ui.theme.Motion
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Radius
import com.miletor.app.ui.theme.Spacing
import com.miletor.app.ui.theme.TextSize

/**
 * 错落入场——按 [index] 错开时序。
 *
 * 先以不可见渲染首帧，再在 LaunchedEffect 里按延迟置为可见，从而触发淡入与上移动画。
 */
@Composable
fun StaggeredEntrance(
    index: Int = 0,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // When animations are off, visible starts true, so the first frame is already at full alpha
    // and zero offset and the animations below have nothing to do.
    val enabled = Motion.animationsEnabled()
    // remember has no keys, so once visible turns true it stays true; a later change of index
    // reruns the effect but cannot replay the entrance.
    var visible by remember { mutableStateOf(!enabled) }
    LaunchedEffect(index, enabled) {
        if (enabled) {
            val delay = Motion.staggerDelayMs(index)
            // The wait is skipped for a zero or negative delay, so an item whose stagger delay
            // works out to 0 appears on the first launch without suspending.
            if (delay > 0) kotlinx.coroutines.delay(delay)
        }
        // This runs only after the delay, which is what staggers the items: each later index flips
        // to visible a little later than the one before.
        visible = true
    }
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = Motion.baseSpec(),
        label = "staggerAlpha_$index"
    )
    // The 16 is an offset in dp, not pixels; the item starts 16dp below its place and springs up
    // to 0.
    val translateY by animateFloatAsState(
        targetValue = if (visible) 0f else 16f,
        animationSpec = Motion.springSpec(),
        label = "staggerY_$index"
    )
    Box(
        modifier = modifier.graphicsLayer {
            this.alpha = alpha
            // density turns the dp offset into pixels; for example, at density 3 the starting
            // offset of 16 becomes 48 pixels.
            this.translationY = translateY * density
        }
    ) {
        content()
    }
}

/** [StaggeredEntrance] 的包装，修饰符参数在前。 */
@Composable
fun CardEntrance(
    modifier: Modifier = Modifier,
    index: Int = 0,
    content: @Composable () -> Unit
) {
    // Only the parameter order differs; the behaviour is exactly that of StaggeredEntrance.
    StaggeredEntrance(index = index, modifier = modifier, content = content)
}

/**
 * Full-width rounded container. The shadow comes before the clip so the clip does not cut it off,
 * the clip comes before the background so the fill has rounded corners, and the padding comes last
 * so the content sits inside the border.
 */
@Composable
fun SectionCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            // 分组内容块：1dp 描边 + 轻阴影。
            .shadow(0.5.dp, RoundedCornerShape(Radius.md), clip = false)
            .clip(RoundedCornerShape(Radius.md))
            .background(Palette.surface2)
            .border(1.dp, Palette.border, RoundedCornerShape(Radius.md))
            .padding(Spacing.base)
    ) { content() }
}

/**
 * Labelled metric card: label on top, then a large value with an optional unit, then optional
 * secondary and hint lines.
 */
@Composable
fun KpiCard(
    label: String,
    value: String,
    unit: String = "",
    accent: Color = Palette.text,
    modifier: Modifier = Modifier,
    secondary: String? = null,
    hint: String? = null
) {
    SectionCard(modifier = modifier) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(label, color = Palette.muted, fontSize = TextSize.xs)
            Spacer(Modifier.height(Spacing.sm))
            Row(verticalAlignment = Alignment.Bottom) {
                // The "tnum" font feature gives every digit the same width, so a changing number
                // keeps its width instead of jittering.
                Text(
                    value,
                    color = accent,
                    fontSize = TextSize.xl,
                    fontWeight = AppFontWeight.semiBold,
                    style = TextStyle(fontFeatureSettings = "tnum")
                )
                // An empty unit draws neither the text nor its spacer, so the value has nothing
                // trailing after it.
                if (unit.isNotEmpty()) {
                    Spacer(Modifier.width(Spacing.xs))
                    // The bottom padding lifts the small unit text so it lines up with the
                    // baseline area of the larger value in a row aligned to the bottom.
                    Text(unit, color = Palette.muted.copy(alpha = 0.6f), fontSize = TextSize.xs, modifier = Modifier.padding(bottom = Spacing.xs))
                }
            }
            // These checks test only for null, so an empty secondary or hint string still adds its
            // spacer and an empty line.
            if (secondary != null) {
                Spacer(Modifier.height(Spacing.xs))
                Text(secondary, color = Palette.text, fontSize = TextSize.xs, fontWeight = AppFontWeight.medium)
            }
            if (hint != null) {
                Spacer(Modifier.height(Spacing.xs))
                Text(hint, color = Palette.faint, fontSize = TextSize.xs)
            }
        }
    }
}

@Composable
fun PosBadge(pos: String) {
    // The lookup is by exact string, including the trailing dot, so "n" or "N." falls to the
    // neutral else branch.
    val dark = Palette.isDark
    // shade returns the dark-theme value when Palette.isDark is true and the light value
    // otherwise; every branch builds its background and text colours through it.
    fun shade(light: Long, darkArgb: Long) = if (dark) darkArgb else light
    val (bg, fg) = when (pos) {
        "n." -> Color(shade(0xFFDDF2E0, 0xFF2D3A22)) to Color(shade(0xFF12692C, 0xFFA5D6A7))
        "v.", "vi.", "vt." -> Color(shade(0xFFDDE9FE, 0xFF1E3A5F)) to Color(shade(0xFF1D4ED8, 0xFF79C0FF))
        "adj." -> Color(shade(0xFFFBEEDC, 0xFF3D2E1A)) to Color(shade(0xFF8A4A00, 0xFFF0B429))
        "adv." -> Color(shade(0xFFEBE3FA, 0xFF2E2438)) to Color(shade(0xFF5B21B6, 0xFFC4A7F5))
        "art.", "aux.", "det.", "conj.", "prep.", "pron." -> Color(shade(0xFFE7EDF4, 0xFF26313D)) to Color(shade(0xFF44505E, 0xFFA0AEC0))
        else -> Palette.surface3 to Palette.muted
    }
    // Small rounded tag; the 2dp vertical padding keeps it short enough to sit inline beside text.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(Radius.sm))
            .background(bg)
            .padding(horizontal = Spacing.sm, vertical = 2.dp)
    ) { Text(pos, color = fg, fontSize = TextSize.xs, fontWeight = AppFontWeight.medium) }
}

/** 横向可滚动首字母 chip；「全部」为首项。 */
@Composable
fun InitialChips(
    counts: Map<String, Int>,
    selected: String,
    onSelect: (String) -> Unit
) {
    // 27 chips after "全部": A to Z, then "#". "#".lowercase() stays "#", so counts must use
    // lowercase letters and "#" as keys.
    val letters = ('A'..'Z').map { it.toString() } + listOf("#")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        // 「全部」chip 的数值 = 所有首字母计数之和。
        val total = counts.values.sum()
        // "all" is the selection key for this chip. Its total adds up every value in counts,
        // including keys that have no letter chip.
        ChipItem("全部", total, selected == "all") { onSelect("all") }
        letters.forEach { letter ->
            val value = letter.lowercase()
            // A letter missing from counts gets 0, which makes ChipItem show it disabled and
            // without a number.
            val count = counts[value] ?: 0
            // onSelect receives the lowercase key, for example "a" for the chip labelled "A", and
            // selected is compared in that same form.
            ChipItem(letter, count, selected == value) { onSelect(value) }
        }
    }
}

@Composable
private fun ChipItem(
    label: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The chip labelled "全部" is always clickable, even when the total is 0; it is recognised by
    // its label text.
    val enabled = count > 0 || label == "全部"
    // A selected chip gets the tinted background even when it is disabled, since enabled is not
    // checked here.
    val bg = when {
        selected -> Palette.primary.copy(alpha = 0.16f)
        else -> Palette.surface2
    }
    // The disabled check comes first, so a disabled chip shows the faint colour even when it is
    // selected.
    val fg = when {
        !enabled -> Palette.faint
        selected -> Palette.primary
        else -> Palette.text
    }
    // The clickable comes after the clip, so the touch area follows the pill shape, and before the
    // padding, so the whole pill, padding included, responds to taps.
    Row(
        modifier = Modifier
            .height(34.dp)
            .clip(RoundedCornerShape(Radius.pill))
            .background(bg)
            .border(1.dp, if (selected) Palette.primary else Palette.border, RoundedCornerShape(Radius.pill))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = Spacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = fg, fontSize = TextSize.sm, fontWeight = if (selected) AppFontWeight.semiBold else AppFontWeight.normal)
        // The number is left out when it is 0; this holds for the "全部" chip too when the total is
        // 0.
        if (count > 0) {
            Spacer(Modifier.width(Spacing.xs))
            Text(count.toString(), color = if (selected) Palette.primary else Palette.muted, fontSize = TextSize.xs)
        }
    }
}

/**
 * Centred placeholder with a circular glyph, a title and a description.
 */
@Composable
fun EmptyState(
    title: String,
    description: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(60.dp)
                .clip(CircleShape)
                .background(Palette.surface2)
                .border(1.dp, Palette.border, CircleShape),
            contentAlignment = Alignment.Center
        ) { Text("✦", color = Palette.primary, fontSize = TextSize.lg, fontWeight = AppFontWeight.semiBold) }
        Spacer(Modifier.height(Spacing.base))
        Text(title, color = Palette.text, fontSize = TextSize.md, fontWeight = AppFontWeight.semiBold)
        Spacer(Modifier.height(Spacing.sm))
        Text(
            description,
            color = Palette.muted,
            fontSize = TextSize.sm,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = Spacing.lg)
        )
        // The button appears only when both the label and the callback are given; passing just one
        // of them shows no button.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(Spacing.base))
            PrimaryButton(actionLabel, modifier = Modifier.fillMaxWidth(), onClick = onAction)
        }
    }
}

/** 实心填充按钮：胶囊形，按下时缩放并变色。 */
@Composable
fun PrimaryButton(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // This interaction source is also passed to clickable below, so pressed reflects touches on
    // this button and drives the scale and colour.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A disabled button never shrinks, because the target is 1f unless it is both pressed and
    // enabled.
    val scale by animateFloatAsState(
        if (pressed && enabled) Motion.PressScale else 1f,
        Motion.pressSpringSpec(),
        label = "primaryButtonScale"
    )
    // The disabled check comes before the pressed check, so a disabled button keeps its muted fill
    // even while it is being touched.
    val bg by animateColorAsState(
        if (!enabled) Palette.surface3 else if (pressed) Palette.actionPressed else Palette.action,
        Motion.fastSpec(),
        label = "primaryButtonBg"
    )
    // The scale is applied in graphicsLayer, so the button shrinks only as drawn while its layout
    // size stays the same. indication is null, so the scale and colour change are the only press
    // feedback.
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .height(Spacing.buttonHeight)
            .clip(RoundedCornerShape(Radius.capsule))
            .background(bg)
            .border(
                Spacing.hairline,
                if (enabled) AppleColors.rimHighlight.copy(alpha = 0.28f) else Color.Transparent,
                RoundedCornerShape(Radius.capsule)
            )
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .padding(horizontal = Spacing.xl),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = if (enabled) Color.White else Palette.label4,
            fontSize = AppleTypography.headlineSize,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/** 描边按钮：按下时缩放，描边变为 action 色，底色染 tint。 */
@Composable
fun SecondaryButton(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The press feedback works as in PrimaryButton; here the pressed state also animates the
    // border colour and a tint behind the label.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        if (pressed && enabled) Motion.PressScale else 1f,
        Motion.pressSpringSpec(),
        label = "secondaryButtonScale"
    )
    // The background is transparent when the button is at rest, so only the border outlines it
    // until it is pressed.
    val bg by animateColorAsState(
        if (pressed && enabled) Palette.actionTint else Color.Transparent,
        Motion.fastSpec(),
        label = "secondaryButtonBg"
    )
    val borderColor by animateColorAsState(
        if (pressed && enabled) Palette.action else Palette.separatorStrong,
        Motion.fastSpec(),
        label = "secondaryButtonBorder"
    )
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .height(Spacing.rowHeight)
            .clip(RoundedCornerShape(Radius.capsule))
            .border(1.dp, borderColor, RoundedCornerShape(Radius.capsule))
            .background(bg)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .padding(horizontal = Spacing.base),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = if (enabled) Palette.action else Palette.label4,
            fontSize = AppleTypography.subheadSize,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Fills all the space its parent allows and centres a small spinner above the text.
 */
@Composable
fun LoadingBox(text: String = "正在努力准备中…") {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(modifier = Modifier.padding(Spacing.base), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Palette.primary, strokeWidth = 2.dp)
            Spacer(Modifier.height(Spacing.md))
            Text(text, color = Palette.muted, fontSize = TextSize.sm)
        }
    }
}

/**
 * Danger-tinted message row with an optional retry action.
 */
@Composable
fun ErrorBar(message: String, onRetry: (() -> Unit)? = null) {
    // 自上滑入 + 淡入，随 message 变化重新触发。
    val enabled = Motion.animationsEnabled()
    // remember is keyed on message, so a new message text resets visible to hidden and the effect
    // below shows it again, replaying the slide. The same message again changes nothing.
    var visible by remember(message) { mutableStateOf(!enabled) }
    LaunchedEffect(message, enabled) { visible = true }
    // The bar starts 12dp above its place; the out-back spec can make it overshoot before it
    // settles at 0.
    val translateY by animateFloatAsState(
        targetValue = if (visible) 0f else -12f,
        animationSpec = Motion.outBackSpec(Motion.Slow),
        label = "errorBarSlide"
    )
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = Motion.baseSpec(),
        label = "errorBarAlpha"
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                this.alpha = alpha
                this.translationY = translateY * density
            }
            .clip(RoundedCornerShape(Radius.sm))
            .background(Palette.danger.copy(alpha = 0.12f))
            .border(1.dp, Palette.danger.copy(alpha = 0.5f), RoundedCornerShape(Radius.sm))
            .padding(Spacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the message take the remaining width, so the retry text stays visible;
        // anything longer than 3 lines is cut off with an ellipsis.
        Text(message, color = Palette.danger, fontSize = TextSize.xs, modifier = Modifier.weight(1f), maxLines = 3, overflow = TextOverflow.Ellipsis)
        if (onRetry != null) {
            Spacer(Modifier.width(Spacing.sm))
            // Only the retry text itself is clickable, not the whole bar.
            Text("重试", color = Palette.primary, fontSize = TextSize.xs, fontWeight = AppFontWeight.semiBold, modifier = Modifier.clickable(onClick = onRetry))
        }
    }
}

/** 非错误的提示条。自上滑入 + 淡入，随 message 变化重新触发。 */
@Composable
fun InfoBar(message: String, tint: Color = Palette.warning) {
    // Uses the same show-again-on-new-message mechanism as ErrorBar.
    val enabled = Motion.animationsEnabled()
    var visible by remember(message) { mutableStateOf(!enabled) }
    LaunchedEffect(message, enabled) { visible = true }
    val translateY by animateFloatAsState(
        targetValue = if (visible) 0f else -12f,
        animationSpec = Motion.outBackSpec(Motion.Slow),
        label = "infoBarSlide"
    )
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = Motion.baseSpec(),
        label = "infoBarAlpha"
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                this.alpha = alpha
                this.translationY = translateY * density
            }
            .clip(RoundedCornerShape(Radius.sm))
            .background(tint.copy(alpha = 0.12f))
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(message, color = tint, fontSize = TextSize.xs)
    }
}

@Composable
fun KeyValueRow(key: String, value: String) {
    // Label and value row; the two texts line up at the top when the value wraps.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        // The fixed 78dp key width lines up the value column across stacked rows; a longer key
        // wraps within that width.
        Text(key, color = Palette.muted, fontSize = TextSize.xs, modifier = Modifier.width(78.dp))
        Text(value, color = Palette.text, fontSize = TextSize.xs, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Palette.text,
    unfocusedTextColor = Palette.text,
    focusedContainerColor = Palette.surface2,
    unfocusedContainerColor = Palette.surface2,
    cursorColor = Palette.primary,
    focusedBorderColor = Palette.primary,
    unfocusedBorderColor = Palette.border
)
