package com.miletor.app.ui.components

/** 欄位角色對應 */
data class TableColumnMapping(
    val lemmaCol: Int = 0,
    val meaningCol: Int = 1,
    val posCol: Int? = 2
)
