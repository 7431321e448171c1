package com.miletor.app

/** Build facts: the version UpdateRepository compares with. */
object BuildConfig {
    const val VERSION_NAME = "1.5.0"
}
