package com.miletor.app.ui.pages

/** 自测判定。 */
private enum class Verdict { CORRECT, PARTIAL, UNSURE, WRONG }
