package com.miletor.app.data.sync

/** 一轮推送：词条 creates → updates → deletes，然后 review logs，再 settings。 */
suspend fun SyncEngine.pushAll(now: Long): Pair<Int, Int> {
    val pushedWords = pushCreates(now) + pushUpdates(now) + pushDeletes()
    val pushedLogs = pushReviewLogs()
    pushSettings()
    // Returns (word pushes, review log pushes); the settings push is not counted.
    return pushedWords to pushedLogs
}
