/*
 * Collects vocabulary lines with a target date, previews how each line parses, and saves the rows
 * that parse. Every text edit or date change reruns parseInput over the whole text with the
 * selected date. The resulting list drives both the preview rows and the count on the save button.
 * Saving runs in a coroutine that is handed the screen's MutableState holders, and bumping
 * savedSeq restarts a 3s timer that fades the success banner. The year, month and day pickers all
 * route through clampDate, which keeps the chosen date no later than today.
 */
package com.miletor.app.ui.pages

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miletor.app.data.AppContainer
import com.miletor.app.data.local.WordsParse
import com.miletor.app.ui.components.ErrorBar
import com.miletor.app.ui.components.InfoBar
import com.miletor.app.ui.components.PrimaryButton
import com.miletor.app.ui.components.SecondaryButton
import com.miletor.app.ui.components.SectionCard
import com.miletor.app.ui.components.SectionLabel
import com.miletor.app.ui.components.fieldColors
import com.miletor.app.ui.theme.Motion
import com.miletor.app.ui.theme.Palette

import java.time.LocalDate
import java.time.YearMonth

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun parseInput(text: String, today: String = LocalDate.now().toString()): List<ParsedLineUi> {
    val out = mutableListOf<ParsedLineUi>()
    // Maps a lowercased lemma to the index of its first parseable line. Only the first occurrence
    // is stored, so later repeats all point back to it rather than to each other.
    val seen = mutableMapOf<String, Int>()
    text.split('\n').forEachIndexed { i, raw ->
        val line = raw.trim()
        // Blank lines produce no row but still use up an index, which keeps indices aligned with
        // the lines as typed.
        if (line.isEmpty()) return@forEachIndexed
        val p = WordsParse.parseLine(line, today)
        var dup: Int? = null
        // Failed parses are never marked as duplicates and never claim a lemma, so a bad line
        // cannot shadow a later good line with the same word.
        if (p.ok) {
            val key = p.lemma.lowercase()
            dup = seen[key]
            if (dup == null) seen[key] = i
        }
        out += ParsedLineUi(i, line, p, dup)
    }
    return out
}

@Composable
fun InputScreen(
    container: AppContainer,
    onSaved: () -> Unit = {},
    onViewEntered: (() -> Unit)? = null,
) {
    // Each state is kept as a holder object with a delegate over it, because several holders are
    // passed as they are to saveParsedLines below.
    val textState = remember { mutableStateOf("") }
    var text by textState
    val linesState = remember { mutableStateOf<List<ParsedLineUi>>(emptyList()) }
    var lines by linesState
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val infoState = remember { mutableStateOf<String?>(null) }
    val info by infoState
    // 保存成功提示：递增键 + 3s 自动消失 + 淡出动画。
    val savedSeqState = remember { mutableStateOf(0) }
    // A change in this value restarts the LaunchedEffect keyed on it.
    val savedSeq by savedSeqState
    var savedVisible by remember { mutableStateOf(false) }
    // Animates between 1 and 0 as savedVisible flips; the banner is drawn only while this value
    // stays above 0.01.
    val savedBannerAlpha by animateFloatAsState(
        targetValue = if (savedVisible) 1f else 0f,
        animationSpec = Motion.spec(Motion.BannerFade),
        label = "savedBannerFade",
    )
    val problemsState = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }  // raw→message
    var problems by problemsState
    val savedCountState = remember { mutableStateOf(0) }
    val savedCount by savedCountState
    // Remembered once, so "today" does not move if the screen stays open past midnight.
    val todayDate = remember { LocalDate.now() }
    var selectedDate by remember { mutableStateOf(todayDate) }
    val scope = rememberCoroutineScope()

    // 到点自动消失：savedSeq 变化触发 3s 倒计时。
    LaunchedEffect(savedSeq) {
        // Skips the initial value 0, so no banner appears on first show. A new savedSeq cancels
        // the running effect, including its delay, so a second save within 3s restarts the full
        // countdown.
        if (savedSeq > 0) {
            savedVisible = true
            delay(3000)
            savedVisible = false
        }
    }

    // The text field's parse and the date chips use selected, while today is used only by the
    // return-to-today button.
    val today = todayDate.toString()
    val selected = selectedDate.toString()
    val changed = selectedDate != todayDate
    // These are the rows with ok set; their count labels the preview and the save button, and they
    // are the list handed to the save call.
    val okLines = lines.filter { it.ok }

    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text("录入今天学的词", color = Palette.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(
            "每行一个词：可以直接写单词（自动补中文释义），也可以写「词 | 词性 | 释义」",
            color = Palette.muted, fontSize = 12.sp,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            "也支持：go 去；走 ／ go | v. | 去；走 ／ take, v., 拿；第 4 段写日期只改那一行：go | v. | 去 | 2024-03-15",
            color = Palette.faint, fontSize = 11.sp,
        )
        Spacer(Modifier.height(16.dp))

        SectionCard {
            SectionLabel("归入哪天")
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, if (changed) Palette.warning else Palette.border, RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                ) {
                    Text(
                        if (changed) "📅 补录历史 $selected" else "今天 $selected",
                        color = if (changed) Palette.warning else Palette.text,
                        fontSize = 13.sp,
                    )
                }
                // 年/月/日 三个下拉。
                val todayY = todayDate.year
                // The years offered run from five years back to the current year. Choosing the
                // current year while a later month is selected pulls the month back to today's
                // month through clampDate.
                DateDropdownCell("${selectedDate.year}年", ((todayY - 5)..todayY).toList(), { "${it}年" }) {
                    selectedDate = clampDate(it, selectedDate.monthValue, selectedDate.dayOfMonth, todayDate)
                    // Reading selectedDate right after assigning it returns the new value, so the
                    // preview is reparsed against the clamped date rather than the old one.
                    lines = parseInput(text, selectedDate.toString())
                }
                DateDropdownCell("${selectedDate.monthValue}月", (1..12).toList(), { "${it}月" }) {
                    selectedDate = clampDate(selectedDate.year, it, selectedDate.dayOfMonth, todayDate)
                    lines = parseInput(text, selectedDate.toString())
                }
                // The day list follows the selected month's length, for example 29 entries for
                // February in a leap year.
                DateDropdownCell("${selectedDate.dayOfMonth}日", (1..daysIn(selectedDate.year, selectedDate.monthValue)).toList(), { "${it}日" }) {
                    selectedDate = clampDate(selectedDate.year, selectedDate.monthValue, it, todayDate)
                    lines = parseInput(text, selectedDate.toString())
                }
                if (changed) {
                    // Shown only while the selected date differs from today.
                    SecondaryButton("回今天") {
                        selectedDate = todayDate
                        // 日期变了，归属日期变了 → 预览重解析。
                        lines = parseInput(text, today)
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // Parses with the selected value from this composition; every date change also reparses,
        // which keeps the preview and the date in step.
        OutlinedTextField(
            value = text,
            onValueChange = {
                text = it
                lines = parseInput(it, selected)   // 每次输入即时解析预览
            },
            modifier = Modifier.fillMaxWidth().height(160.dp),
            placeholder = { Text("go | v. | 去；走", color = Palette.faint, fontSize = 13.sp) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            colors = fieldColors(),
        )

        Spacer(Modifier.height(12.dp))

        if (lines.isNotEmpty()) {
            Text("解析预览（${okLines.size} 可保存）", color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            lines.forEach { p ->
                val (statusText, statusColor) = when {
                    // A parse failure reason takes precedence over duplicate status, so each row
                    // gets the danger, warning or success colour in that order.
                    p.reason != null -> p.reason!! to Palette.danger
                    p.duplicateOf != null -> "与第 ${p.duplicateOf + 1} 行重复，已忽略" to Palette.warning
                    else -> "新增" to Palette.success
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, statusColor.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            p.lemma.ifBlank { p.raw },   // 失败行没 lemma → 显示原始输入
                            color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // A blank meaning shows the AI placeholder when the line needs one,
                            // and an em dash otherwise.
                            val meaning = p.meaning.ifBlank {
                                if (p.needsMeaning) "待 AI 补中文释义" else ""
                            }
                            Text(meaning.ifBlank { "—" }, color = Palette.muted, fontSize = 12.sp)
                            // 成功行标出它将归入的日期。
                            if (p.reason == null && p.duplicateOf == null) {
                                Box(Modifier.clip(RoundedCornerShape(4.dp)).background(Palette.surface3).padding(horizontal = 5.dp, vertical = 1.dp)) {
                                    // A per-line date from the parse takes precedence over the
                                    // screen's selected date.
                                    Text(p.intakeDate ?: selected, color = Palette.muted, fontSize = 10.sp)
                                }
                            }
                            // 纯单词（无本地释义）— 显示"将自动补释义"标记。
                            if (p.needsMeaning && p.reason == null && p.duplicateOf == null) {
                                Box(Modifier.clip(RoundedCornerShape(4.dp)).background(Palette.accent.copy(alpha = 0.15f)).padding(horizontal = 5.dp, vertical = 1.dp)) {
                                    Text("将自动补释义", color = Palette.accent, fontSize = 10.sp)
                                }
                            }
                        }
                    }
                    Text(statusText, color = statusColor, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        error?.let { ErrorBar(it); Spacer(Modifier.height(10.dp)) }
        info?.let {
            // 保存成功提示按淡出进度渐隐（降低不透明度直到透明，再整块移除占位）。
            if (savedBannerAlpha > 0.01f) {
                // Info stays non-null after the fade and is hidden only through alpha. The box and
                // spacer drop out once alpha reaches 0.01 or below, which frees their space.
                Box(Modifier.fillMaxWidth().alpha(savedBannerAlpha)) { InfoBar(it, Palette.success) }
                Spacer(Modifier.height(10.dp))
            }
        }
        if (problems.isNotEmpty()) {
            // 保存失败明细：逐行列出失败词 + 原因。
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, Palette.danger.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                problems.forEach { (word, reason) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(word, color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.width(8.dp))
                        Text(reason, color = Palette.danger, fontSize = 11.sp, modifier = Modifier.weight(1f))
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        // The link appears only when a save has left a positive count and the caller supplied a
        // navigation callback.
        if (savedCount > 0 && onViewEntered != null) {
            Text(
                "查看刚录入的 $savedCount 个词 →",
                color = Palette.primary, fontSize = 12.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onViewEntered() }.padding(horizontal = 2.dp, vertical = 6.dp),
            )
            Spacer(Modifier.height(4.dp))
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The button is disabled while saving is true and when no row is ok.
            PrimaryButton(
                if (saving) "保存中…" else "保存 ${okLines.size} 个",
                enabled = !saving && okLines.isNotEmpty(),
                modifier = Modifier.weight(1f),
            ) {
                // Problems and info are cleared before the call, so results from an earlier save
                // are not shown alongside the new ones.
                scope.launch {
                    problemsState.value = emptyList(); infoState.value = null
                    // The call receives holders rather than values, which gives it write access to
                    // saving, error, problems, count, info, savedSeq, text and lines. The okLines
                    // and selected values are those from the composition in which the button was
                    // clicked.
                    saveParsedLines(
                        savingState, errorState, container, okLines, selected, onSaved, problemsState,
                        savedCountState, infoState, savedSeqState, textState, linesState,
                    )
                }
            }
            // Resets the input, preview, error and problem list, and hides the banner. savedCount
            // and info are left as they are, so the view link stays.
            SecondaryButton("清空", enabled = text.isNotBlank(), modifier = Modifier.weight(1f)) {
                text = ""; lines = emptyList(); error = null
                savedVisible = false   // 顶栏顺带收起"已保存"提示
                problems = emptyList()
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Shows one date component as a small bordered chip that opens a menu of options, and the Box
 * anchors the menu to the chip. The open state is local, and picking an option closes the menu
 * before handing the value to onSelect.
 */
@Composable
internal fun DateDropdownCell(value: String, options: List<Int>, label: (Int) -> String, onSelect: (Int) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, Palette.border, RoundedCornerShape(8.dp))
                .clickable { expanded = true }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(value, color = Palette.text, fontSize = 12.sp)
            Spacer(Modifier.width(4.dp))
            Text("▾", color = Palette.muted, fontSize = 10.sp)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { opt ->
                DropdownMenuItem(
                    text = { Text(label(opt), fontSize = 13.sp) },
                    onClick = { expanded = false; onSelect(opt) },
                )
            }
        }
    }
}

/** 指定年月的天数（月长 + 闰年二月）。 */
internal fun daysIn(year: Int, month: Int): Int =
    YearMonth.of(year, month).lengthOfMonth()

/** 日期夹到 [2000-01-01, today]：年 2000..today 年、月 1..(当年==今年 ? today 月 : 12)、日 1..(当月天数)。 */
internal fun clampDate(year: Int, month: Int, day: Int, today: LocalDate): LocalDate {
    // Bounds are applied in the order year, month, day, because the month cap depends on the year
    // and the day cap depends on both. In the current year the month cannot pass today's month,
    // and day 31 becomes 28 or 29 when the month is February.
    val y = year.coerceIn(2000, today.year)
    val m = month.coerceIn(1, if (y == today.year) today.monthValue else 12)
    val d = day.coerceIn(1, daysIn(y, m))
    // If LocalDate.of throws, the result falls back to today.
    val date = runCatching { LocalDate.of(y, m, d) }.getOrDefault(today)
    // The month and day caps still allow a day later than today within the current month; that
    // case returns today itself.
    return if (date > today) today else date
}
