/*
 * Names six merge decisions; declaration order sets each constant's ordinal.
 */
package com.miletor.app.data.sync

/** 合并逻辑的决策结果。 */
enum class PullAction {
    INSERT,
    REPLACE_LOCAL,
    KEEP_LOCAL,
    MERGE_CREATE,
    SKIP_TOMBSTONE,
    DELETE_LOCAL,
}
