/*
 * Defines the corner radius scale in dp, where several names share one value, such as md with card
 * and sheet with lg.
 */
package com.miletor.app.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 圓角階梯。
 * 名稱同時涵蓋語意名（card/field/dialog/sheet）與短別名（md/lg）。
 */
object Radius {
    val sm = 8.dp

    val group = 10.dp
    val card = 12.dp
    val field = 10.dp
    val md = 12.dp      // = card

    val dialog = 14.dp
    val lg = 16.dp      // = sheet

    val sheet = lg

    val capsule = 999.dp    // 純圓角膠囊（藥丸）
    val pill = 999.dp       // = capsule（同值別名）
}
