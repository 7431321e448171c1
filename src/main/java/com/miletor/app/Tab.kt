package com.miletor.app

/** Top-level screens with their display labels. */
internal enum class Tab(val label: String) {
    /**
     * Declaration order fixes each constant's ordinal.
     */
    DASHBOARD("看板"),
    INPUT("录入"),
    REVIEW("复习"),
    WORDS("查询"),
    WORD_PACKS("词块"),
    SETTINGS("设置"),
}
