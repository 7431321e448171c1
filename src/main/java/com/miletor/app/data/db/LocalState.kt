/*
 * String constants for a row's sync state: synced, or pending create, update or delete.
 */
package com.miletor.app.data.db

/**
 * 同步状态常量。
 */
object LocalState {
    const val SYNCED = "synced"
    const val PENDING_CREATE = "pending_create"
    const val PENDING_UPDATE = "pending_update"
    const val PENDING_DELETE = "pending_delete"
}
