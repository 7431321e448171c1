/*
 * Stores one JSON value per unique key in the settings table, with its update time and sync flag.
 */
package com.miletor.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "settings")
data class SettingKvEntity(
    @PrimaryKey val key: String,
    val valueJson: String = "",
    val updatedAt: Long = 0,
    // 0 = 本地改过、待 push；1 = 已与服务端一致。默认 1。
    val synced: Int = 1,
)
