/*
 * Defines the Room database over six entity tables at schema version 3 and exposes one DAO per
 * table. build registers both migrations, so an older file is upgraded step by step from 1 to 2 to
 * 3 rather than failing to open.
 */
package com.miletor.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        WordEntity::class,
        ReviewStateEntity::class,
        ReviewLogLocalEntity::class,
        WordTombstoneEntity::class,
        SettingKvEntity::class,
        SyncMetaEntity::class,
    ],
    version = 3,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun words(): WordDao
    abstract fun reviewStates(): ReviewStateDao
    abstract fun reviewLogs(): ReviewLogDao
    abstract fun tombstones(): TombstoneDao
    abstract fun settings(): SettingDao
    abstract fun syncMeta(): SyncMetaDao

    companion object {
        const val NAME = "miletor_local.db"

        /** 1 → 2：无表结构变更。 */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Reads the column list first so that this migration also succeeds when
                // review_states already has stability, because adding the column a second time
                // would throw.
                val hasStability = db.query("PRAGMA table_info(review_states)").use { cursor ->
                    val nameIndex = cursor.getColumnIndex("name")
                    var found = false
                    while (cursor.moveToNext()) {
                        if (nameIndex >= 0 && cursor.getString(nameIndex) == "stability") {
                            found = true
                            break
                        }
                    }
                    found
                }
                if (!hasStability) {
                    db.execSQL("ALTER TABLE review_states ADD COLUMN stability REAL NOT NULL DEFAULT 0")
                }
                // Seeds stability from the old interval, capped at 180, and only for rows still at
                // 0 with a positive interval: interval_days 400 gives 180, 30 gives 30, and null
                // or 0 stays 0.
                db.execSQL(
                    "UPDATE review_states " +
                        "SET stability = MIN(COALESCE(interval_days, 0), 180) " +
                        "WHERE stability = 0 AND COALESCE(interval_days, 0) > 0"
                )
            }
        }

        /**
         * Passes the application context so that the database keeps no reference to a
         * shorter-lived context.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, NAME)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                .build()
    }
}
