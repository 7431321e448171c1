/*
 * Fixed text size scale in sp, rising from 12 up to 34.
 */
package com.miletor.app.ui.theme

import androidx.compose.ui.unit.sp

/** 字号阶梯，sp 单位。 */
object TextSize {
    val xs = 12.sp
    val sm = 13.sp
    val subhead = 15.sp
    val md = 17.sp
    val lg = 22.sp
    val xl = 28.sp
    val largeTitle = 34.sp
}
