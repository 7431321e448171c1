/*
 * Builds Compose pieces for grouped settings-style screens. InsetGroup is a padded column with an
 * optional header, a rounded surface1 panel and an optional footer. InsetRow lays out one line: an
 * optional accent bar, a leading slot, a title or custom content, then value text, a trailing slot
 * and a chevron, with an optional indented hairline below it. Rows are passed as the group's
 * content and stack inside its panel, and each row keeps its own press state. AppleTopBar turns a
 * pixel scroll offset into one animated 0..1 collapse value, which drives the title sizes, the
 * opacities, the bar background and the divider together.
 */
package com.miletor.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.app.ui.theme.AppleTypography
import com.miletor.app.ui.theme.Motion
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Radius
import com.miletor.app.ui.theme.Spacing

/**
 * iOS Settings 风格的分组容器。
 * 一个圆角矩形面板(surface1),内含若干 [InsetRow] 项;分隔线由各 [InsetRow] 的 `divider` 控制。
 * 可选 [header] / [footer] 文字(footnote 字号,label3 颜色)。
 */
@Composable
fun InsetGroup(
    modifier: Modifier = Modifier,
    header: String? = null,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier is applied before the horizontal inset, so the header, panel and
    // footer all share the same side margins.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.groupInset),
    ) {
        // isNullOrBlank means an empty or whitespace-only header draws nothing at all, rather than
        // an empty line with padding.
        if (!header.isNullOrBlank()) {
            Text(
                text = header,
                modifier = Modifier
                    .padding(start = Spacing.base, bottom = Spacing.sm),
                color = Palette.label3,
                fontSize = AppleTypography.footnoteSize,
                fontWeight = FontWeight.Normal,
            )
        }
        // Clipping comes before the background, so the surface1 fill takes the rounded shape, and
        // the rows drawn inside are clipped at the corners too.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.group))
                .background(Palette.surface1),
            content = content,
        )
        // The footer follows the same blank check as the header, but its padding sits above the
        // text instead of below it.
        if (!footer.isNullOrBlank()) {
            Text(
                text = footer,
                modifier = Modifier
                    .padding(start = Spacing.base, top = Spacing.sm),
                color = Palette.label3,
                fontSize = AppleTypography.footnoteSize,
                fontWeight = FontWeight.Normal,
            )
        }
    }
}

/**
 * InsetGroup 内的一行项:左侧可选 leading(图标/Checkbox),中间 title,可选 value 文本、
 * trailing 控件(开关等)与 chevron。`onClick` 非空时整行可点,按下时背景切到 surface3。
 *
 * - `destructive = true`:title 用 destructive 颜色(删除/清空等危险项)。
 * - `accent = true`:左侧 3dp action 色侧条 + actionTint 底色,用于"当前激活/选中"项。
 * - `divider`:是否在底部画 hairline 分隔线(从 dividerIndent 起,即左侧缩进,符合 iOS Settings 惯例)。
 */
@Composable
fun InsetRow(
    modifier: Modifier = Modifier,
    title: String? = null,
    leading: (@Composable () -> Unit)? = null,
    value: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    chevron: Boolean = false,
    divider: Boolean = true,
    /** 分隔线从左侧起的缩进;默认从文字起 x(Spacing.base)开始,匹配 iOS Settings。 */
    dividerIndent: Dp = Spacing.base,
    destructive: Boolean = false,
    accent: Boolean = false,
    onClick: (() -> Unit)? = null,
    /** 完全自定义中间内容(若给了则 title 被忽略)。 */
    content: (@Composable () -> Unit)? = null,
) {
    // This remembered source is handed to clickable below and is the only thing that reports
    // presses, so isPressed stays false when onClick is null.
    val interaction = remember { MutableInteractionSource() }
    val isPressed by interaction.collectIsPressedAsState()
    // Order matters here: accent wins over pressed, so an accent row keeps actionTint while held.
    // Pressed only counts when the row is clickable, and each colour change animates with
    // Motion.fastSpec.
    val bg by animateColorAsState(
        targetValue = when {
            accent -> Palette.actionTint
            isPressed && onClick != null -> Palette.surface3
            else -> Palette.surface2
        },
        animationSpec = Motion.fastSpec(),
        label = "insetRowBg",
    )

    // The background and clickable come before the padding, so the colour and the tap area cover
    // the whole row, padding included. With indication = null, the animated bg is the only press
    // feedback. defaultMinSize keeps the row at least rowHeight tall but lets taller content grow
    // it.
    val rowMod = Modifier
        .fillMaxWidth()
        .defaultMinSize(minHeight = Spacing.rowHeight)
        .background(bg)
        .let { base ->
            if (onClick != null) base.clickable(interactionSource = interaction, indication = null, onClick = onClick) else base
        }
        .padding(horizontal = Spacing.base, vertical = Spacing.sm)

    // The caller's modifier wraps both the row and its divider, not the Row alone.
    Column(modifier = modifier.fillMaxWidth()) {
        Row(modifier = rowMod, verticalAlignment = Alignment.CenterVertically) {
            // accent 左侧 3dp 侧条
            if (accent) {
                // The bar is a fixed 3×20dp with a corner radius of 1.5dp, which is half its
                // width, so both ends are fully rounded.
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(20.dp)
                        .clip(RoundedCornerShape(1.5.dp))
                        .background(Palette.action),
                )
                Spacer(Modifier.width(Spacing.sm))
            }

            if (leading != null) {
                leading()
                Spacer(Modifier.width(Spacing.md))
            }
            // Custom content takes priority and the title is then ignored. If neither is given, a
            // weighted Spacer still pushes the value, trailing and chevron to the right edge.
            if (content != null) {
                Box(modifier = Modifier.weight(1f)) { content() }
            } else if (title != null) {
                // weight(1f) gives the title only the width left after the unweighted items are
                // measured. maxLines = 1 with an ellipsis makes long titles shorten rather than
                // wrap.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = if (destructive) Palette.destructive else Palette.label,
                    fontSize = AppleTypography.bodySize,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            // The value has no weight or line limit, so it is measured at its natural width before
            // the title gets the remainder.
            if (value != null) {
                Text(
                    text = value,
                    color = Palette.label2,
                    fontSize = AppleTypography.subheadSize,
                    fontWeight = FontWeight.Normal,
                )
            }
            if (trailing != null) {
                // The gap is added only between the value and the trailing control; without a
                // value, trailing sits right after the weighted middle area.
                if (value != null) Spacer(Modifier.width(Spacing.sm))
                trailing()
            }
            if (chevron) {
                Spacer(Modifier.width(Spacing.sm))
                Text(
                    text = "›",
                    color = Palette.label4,
                    fontSize = AppleTypography.title2Size,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // The outer strip is surface2 whatever the row's current background is, so the indent area
        // left of the line shows surface2 even on accent or pressed rows.
        if (divider) {
            // 分隔线从 dividerIndent x 起算,缩进区域用 surface2 填充
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Palette.surface2),
            ) {
                // Padding comes before the background, so the separator colour fills only from
                // dividerIndent to the right edge, at hairline height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = dividerIndent)
                        .height(Spacing.hairline)
                        .background(Palette.separator),
                )
            }
        }
    }
}

/**
 * iOS 风格导航栏:返回按钮(可选) + 标题 + 右侧动作(可选)。
 *
 * `largeTitle = true` 时在导航栏下方显示 34sp Bold 大标题,随滚动折叠缩小到 17sp 并淡出,
 * 同时导航栏内的 headline 小标题淡入;`largeTitle = false` 时只显示导航栏内的小标题。
 *
 * `state`:可选滚动状态,用于推导 `scrollOffset` 的默认值。
 *
 * `scrollOffset`:折叠进度所用的滚动像素偏移。
 *
 * `showDivider`:是否始终在底部画分隔线;largeTitle 折叠后分隔线也会渐显。
 */
@Composable
fun AppleTopBar(
    title: String,
    largeTitle: Boolean = false,
    state: ScrollState? = null,
    /** 调用方传入的实际滚动像素偏移。 */
    scrollOffset: Int = state?.value ?: 0,
    /** 返回按钮点击回调;非空时在左侧显示返回按钮。 */
    onBack: (() -> Unit)? = null,
    /** 顶栏右侧动作文字;与 onAction 同时非空时显示。 */
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
    /** 底部分隔线;默认 largeTitle=false 才显示。 */
    showDivider: Boolean = !largeTitle,
) {
    // 折叠进度 0..1,基于调用方实际滚动像素偏移。
    val scrollPx = scrollOffset.toFloat()
    // Spacing.navBar is converted to pixels, and coerceAtLeast(1f) keeps the divisor above zero.
    // Example: if navBar were 44dp at density 3, that gives 132px, so a 66px scroll targets
    // collapse 0.5 and any scroll of 132px or more targets 1.
    val navBarPx = with(LocalDensity.current) { Spacing.navBar.toPx() }.coerceAtLeast(1f)
    // Without largeTitle the target is fixed at 1, the fully collapsed state, which shows only the
    // small title.
    val collapse by animateFloatAsState(
        targetValue = if (largeTitle) (scrollPx / navBarPx).coerceIn(0f, 1f) else 1f,
        animationSpec = Motion.fastSpec(),
        label = "largeTitleCollapse",
    )
    // 顶栏背景:largeTitle 折叠不足 0.4 时用 bg,否则用 surface1
    val barBgTarget = if (largeTitle && collapse <= 0.4f) Palette.bg else Palette.surface1
    // The colour flips once the animated collapse passes 0.4, then the change itself animates.
    val barBg by animateColorAsState(targetValue = barBgTarget, animationSpec = Motion.fastSpec(), label = "topBarBg")

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(barBg),
    ) {
        // The nav row has a fixed navBar height; any collapsing happens only in the large-title
        // area below it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(Spacing.navBar)
                .padding(horizontal = Spacing.base),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                // The source is remembered per composition position, so it persists while onBack
                // stays non-null. indication = null means no ripple is shown.
                val src = remember { MutableInteractionSource() }
                Text(
                    text = "‹ 返回",
                    modifier = Modifier
                        .clickable(interactionSource = src, indication = null, onClick = onBack)
                        .padding(horizontal = Spacing.xs, vertical = Spacing.xs),
                    color = Palette.action,
                    fontSize = AppleTypography.headlineSize,
                    fontWeight = FontWeight.Normal,
                )
                Spacer(Modifier.width(Spacing.sm))
            }
            // 导航栏内的小标题(headlineSize SemiBold);largeTitle 时随折叠淡入
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .graphicsLayer {
                        // largeTitle 展开时隐藏此小标题(避免与下方大标题重复),折叠后淡入并下落归位
                        alpha = if (largeTitle) collapse else 1f  // collapse=0 隐藏,=1 显示
                        // The offset is 6dp down (6 × density px) at collapse 0 and zero at
                        // collapse 1. Without largeTitle the factor is 1 − 1 = 0, so there is no
                        // offset.
                        translationY = (1f - (if (largeTitle) collapse else 1f)) * 6f * density
                    },
                color = Palette.label,
                fontSize = AppleTypography.headlineSize,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = AppleTypography.headlineLetterSpacing,
            )
            // The action shows only when both the text and the callback are given.
            if (onAction != null && actionText != null) {
                val src = remember { MutableInteractionSource() }
                Text(
                    text = actionText,
                    modifier = Modifier
                        .clickable(interactionSource = src, indication = null, onClick = onAction)
                        .padding(horizontal = Spacing.xs, vertical = Spacing.xs),
                    color = Palette.action,
                    fontSize = AppleTypography.subheadSize,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // At 0.98 and above the large title leaves the layout entirely. Below that, its font size
        // and bottom padding shrink with collapse, so the bar's total height shrinks too. Example:
        // at collapse 0.5 the font is 34 − 8.5 = 25.5sp, the padding is half of Spacing.sm, and
        // alpha is 1 − 0.55 = 0.45.
        if (largeTitle && collapse < 0.98f) {
            // 展开时显示大标题,随折叠从 34sp 缩小到 17sp
            Text(
                text = title,
                modifier = Modifier
                    .padding(start = Spacing.base, bottom = Spacing.sm * (1f - collapse))
                    .graphicsLayer {
                        // 随折叠淡出并上移;展开时完全显示
                        alpha = (1f - collapse * 1.1f).coerceIn(0f, 1f)
                        // The title moves up by up to 8dp at full collapse. Alpha hits 0 at
                        // collapse ≈0.91 because of the 1.1 factor, before the title is removed at
                        // 0.98.
                        translationY = -collapse * 8f * density
                    },
                color = Palette.label,
                fontSize = (34f - collapse * 17f).sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = AppleTypography.largeTitleLetterSpacing,
            )
        }
        // 底部 hairline 细线(showDivider 时常显;largeTitle 折叠后渐显)
        if (showDivider || (largeTitle && collapse > 0.05f)) {
            // With showDivider the line is always opaque. Otherwise it appears once collapse
            // passes 0.05, and its alpha follows collapse.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(Spacing.hairline)
                    .graphicsLayer { alpha = if (showDivider) 1f else collapse }
                    .background(Palette.separator),
            )
        }
    }
}
