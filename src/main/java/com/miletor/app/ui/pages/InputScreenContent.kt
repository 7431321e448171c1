/*
 * Renders the intake date picker row and the note beneath it, as a composable held in an object.
 * Year, month and day dropdowns each write a new date into the shared intakeDate state through
 * clampDate, passing today as the last argument. When backfill is set, a "today" button also
 * appears. It resets that date and re-parses the shared text into parsed. Because invoke reads
 * these MutableState values while composing, Compose recomposes the row whenever the caller or a
 * dropdown changes them.
 */
package com.miletor.app.ui.pages

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.app.ui.theme.Palette
import java.time.LocalDate

/**
 * The three MutableState fields are owned by the caller and written here, so edits made by this
 * row show up wherever the caller also reads them.
 */
private class InputScreenContent(
    private val backfill: Boolean,
    private val dateText: String,
    private val todayText: String,
    private val today: LocalDate,
    private val intakeDate: MutableState<LocalDate>,
    private val text: MutableState<String>,
    private val parsed: MutableState<List<ParsedLineUi>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("学习日期", color = Palette.muted, fontSize = 12.sp)
                Spacer(modifier = Modifier.width(10.dp))
                // Years run from 2000 up to today's year; the chosen year goes through clampDate
                // with the current month and day.
                DateDropdownCell(
                    value = "${intakeDate.value.year} 年",
                    options = (2000..today.year).toList(),
                    label = { "$it 年" },
                    onSelect = { intakeDate.value = clampDate(it, intakeDate.value.monthValue, intakeDate.value.dayOfMonth, today) },
                )
                Spacer(modifier = Modifier.width(6.dp))
                // In today's year only months up to the current one are offered, so if today is in
                // month 6 the options are 1..6; other years list all 12.
                DateDropdownCell(
                    value = "${intakeDate.value.monthValue} 月",
                    options = (if (intakeDate.value.year == today.year) 1..today.monthValue else 1..12).toList(),
                    label = { "$it 月" },
                    onSelect = { intakeDate.value = clampDate(intakeDate.value.year, it, intakeDate.value.dayOfMonth, today) },
                )
                Spacer(modifier = Modifier.width(6.dp))
                // Day options come from daysIn for the selected year and month, so the list length
                // follows the month shown.
                DateDropdownCell(
                    value = "${intakeDate.value.dayOfMonth} 日",
                    options = (1..daysIn(intakeDate.value.year, intakeDate.value.monthValue)).toList(),
                    label = { "$it 日" },
                    onSelect = { intakeDate.value = clampDate(intakeDate.value.year, intakeDate.value.monthValue, it, today) },
                )
                if (backfill) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(
                        contentAlignment = Alignment.TopStart,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, Palette.border, RoundedCornerShape(8.dp))
                            .clickable {
                                // Only this button writes parsed in the row; the dropdowns change
                                // the date alone.
                                intakeDate.value = today
                                parsed.value = parseInput(text.value, todayText)
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    ) { Text("今天", color = Palette.text, fontSize = 12.sp) }
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            // The backfill note says the words are recorded as learned on dateText while reviews
            // stay due today; otherwise it says no choice means today.
            Text(
                text = if (backfill) {
                    "这批词将记为 $dateText 学习；复习到期日仍是今天（$todayText）"
                } else {
                    "不选 = 今天（$todayText）"
                },
                color = if (backfill) Palette.accent else Palette.faint,
                fontSize = 11.sp,
            )
        }
    }
}
