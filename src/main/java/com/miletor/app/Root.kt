/*
 * Renders the app's top-level shell: a login gate, then a header, an animated page area and a
 * bottom tab bar. Root keeps all navigation state in remembered MutableState holders and passes
 * the holders themselves into RootTabContent, so pages can change the tab, log out or start a
 * review. Two effects start once: one rechecks the session through the auth service and token
 * store, and the other polls for updates and raises a prompt dialog. tab is the page shown, while
 * barTab is the highlighted bar item; the two differ while the review options sheet is open.
 * BottomBar draws the items under a selection capsule driven by one animated float position.
 */
package com.miletor.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miletor.app.data.AppContainer
import com.miletor.app.data.ReviewSettings
import com.miletor.app.data.UpdateCheckResult
import com.miletor.app.data.UpdateInfo
import com.miletor.app.data.UpdatePromptDecision
import com.miletor.app.data.remote.QueueData
import com.miletor.app.ui.components.UpdatePromptDialog
import com.miletor.app.ui.pages.AuthScreen
import com.miletor.app.ui.pages.ReviewOptionsPanel
import com.miletor.app.ui.theme.AppFontWeight
import com.miletor.app.ui.theme.AppleTypography
import com.miletor.app.ui.theme.Motion
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Radius
import com.miletor.app.ui.theme.Spacing

import kotlinx.coroutines.delay

@Composable
fun Root(container: AppContainer) {
    // Seeded from container.isLoggedIn only on first composition. Later changes come from the
    // session check, the auth callback or pages holding loggedInState.
    val loggedInState = remember { mutableStateOf(container.isLoggedIn) }
    var loggedIn by loggedInState
    val tabState = remember { mutableStateOf(Tab.DASHBOARD) }
    var tab by tabState
    // Kept apart from tab because tapping REVIEW highlights it and opens the options sheet while
    // the previous page stays visible. Dismissing the sheet copies tab back into barTab.
    val barTabState = remember { mutableStateOf(Tab.DASHBOARD) }
    var barTab by barTabState
    // Read once here, then refreshed after the session check and after login. It decides whether
    // the bar offers WORD_PACKS.
    val isTeacherState = remember { mutableStateOf(container.tokenStore.isTeacher) }
    var isTeacher by isTeacherState
    val showReviewOptionsState = remember { mutableStateOf(false) }
    var showReviewOptions by showReviewOptionsState
    // Stays null until the first review starts. It is handed back to the options panel as its
    // settings each time the sheet opens.
    val reviewOptionsState = remember { mutableStateOf<ReviewSettings?>(null) }
    var reviewOptions by reviewOptionsState
    // Queue data that the options panel may already have loaded. It reaches the review page
    // through RootTabContent's state holders.
    val reviewPrefetchedState = remember { mutableStateOf<QueueData?>(null) }
    var reviewPrefetched by reviewPrefetchedState
    // Bumped on every review start and used as the key around ReviewScreen, so it reloads even
    // when REVIEW is already shown with the same options.
    val reviewRoundState = remember { mutableStateOf(0) }
    var reviewRound by reviewRoundState

    // Used by the options sheet. It stores the prefetched queue, forces a reload
    // and closes the sheet before switching both tab and barTab to REVIEW.
    fun startReview(chosen: ReviewSettings, data: QueueData?) {
        reviewOptions = chosen
        reviewPrefetched = data
        reviewRound += 1
        showReviewOptions = false
        tab = Tab.REVIEW
        barTab = Tab.REVIEW
    }

    // The result of me() is not used here; the token store is read again afterwards. If it no
    // longer reports a login, the auth screen takes over, and otherwise the teacher flag is
    // refreshed.
    LaunchedEffect(Unit) {
        if (loggedIn) {
            container.auth.me()
            if (!container.tokenStore.isLoggedIn) {
                loggedIn = false
            } else {
                isTeacher = container.tokenStore.isTeacher
            }
        }
    }
    // Null means no dialog. Only the update loop sets it, and either dialog action clears it.
    var updatePromptInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    // Check for updates shortly after start, then every 6 hours.
    LaunchedEffect(Unit) {
        // Waits 3 seconds before the first check.
        delay(3_000L)
        while (true) {
            // runCatching drops any exception from check or evaluatePrompt, so one failed round
            // does not end the loop and the next delay still runs.
            runCatching {
                val result = container.updates.check()
                if (result is UpdateCheckResult.Available) {
                    val promptDecision = container.updates.evaluatePrompt(
                        info = result.info,
                    )
                    // Only a ShouldPrompt decision sets the dialog. Other outcomes leave the
                    // current value unchanged.
                    if (promptDecision is UpdatePromptDecision.ShouldPrompt) {
                        updatePromptInfo = promptDecision.info
                    }
                }
            }
            delay(21_600_000L)
        }
    }

    // Both effects above were launched before this early return, so the update loop keeps running
    // while the auth screen shows. onAuthed resets tab to DASHBOARD and requests a sync tagged
    // "login".
    if (!loggedIn) {
        Box(Modifier.fillMaxSize().statusBarsPadding().background(Palette.bg), contentAlignment = Alignment.TopStart) {
            AuthScreen(container, onAuthed = {
                loggedIn = true
                isTeacher = container.tokenStore.isTeacher
                tab = Tab.DASHBOARD
                container.sync.requestSync("login", 0L)
            })
        }
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Palette.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "词忆",
                color = Palette.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.weight(1f))
            // The label switches between two strings depending on whether SETTINGS is open.
            // Tapping it goes to SETTINGS or back to DASHBOARD. barTab is not touched, so the bar
            // keeps its previous highlight.
            Text(
                text = if (tab == Tab.SETTINGS) "返回" else "设置",
                color = Palette.primary,
                fontSize = 14.sp,
                modifier = Modifier.clickable {
                    tab = if (tab == Tab.SETTINGS) Tab.DASHBOARD else Tab.SETTINGS
                },
            )
        }

        // weight(1f) gives this box all the height between header and bar. The sheet and dialog
        // are drawn later in the same Box, so they sit on top of the page.
        Box(modifier = Modifier.weight(1f)) {
            // The content lambda gets its own target, so the outgoing page keeps rendering its own
            // tab until the transition ends.
            AnimatedContent(
                targetState = tab,
                transitionSpec = {
                    if (!Motion.animationsEnabled()) {
                        ContentTransform(EnterTransition.None, ExitTransition.None)
                    } else {
                        // Direction comes from enum ordinals, and equal ordinals count as forward.
                        // Going forward on a 360 px wide page, the new page starts 30 px to the
                        // right (360/12) and the old one leaves toward -22 px (integer 360/16).
                        // Going backward mirrors both signs. The vertical slide always starts 16
                        // px below.
                        val forward = targetState.ordinal >= initialState.ordinal
                        val enterOffset: (Int) -> Int = { if (forward) it / 12 else -it / 12 }
                        val exitOffset: (Int) -> Int = { if (forward) -it / 16 else it / 16 }
                        (fadeIn(Motion.baseSpec()) +
                            slideInHorizontally(Motion.baseSpec(), enterOffset) +
                            slideInVertically(Motion.springSpec()) { 16 }) togetherWith
                            (fadeOut(Motion.fastSpec()) +
                                slideOutHorizontally(Motion.fastSpec(), exitOffset))
                    }
                },
                label = "mainPageTransition",
            ) { target ->
                RootTabContent(
                    target, container, showReviewOptionsState, tabState, reviewRoundState,
                    reviewOptionsState, reviewPrefetchedState, barTabState, loggedInState, isTeacherState,
                )
            }

            // The sheet rises from half its own height while fading in. Dismissing it restores
            // barTab to the page actually shown.
            androidx.compose.animation.AnimatedVisibility(
                visible = showReviewOptions,
                enter = fadeIn(Motion.baseSpec()) + slideInVertically(Motion.springSpec()) { it / 2 },
                exit = fadeOut(Motion.fastSpec()) + slideOutVertically(Motion.fastSpec()) { it / 2 },
                label = "reviewOptionsSheetTransition",
            ) {
                ReviewOptionsPanel(
                    container = container,
                    settings = reviewOptions,
                    onDismiss = {
                        showReviewOptions = false
                        barTab = tab
                    },
                    onStart = { chosen, data ->
                        startReview(chosen, data)
                    },
                )
            }

            // Dismissing and snoozing for 7 days both report to container.updates and then clear
            // the dialog. Whether a later check prompts again is decided by evaluatePrompt.
            updatePromptInfo?.let { info ->
                UpdatePromptDialog(
                    info = info,
                    onDismissThisTime = {
                        container.updates.dismiss(info)
                        updatePromptInfo = null
                    },
                    onSnoozeSevenDays = {
                        container.updates.snooze(info, 7)
                        updatePromptInfo = null
                    },
                )
            }
        }

        // A REVIEW tap only highlights REVIEW and opens the sheet; the page switches later in
        // startReview. Any other tap closes the sheet and moves tab and barTab together. Tapping
        // REVIEW while already on it opens the sheet again.
        BottomBar(current = barTab, showWordPacks = isTeacher, onSelect = { target ->
            if (target == Tab.REVIEW) {
                barTab = Tab.REVIEW
                showReviewOptions = true
            } else {
                showReviewOptions = false
                tab = target
                barTab = target
            }
        })
    }
}

@Composable
private fun BottomBar(
    current: Tab,
    showWordPacks: Boolean,
    onSelect: (Tab) -> Unit,
) {
    // The order is fixed, and WORD_PACKS is appended last only for teachers, so the other items
    // keep the same indices.
    val items = buildList {
        add(Tab.DASHBOARD)
        add(Tab.INPUT)
        add(Tab.REVIEW)
        add(Tab.WORDS)
        if (showWordPacks) add(Tab.WORD_PACKS)
    }
    // Animated selection capsule: slides between items and stretches slightly
    // mid-flight, so switching tabs glides instead of snapping.
    val targetIdx = items.indexOf(current).takeIf { it >= 0 } ?: 0
    // Springs toward the selected index and takes fractional values mid-flight. When current is
    // not in the list the target falls back to 0, but the capsule is then hidden.
    val pos by androidx.compose.animation.core.animateFloatAsState(
        targetValue = targetIdx.toFloat(),
        animationSpec = com.miletor.app.ui.theme.Motion.springSpec(),
        label = "tabCapsuleSlide",
    )
    // The distance to the nearest whole index sets the stretch. It is 1 at rest and peaks at 1.35
    // halfway between items. For example, pos 2.25 gives 1 + 0.7 × 0.25 = 1.175.
    val stretch = 1f + 0.7f * kotlin.math.abs(pos - kotlin.math.round(pos))
    Column(Modifier.fillMaxWidth().background(Palette.surface1).navigationBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(Spacing.hairline).background(Palette.separator))
        BoxWithConstraints(Modifier.fillMaxWidth().height(Spacing.tabBar)) {
            // Each item gets an equal share of the width: 90 dp each for four items on a 360 dp
            // bar, or 72 dp each with WORD_PACKS. maxOf keeps the divisor at least 1.
            val itemWidth = maxWidth / maxOf(items.size, 1)
            // Selection capsule: inset, stretched by scaleX only while moving
            // between items.
            if (current in items) {
                // Shifting by itemWidth × pos places the capsule under the item at that index. The
                // padding insets it, and both inner boxes widen by stretch through graphicsLayer,
                // so layout is not affected.
                Box(
                    Modifier
                        .offset(x = itemWidth * pos)
                        .width(itemWidth)
                        .fillMaxHeight()
                        .padding(horizontal = Spacing.sm, vertical = Spacing.xs),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .graphicsLayer { scaleX = stretch }
                            .clip(RoundedCornerShape(Radius.capsule))
                            .background(Palette.actionTint)
                            .border(Spacing.hairline, Palette.action.copy(alpha = 0.45f), RoundedCornerShape(Radius.capsule))
                    )
                    // An 18×2 dp underline pinned to the capsule's bottom edge. It stretches by
                    // the same factor as the capsule.
                    Box(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = Spacing.xxs)
                            .width(18.dp)
                            .height(2.dp)
                            .graphicsLayer { scaleX = stretch }
                            .clip(RoundedCornerShape(Radius.capsule))
                            .background(Palette.action)
                    )
                }
            }
            // Items use weight(1f), so their widths match itemWidth above and the capsule lines up
            // with them.
            Row(
                Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                items.forEach { target ->
                    val interaction = remember { MutableInteractionSource() }
                    val isSelected = target == current
                    val pressed by interaction.collectIsPressedAsState()
                    // Pressing wins over selection: the item scales to TapScale while held, 1.04
                    // when selected and 1 otherwise.
                    val scale by animateFloatAsState(
                        targetValue = if (pressed) Motion.TapScale else if (isSelected) 1.04f else 1f,
                        animationSpec = Motion.pressSpringSpec(),
                        label = "tabScale",
                    )
                    // The lift is in dp and is converted to pixels by the density below. At
                    // density 3, -1.5 becomes a 4.5 px raise.
                    val liftY by animateFloatAsState(
                        targetValue = if (isSelected) -1.5f else 0f,
                        animationSpec = Motion.springSpec(),
                        label = "tabLiftY",
                    )
                    val textColor by animateColorAsState(
                        targetValue = if (isSelected) Palette.action else Palette.label3,
                        animationSpec = Motion.fastSpec(),
                        label = "tabTextColor",
                    )
                    // indication is null, so the only press feedback is the scale animation driven
                    // by this interaction source.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .graphicsLayer {
                                scaleX = scale
                                scaleY = scale
                                translationY = liftY * density
                            }
                            .clickable(interactionSource = interaction, indication = null) { onSelect(target) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = target.label,
                                color = textColor,
                                fontSize = AppleTypography.footnoteSize,
                                fontWeight = if (isSelected) AppFontWeight.semiBold else AppFontWeight.normal,
                            )
                            Spacer(Modifier.height(Spacing.xxs))
                        }
                    }
                }
            }
        }
    }
}
