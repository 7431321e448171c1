/*
 * Builds the settings page as one Compose function. It covers the account, the server address, the
 * local cache, the review scope, the theme and update checks. All screen state lives in remembered
 * MutableState holders local to SettingsScreen. A LaunchedEffect fills them once on entry from the
 * container's review and settings services. Review-scope edits go through persist, which updates
 * local state first and then saves to the server in a coroutine. Most actions report through a
 * single notice slot, and update checks use a separate message slot. Both slots render as InfoBars
 * at the bottom of the scrolling column. ModeChip, MiniButton, LetterGrid and selectionLabel draw
 * the review-option controls and their summary.
 */
package com.miletor.app.ui.pages

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import com.miletor.app.data.AppContainer
import com.miletor.app.data.ReviewModes
import com.miletor.app.data.ReviewSettings
import com.miletor.app.data.TokenStore
import com.miletor.app.data.UpdateInfo
import com.miletor.app.data.remote.availableInitialCounts
import com.miletor.app.ui.components.AppleButton
import com.miletor.app.ui.components.AppleButtonStyle
import com.miletor.app.ui.components.AppleTextField
import com.miletor.app.ui.components.AppleTopBar
import com.miletor.app.ui.components.InfoBar
import com.miletor.app.ui.components.InsetGroup
import com.miletor.app.ui.components.PlainCard
import com.miletor.app.ui.theme.AppFontWeight
import com.miletor.app.ui.theme.AppThemeState
import com.miletor.app.ui.theme.AppleTypography
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Radius
import com.miletor.app.ui.theme.Spacing
import com.miletor.app.ui.theme.ThemeMode
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * onLogout defaults to a no-op and is called after the logout attempt finishes, whether it
 * succeeded or not. Every piece of state below lives only as long as this composable stays in
 * composition, so leaving and reopening the screen reloads it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(container: AppContainer, onLogout: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    // Null until the first load finishes. It is set true only when both the settings and the queue
    // counts load, and false if either call throws.
    val serverReachable = remember { mutableStateOf<Boolean?>(null) }
    // One notice slot shared by all actions except update checks, so each new message replaces the
    // previous one.
    val noticeText = remember { mutableStateOf<String?>(null) }
    val noticeIsError = remember { mutableStateOf(false) }
    // Only ever set to true here, so after the first tap the logout button ignores further taps.
    val isLoggingOut = remember { mutableStateOf(false) }
    // Pending count read on entry (0 if the read throws), and set back to 0 after a cache clear.
    val cacheCount = remember { mutableStateOf(0) }
    val isClearingCache = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val isCheckingUpdate = remember { mutableStateOf(false) }
    val updateMessageText = remember { mutableStateOf<String?>(null) }
    val updateIsError = remember { mutableStateOf(false) }
    // A non-null value means an update was found. It drives the version text and whether the
    // download button is shown.
    val updateInfoState = remember { mutableStateOf<UpdateInfo?>(null) }
    // Read straight from AppThemeState on each composition, not remembered, so the selected dot
    // follows whatever mode AppThemeState currently holds.
    val appTheme = AppThemeState.mode
    // Holds the mode and the normalized letter set last loaded or persisted, so an empty or
    // complete selection is stored here as an empty set.
    val reviewWordScope = remember { mutableStateOf(ReviewSettings.DEFAULT) }
    // The live letter selection as the user edits it. Unlike reviewWordScope it can hold the
    // complete set, which keeps the grid highlighting every letter after select-all.
    val selectedLetters = remember { mutableStateOf(emptySet<String>()) }
    val isSavingScope = remember { mutableStateOf(false) }
    // Set true in the finally block of the initial load, so it flips whether the load succeeded or
    // failed.
    val lettersLoaded = remember { mutableStateOf(false) }
    // Due words per first letter. It stays empty until the queue loads, and stays empty if the
    // load fails. toggleLetter and LetterGrid treat an empty map as "counts unknown" and then show
    // no counts or warnings.
    val dueCountsByFirst = remember { mutableStateOf(emptyMap<String, Int>()) }
    // These three are read from tokenStore once, on first composition. After that only the click
    // handlers below update them.
    val showAddressChangedNotice = remember { mutableStateOf(container.tokenStore.showAddressFallbackNotice) }
    val showCustomBaseUrlBadge = remember { mutableStateOf(container.tokenStore.hasCustomBaseUrl) }
    val baseUrl = remember { mutableStateOf(container.tokenStore.baseUrl) }
    // Falls back to an em dash when the container has no label.
    val accountLabel = container.accountLabel ?: "—"
    val accountEmail = container.tokenStore.userEmail
    // Epoch milliseconds, or null; formatDate turns it into the "valid until" line.
    val sessionExpiresAt = container.tokenStore.sessionExpiresAt

    // Used by persist and toggleLetter. Several click handlers below set noticeText and
    // noticeIsError directly instead.
    fun note(message: String, isError: Boolean) {
        noticeText.value = message
        noticeIsError.value = isError
    }

    // Applies the change to local state and reviewPrefs synchronously, so the UI shows the choice
    // right away. If the server save later fails, only an error notice appears and nothing is
    // rolled back. Example: {"a","b"} is kept as is; a set holding every letter in ALL_LETTERS
    // becomes the empty set.
    fun persist(mode: String, letters: Set<String>) {
        // An empty or complete selection is stored as "no letter filter".
        val normalized = if (letters.isNotEmpty() && letters.size < ReviewSettings.ALL_LETTERS.size) letters else emptySet()
        val settings = ReviewSettings(mode, normalized, false)
        reviewWordScope.value = settings
        container.reviewPrefs.last = settings
        // While this coroutine runs, isSavingScope is true, and ModeChip draws no chip as
        // selected.
        scope.launch {
            isSavingScope.value = true
            try {
                // The server receives the mode and the initialsParam that ReviewSettings derives
                // from the normalized letters.
                container.settings.saveReviewSettings(settings.mode, settings.initialsParam)
            } catch (e: Exception) {
                note("""保存失败：${e.message}""", true)
            } finally {
                isSavingScope.value = false
            }
        }
    }

    // Trims and lowercases the letter with Locale.ROOT, so " A" and "a" give the same key. That
    // key is then used against both the selection and dueCountsByFirst.
    fun toggleLetter(letter: String) {
        val key = letter.trim().lowercase(Locale.ROOT)
        val next = if (selectedLetters.value.contains(key)) selectedLetters.value - key else selectedLetters.value + key
        selectedLetters.value = next
        // A letter missing from the loaded counts is treated the same as a count of 0.
        val count = dueCountsByFirst.value[key] ?: 0
        // The warning needs loaded counts, so it never fires before the queue arrives or after the
        // load failed. It fires whether the letter was just added or just removed.
        if (dueCountsByFirst.value.isNotEmpty() && count <= 0) {
            note("""该字母（${key.uppercase(Locale.ROOT)}）下还没有词，选了也会是空队列。""", true)
        }
        // Persists with the current mode. Selecting the last unselected letter completes the set,
        // and persist then stores it as no filter.
        persist(reviewWordScope.value.mode, next)
    }

    fun logout() {
        // onLogout runs in finally, so the user leaves the screen even if the logout throws. Any
        // error from it is swallowed.
        scope.launch { try { container.auth.logout() } catch (_: Exception) { } finally { onLogout() } }
    }

    // Returns early while a check is running, and the button is also disabled during that time.
    // checkForUpdate (CheckForUpdate.kt) sets the found update, or clears it when there is none or
    // the check failed.
    fun checkUpdate() {
        if (isCheckingUpdate.value) return
        // Passes the state holders themselves, so checkForUpdate writes the running flag, the
        // update info and the message straight into this screen's state.
        scope.launch { checkForUpdate(container, isCheckingUpdate, updateInfoState, updateMessageText, updateIsError) }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        // Has its own try so that a failed pending-count read yields 0 without stopping the
        // settings load below.
        cacheCount.value = try { container.review.pendingCount() } catch (_: Exception) { 0 }
        try {
            // Settings load first. If the queue call then throws, the loaded mode and letters stay
            // applied, but the counts stay empty and serverReachable becomes false.
            val settings = container.settings.loadReviewSettings()
            reviewWordScope.value = settings
            selectedLetters.value = settings.initials
            // The counts come from the queue for the loaded mode and letters. LetterGrid and
            // toggleLetter look entries up by letter.
            dueCountsByFirst.value = container.review.queue(settings.mode, settings.initialsParam).availableInitialCounts()
            serverReachable.value = true
        } catch (_: Exception) {
            serverReachable.value = false
        } finally {
            lettersLoaded.value = true
        }
    }
    val isTeacher = container.tokenStore.isTeacher
    // Null when there is no expiry, which hides the "valid until" line.
    val sessionDateLabel = sessionExpiresAt?.let { formatDate(it) }
    // Shared by the top bar and the scrolling column, so the bar can react to how far the page is
    // scrolled.
    val pageScrollState = rememberScrollState()
    Column(
        modifier = Modifier.fillMaxSize().background((Palette.canvas)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppleTopBar(title = """设置""", state = pageScrollState)
        // weight(1f) gives the scrolling column all the height left below the top bar.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(pageScrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Tapping the banner clears the flag in tokenStore as well as locally, so the banner
            // stays hidden on later visits too.
            if (showAddressChangedNotice.value) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = (Spacing.screenInset), vertical = (Spacing.sm)).clip(RoundedCornerShape((Radius.group))).background(
                            (Palette.caution.copy(alpha = 0.15f))
                        ).clickable { container.tokenStore.showAddressFallbackNotice = false; showAddressChangedNotice.value = false }.padding(horizontal = (Spacing.base), vertical = (Spacing.md)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = """💡 服务器地址已更新，已切换到默认服务器（点击关闭）""",
                            modifier = Modifier.weight(1f),
                            color = (Palette.caution),
                            fontSize = (AppleTypography.footnoteSize),
                            fontWeight = (AppFontWeight.medium),
                        )
                    }
                }
            }
            // Teachers get an extra banner here and a badge next to their name.
            if (isTeacher) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = (Spacing.screenInset), vertical = (Spacing.xs)).clip(RoundedCornerShape((Radius.group))).background(
                            (Palette.caution.copy(alpha = 0.12f))
                        ).padding(horizontal = (Spacing.base), vertical = (Spacing.sm)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = """💡 班级与课堂对战请在桌面端操作""",
                        color = (Palette.caution),
                        fontSize = (AppleTypography.footnoteSize),
                        fontWeight = (AppFontWeight.medium),
                    )
                }
            }
            Spacer(modifier = Modifier.height((Spacing.md)))
            InsetGroup(
                header = """我的账号""",
                footer = """退出登录只清本机会话，词库数据在服务器上不受影响。""",
                content = {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = (Spacing.base), vertical = (Spacing.md)), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy((Spacing.sm))) {
                                Text(
                                    text = accountLabel,
                                    modifier = Modifier.weight(1f),
                                    color = (Palette.label),
                                    fontSize = (AppleTypography.bodySize),
                                    fontWeight = (AppFontWeight.semiBold),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                if (isTeacher) {
                                    Box(
                                        modifier = Modifier.clip(RoundedCornerShape((Radius.capsule))).background(
                                                (Palette.action.copy(alpha = 0.15f))
                                            ).padding(horizontal = (Spacing.sm), vertical = (Spacing.xxs)),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            text = """教师""",
                                            color = (Palette.action),
                                            fontSize = (AppleTypography.metaSize),
                                            fontWeight = (AppFontWeight.semiBold),
                                        )
                                    }
                                }
                            }
                            // The email line is shown only for a non-blank address.
                            if (!accountEmail.isNullOrBlank()) {
                                Text(
                                    text = accountEmail,
                                    modifier = Modifier.padding(top = (Spacing.xxs)).fillMaxWidth(),
                                    color = (Palette.secondaryLabel),
                                    fontSize = (AppleTypography.footnoteSize),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            sessionDateLabel?.let {
                                Text(
                                    text = """登录有效至 $it""",
                                    modifier = Modifier.padding(top = (Spacing.xxs)),
                                    color = (Palette.tertiaryLabel),
                                    fontSize = (AppleTypography.metaSize),
                                )
                            }
                        }
                        // The logout button sets isLoggingOut before calling logout. The flag is
                        // only set to true, so repeated taps during or after the logout do
                        // nothing.
                        Box(
                            modifier = Modifier.padding(start = (Spacing.sm)).clip(RoundedCornerShape((Radius.sm))).background(
                                    (Palette.destructive.copy(alpha = 0.15f))
                                ).clickable {
                                    if (!isLoggingOut.value) {
                                        isLoggingOut.value = true
                                        logout()
                                    }
                                }.padding(horizontal = (Spacing.base), vertical = (Spacing.sm)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = """退出登录""",
                                color = (Palette.destructive),
                                fontSize = (AppleTypography.bodySize),
                                fontWeight = (AppFontWeight.semiBold),
                            )
                        }
                    }
                },
            )
            Spacer(modifier = Modifier.height((Spacing.base)))
            InsetGroup(
                header = """服务器连接""",
                footer = if (showCustomBaseUrlBadge.value) """当前使用自定义地址；若连不上可点击「恢复默认」。""" else """使用官方默认服务器。""",
                content = {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy((Spacing.sm)), modifier = Modifier.padding(horizontal = (Spacing.base), vertical = (Spacing.md))) {
                        // Typing changes only the local field; nothing reaches tokenStore until
                        // Save is tapped.
                        AppleTextField(value = baseUrl.value, onValueChange = { baseUrl.value = it }, placeholder = (TokenStore.DEFAULT_BASE), modifier = Modifier.weight(1f), keyboardType = KeyboardType.Uri)
                        // Writes the raw field text to tokenStore, then reads hasCustomBaseUrl
                        // back after the write, so the badge reflects what the store decided about
                        // that value rather than what was typed.
                        AppleButton(text = """保存""", style = (AppleButtonStyle.Filled), onClick = { container.tokenStore.baseUrl = baseUrl.value; showCustomBaseUrlBadge.value = container.tokenStore.hasCustomBaseUrl; noticeText.value = """已保存服务器地址。重新登录后生效。"""; noticeIsError.value = false })
                    }
                    Row(modifier = Modifier.padding(horizontal = (Spacing.base), vertical = (Spacing.md)), horizontalArrangement = Arrangement.spacedBy((Spacing.base))) {
                        // Resets the store and also sets the field to DEFAULT_BASE and hides the
                        // badge, so the screen matches the store without reading it again.
                        Text(
                            text = """恢复默认""",
                            modifier = Modifier.clickable { container.tokenStore.resetBaseUrlToDefault(); baseUrl.value = TokenStore.DEFAULT_BASE; showCustomBaseUrlBadge.value = false; noticeText.value = """已恢复默认服务器地址。重新登录后生效。"""; noticeIsError.value = false },
                            color = (Palette.action),
                            fontSize = (AppleTypography.bodySize),
                            fontWeight = (AppFontWeight.semiBold),
                        )
                        if (showCustomBaseUrlBadge.value) {
                            Box(
                                modifier = Modifier.clip(RoundedCornerShape((Radius.capsule))).background(
                                        (Palette.secondaryFill)
                                    ).padding(horizontal = (Spacing.sm), vertical = (Spacing.xxs)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = """自定义服务器""",
                                    color = (Palette.secondaryLabel),
                                    fontSize = (AppleTypography.captionSize),
                                    fontWeight = (AppFontWeight.medium),
                                )
                            }
                        }
                    }
                },
            )
            Spacer(modifier = Modifier.height((Spacing.base)))
            InsetGroup(
                header = """本地数据""",
                footer = """清空本地缓存不会删服务器数据：只删手机这一份镜像，联网后自动重新拉取。""",
                content = {
                    Column(modifier = Modifier.padding(horizontal = (Spacing.base), vertical = (Spacing.md)), verticalArrangement = Arrangement.spacedBy((Spacing.sm))) {
                        // Shows the count read on entry, or 0 after a clear. It is not read again
                        // after either.
                        Text(
                            text = """缓存 ${cacheCount.value} 个任务""",
                            color = (Palette.secondaryLabel),
                            fontSize = (AppleTypography.bodySize),
                        )
                        // Each clear has its own try, so a failure in one still lets the other
                        // run. Errors are swallowed, and the zero count and the success notice
                        // happen regardless.
                        AppleButton(text = """清空本地缓存""", style = (AppleButtonStyle.Gray), isLoading = isClearingCache.value, enabled = !isClearingCache.value, onClick = { isClearingCache.value = true; scope.launch { try { container.local.clearAll() } catch (_: Exception) { }; try { container.outbox.clear() } catch (_: Exception) { }; cacheCount.value = 0; noticeText.value = """本地缓存已清空。一下联网就会重新拉取。"""; noticeIsError.value = false; isClearingCache.value = false } })
                    }
                },
            )
            Spacer(modifier = Modifier.height((Spacing.base)))
            // The letter-selection rule in this group's footer (none or all means no filter)
            // matches the normalization in persist and the checks in the controls below.
            InsetGroup(
                header = """复习选项""",
                footer = """存在服务器上，手机与电脑端共用同一份选择。一个字母都没选 / 全选 = 不限（全部字母）。""",
                content = {
                    PlainCard(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = (Spacing.base), vertical = (Spacing.md)), verticalArrangement = Arrangement.spacedBy((Spacing.base))) {
                            Column(verticalArrangement = Arrangement.spacedBy((Spacing.sm))) {
                                Text(text = """复习什么词""", color = (Palette.label), fontSize = (AppleTypography.captionSize))
                                FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy((Spacing.sm)), verticalArrangement = Arrangement.spacedBy((Spacing.sm))) {
                                    // Each chip persists its own mode together with the current
                                    // letter selection, so switching mode keeps the chosen
                                    // letters.
                                    ReviewModes.all.forEach { mode ->
                                        ModeChip(
                                            label = ReviewModes.label(mode),
                                            selected = reviewWordScope.value.mode == mode && !isSavingScope.value,
                                            onClick = { persist(mode, selectedLetters.value) },
                                        )
                                    }
                                }
                            }
                            Column(verticalArrangement = Arrangement.spacedBy((Spacing.sm))) {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy((Spacing.sm))) {
                                    Text(text = """哪些字母的词""", modifier = Modifier.weight(1f), color = (Palette.label), fontSize = (AppleTypography.captionSize))
                                    // The label and the tap action use the same condition. When
                                    // the selection is empty or complete, the button fills every
                                    // letter. When it is partial, the button clears it. The new
                                    // set is assigned before persist runs, so persist reads the
                                    // updated selection.
                                    MiniButton(text = if (selectedLetters.value.isEmpty() || selectedLetters.value.size == ReviewSettings.ALL_LETTERS.size) """全选""" else """清空""", onTap = { selectedLetters.value = if (selectedLetters.value.isEmpty() || selectedLetters.value.size == ReviewSettings.ALL_LETTERS.size) ReviewSettings.ALL_LETTERS.toSet() else emptySet(); persist(reviewWordScope.value.mode, selectedLetters.value) })
                                }
                                // LetterGrid receives the live selection, not the normalized one,
                                // so after select-all every letter cell is highlighted.
                                LetterGrid(selectedLetters = selectedLetters.value, dueCountsByFirst = dueCountsByFirst.value, onToggle = { l -> toggleLetter(l) })
                                // When the selection is partial, the summary combines the saved
                                // mode with the live letters. Otherwise it shows the no-filter
                                // text in a dimmer color.
                                Text(
                                    text = if (selectedLetters.value.isEmpty() || selectedLetters.value.size == ReviewSettings.ALL_LETTERS.size) """不限（全部字母）""" else selectionLabel(reviewWordScope.value.mode, selectedLetters.value),
                                    color = if (selectedLetters.value.isEmpty() || selectedLetters.value.size == ReviewSettings.ALL_LETTERS.size) (Palette.tertiaryLabel) else (Palette.action),
                                    fontSize = (AppleTypography.footnoteSize),
                                    fontWeight = (AppFontWeight.medium),
                                )
                            }
                        }
                    }
                },
            )
            Spacer(modifier = Modifier.height((Spacing.base)))
            InsetGroup(
                header = """偏好设置""",
                footer = """模型 Key 只保存在电脑端后端，手机不存任何密钥。""",
                content = {
                    PlainCard(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = (Spacing.base), vertical = (Spacing.md)), verticalArrangement = Arrangement.spacedBy((Spacing.base))) {
                            Column(verticalArrangement = Arrangement.spacedBy((Spacing.sm))) {
                                Text(text = """深色模式""", color = (Palette.label), fontSize = (AppleTypography.bodySize), fontWeight = (AppFontWeight.semiBold))
                                // Lists every ThemeMode entry in declaration order, and each
                                // becomes a tappable dot with its label.
                                val allModes = ThemeMode.entries
                                Row(modifier = Modifier.fillMaxWidth()) {
                                    allModes.forEach { mode ->
                                        Row(modifier = Modifier.clip(RoundedCornerShape((Radius.capsule))).clickable { AppThemeState.update(container.tokenStore, mode); noticeText.value = """深色模式已切换"""; noticeIsError.value = false }.padding(vertical = (Spacing.sm)), verticalAlignment = Alignment.CenterVertically) {
                                            // The dot is filled with the action color only for the
                                            // mode equal to appTheme.
                                            Box(
                                                modifier = Modifier.size(16.dp).clip(CircleShape).background(
                                                        if (appTheme == mode) (Palette.action) else (Palette.separator)
                                                    ),
                                            )
                                            Text(text = mode.label, modifier = Modifier.padding(start = (Spacing.xs)), color = (Palette.label), fontSize = (AppleTypography.footnoteSize))
                                        }
                                    }
                                }
                            }
                        }
                    }
                },
            )
            Spacer(modifier = Modifier.height((Spacing.base)))
            InsetGroup(
                header = """关于与更新""",
                footer = """检查更新只提示并打开下载页，不会自动静默安装。""",
                content = {
                    PlainCard(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = (Spacing.base), vertical = (Spacing.md)), verticalArrangement = Arrangement.spacedBy((Spacing.sm))) {
                            // hasUpdate switches the version text between the found latestVersion
                            // and the installed BuildConfig.VERSION_NAME. It also decides whether
                            // the download button is shown.
                            val hasUpdate = updateInfoState.value != null
                            Text(
                                text = if (hasUpdate) """发现新版本 v${updateInfoState.value?.latestVersion}""" else """当前版本：v${com.miletor.app.BuildConfig.VERSION_NAME}""",
                                color = (Palette.secondaryLabel),
                                fontSize = (AppleTypography.footnoteSize),
                                fontWeight = if (hasUpdate) (AppFontWeight.semiBold) else (AppFontWeight.normal),
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy((Spacing.sm))) {
                                // Disabled and showing a spinner while a check runs; checkUpdate
                                // also returns early in that case.
                                AppleButton(text = """检查更新""", style = (AppleButtonStyle.Tinted), icon = @Composable { Icon(imageVector = Icons.Default.Sync, contentDescription = null, modifier = Modifier.size(14.dp), tint = Palette.action) }, isLoading = isCheckingUpdate.value, enabled = !isCheckingUpdate.value, onClick = { checkUpdate() })
                                if (hasUpdate) {
                                    // A blank or missing URL makes the tap do nothing. If no app
                                    // can handle the view intent, an error goes to the update
                                    // message slot rather than the general notice.
                                    AppleButton(text = """下载更新""", style = (AppleButtonStyle.Filled), icon = @Composable { Icon(imageVector = Icons.Default.Download, contentDescription = null, modifier = Modifier.size(14.dp), tint = Palette.invertedLabel) }, onClick = { val url = updateInfoState.value?.url; if (!url.isNullOrBlank()) { try { val intent = Intent(Intent.ACTION_VIEW, url.toUri()); context.startActivity(intent) } catch (_: ActivityNotFoundException) { updateMessageText.value = """手机上没有可用的浏览器"""; updateIsError.value = true } } })
                                }
                            }
                        }
                    }
                },
            )
            // Update messages have their own InfoBar, so an update message and a general notice
            // can both be shown at once, update message first.
            updateMessageText.value?.let {
                Spacer(modifier = Modifier.height((Spacing.sm)))
                // The bar color follows the error flag: caution for errors, positive otherwise.
                Box(modifier = Modifier.padding(horizontal = (Spacing.screenInset)), contentAlignment = Alignment.TopStart) { InfoBar(it, if (updateIsError.value) (Palette.caution) else (Palette.positive)) }
            }
            noticeText.value?.let {
                Spacer(modifier = Modifier.height((Spacing.sm)))
                Box(modifier = Modifier.padding(horizontal = (Spacing.screenInset)), contentAlignment = Alignment.TopStart) { InfoBar(it, if (noticeIsError.value) (Palette.caution) else (Palette.positive)) }
            }
            Spacer(modifier = Modifier.height((Spacing.sectionGap)))
        }
    }
}

/**
 * A capsule chip at 0.68 of the standard button height. Being selected changes both the background
 * tint and the text weight.
 */
@Composable
internal fun ModeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.height((Spacing.buttonHeight * 0.68f)).clip(RoundedCornerShape((Radius.capsule))).background(
                if (selected) (Palette.actionTint) else (Palette.surface3)
            ).clickable { onClick() }.padding(horizontal = (Spacing.base)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) (Palette.action) else (Palette.label),
            fontSize = (AppleTypography.footnoteSize),
            fontWeight = if (selected) (AppFontWeight.semiBold) else (AppFontWeight.normal),
        )
    }
}

/**
 * A compact button at 0.56 of the standard button height, with no selected state.
 */
@Composable
internal fun MiniButton(text: String, onTap: () -> Unit) {
    Box(
        modifier = Modifier.height((Spacing.buttonHeight * 0.56f)).clip(RoundedCornerShape((Radius.sm))).background(
                (Palette.surface3)
            ).clickable { onTap() }.padding(horizontal = (Spacing.sm)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = (Palette.label),
            fontSize = (AppleTypography.captionSize),
        )
    }
}

/**
 * Draws one cell per entry of ALL_LETTERS in that order. A cell counts as selected only when the
 * set holds that exact string, so the selection must use the same spelling as ALL_LETTERS.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LetterGrid(selectedLetters: Set<String>, dueCountsByFirst: Map<String, Int>, onToggle: (String) -> Unit) {
    // Counts are only shown once they have been loaded.
    val hasCounts = dueCountsByFirst.isNotEmpty()
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy((Spacing.xs)),
        verticalArrangement = Arrangement.spacedBy((Spacing.xs)),
    ) {
        ReviewSettings.ALL_LETTERS.forEach { letter ->
            val count = dueCountsByFirst[letter] ?: 0
            val selected = selectedLetters.contains(letter)
            Box(
                modifier = Modifier.clip(RoundedCornerShape((Radius.sm))).background(
                        if (selected) (Palette.actionTint) else (Palette.surface3)
                    ).clickable { onToggle(letter) }.padding(horizontal = (Spacing.sm), vertical = (Spacing.xs)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (hasCounts) """${letter.uppercase(Locale.ROOT)} $count""" else letter.uppercase(Locale.ROOT),
                    color = if (selected) (Palette.action) else if (hasCounts && count <= 0) (Palette.tertiaryLabel) else (Palette.label),
                    fontSize = (AppleTypography.footnoteSize),
                )
            }
        }
    }
}

/**
 * Applies the same partial-selection test as persist. Example: {"c","a"} sorts to "A,C", giving
 * the mode label, " · ", then the letters text ending in "A,C". An empty or complete set gives the
 * all-letters text.
 */
internal fun selectionLabel(mode: String, selected: Set<String>): String {
    val letters = if (selected.isNotEmpty() && selected.size < ReviewSettings.ALL_LETTERS.size) {
        """字母 """ + selected.sorted().joinToString(",") { it.uppercase(Locale.ROOT) }
    } else {
        """全部字母"""
    }
    return ReviewModes.label(mode) + " · " + letters
}

/**
 * Converts epoch milliseconds to a local date in the device's default time zone and prints it as
 * ISO yyyy-MM-dd. Example: 0 gives 1970-01-01 in UTC but 1969-12-31 in zones west of UTC.
 */
private fun formatDate(epochMs: Long): String =
    Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDate().toString()
