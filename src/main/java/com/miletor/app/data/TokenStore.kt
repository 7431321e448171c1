/*
 * Keeps the paired device's token and name, the signed-in user's session, the server base address,
 * the theme, the last review options and the update prompt state in one SharedPreferences
 * instance. That instance is chosen once, at construction. A passed-in customPrefs wins; otherwise
 * an EncryptedSharedPreferences file is opened, and any Throwable while opening it switches to a
 * plain private preferences file. Every property reads from prefs on each access, and every setter
 * writes through apply(), so a new value is visible in memory at once while the disk write happens
 * later. saveUserSession and clearUser write or remove the session keys as one batch, while clear
 * only drops the device pairing.
 */
package com.miletor.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * 存放配对设备的 token + 用户账号 token。优先 EncryptedSharedPreferences，
 * 创建失败时降级到普通 SharedPreferences（安全性退化）。
 */
class TokenStore(
    context: Context,
    customPrefs: SharedPreferences? = null,
) {
    companion object {
        /** The system property miletor.defaultBase points the default server at another address (the tests
         *  and the start set it to the stubs/ server on this machine). */
        val DEFAULT_BASE = System.getProperty("miletor.defaultBase") ?: "http://203.0.113.10/"
        /**
         * Sets a 30-day session lifetime: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is
         * above Int's maximum, so the L suffixes keep the product in Long.
         */
        private const val SESSION_TTL_MS = 30L * 24L * 60L * 60L * 1000L
        /**
         * These are the stored key names; renaming one leaves values saved under the old name
         * unreachable.
         */
        private const val KEY_BASE = "base_url"
        private const val KEY_DEVICE_TOKEN = "device_token"
        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_USER_TOKEN = "user_token"
        private const val KEY_USER_LABEL = "user_label"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_USER_ROLE = "user_role"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_SESSION_ISSUED_AT = "user_session_issued_at"
        private const val KEY_ADDRESS_FALLBACK_NOTICE = "address_fallback_notice"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_REVIEW_LAST_MODE = "review_last_mode"
        private const val KEY_REVIEW_LAST_INITIALS = "review_last_initials"
        private const val KEY_REVIEW_LAST_NEWLIMIT = "review_last_newlimit"
        private const val KEY_UPDATE_SNOOZE_UNTIL = "update_snooze_until"
        private const val KEY_UPDATE_DISMISSED = "update_dismissed_version"

        /** 主题模式：system 跟随系统；light 强制亮；dark 强制暗。 */
        const val THEME_SYSTEM = "system"
        const val THEME_LIGHT = "light"
        const val THEME_DARK = "dark"
    }

    /**
     * The try covers both building the master key and opening the encrypted file, so a failure in
     * either step lands in the fallback.
     */
    private val prefs: SharedPreferences = customPrefs ?: run {
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                "miletor_secure",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Throwable) {
            // The fallback has its own file name, so values written to the encrypted file are not
            // seen here, and the reverse also holds.
            context.getSharedPreferences("miletor_secure_fallback", Context.MODE_PRIVATE)
        }
    }

    /**
     * A null or blank stored value reads as DEFAULT_BASE, which agrees with hasCustomBaseUrl
     * counting only a non-blank value as custom.
     */
    var baseUrl: String
        get() = prefs.getString(KEY_BASE, null)
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_BASE
        set(value) {
            val v = if (value.endsWith("/")) value else "$value/"
            prefs.edit().putString(KEY_BASE, v).apply()
        }

    /** 是否已自定义地址（用于设置页显示"恢复默认"）。 */
    val hasCustomBaseUrl: Boolean
        get() = !prefs.getString(KEY_BASE, null).isNullOrBlank()

    /** 清除自定义地址，回落到默认。 */
    fun resetBaseUrlToDefault() {
        // Removing the key instead of storing DEFAULT_BASE lets a different miletor.defaultBase
        // property take effect on later reads.
        prefs.edit().remove(KEY_BASE).apply()
    }

    var showAddressFallbackNotice: Boolean
        get() = prefs.getBoolean(KEY_ADDRESS_FALLBACK_NOTICE, false)
        set(value) {
            prefs.edit().putBoolean(KEY_ADDRESS_FALLBACK_NOTICE, value).apply()
        }

    var deviceToken: String?
        get() = prefs.getString(KEY_DEVICE_TOKEN, null)
        set(value) {
            // Passing null to putString makes SharedPreferences remove the key, so reads return
            // null again.
            prefs.edit().putString(KEY_DEVICE_TOKEN, value).apply()
        }

    var deviceName: String?
        get() = prefs.getString(KEY_DEVICE_NAME, null)
        set(value) {
            prefs.edit().putString(KEY_DEVICE_NAME, value).apply()
        }

    var userToken: String?
        get() = prefs.getString(KEY_USER_TOKEN, null)
        set(value) {
            prefs.edit().putString(KEY_USER_TOKEN, value).apply()
        }

    var userLabel: String?
        get() = prefs.getString(KEY_USER_LABEL, null)
        set(value) {
            prefs.edit().putString(KEY_USER_LABEL, value).apply()
        }

    var userEmail: String?
        get() = prefs.getString(KEY_USER_EMAIL, null)
        set(value) {
            prefs.edit().putString(KEY_USER_EMAIL, value).apply()
        }

    /** 当前登录用户的 id（未设置时为 0）。 */
    var userId: Long
        get() = prefs.getLong(KEY_USER_ID, 0L)
        set(value) {
            // clearUser does not remove this key, so the id keeps its value after sign-out until
            // it is overwritten.
            prefs.edit().putLong(KEY_USER_ID, value).apply()
        }

    /** 界面主题覆写：system / light / dark。 */
    var themeMode: String
        get() = prefs.getString(KEY_THEME_MODE, THEME_SYSTEM) ?: THEME_SYSTEM
        set(value) {
            // Any string is stored unchecked. The getter substitutes THEME_SYSTEM only when the
            // key is absent, so an unknown stored value comes back as is.
            prefs.edit().putString(KEY_THEME_MODE, value).apply()
        }

    /**
     * Returns null whenever userToken is null or blank.
     */
    val sessionExpiresAt: Long?
        get() = if (!isLoggedIn) null else {
            // If the user is logged in but no positive issue time is stored, the getter saves the
            // current time, so reading this property can write to prefs and start the 30-day
            // window. For example, an issuedAt of 1,000,000 gives 2,593,000,000.
            val issuedAt = prefs.getLong(KEY_SESSION_ISSUED_AT, 0L).takeIf { it > 0 }
                ?: System.currentTimeMillis().also {
                    prefs.edit().putLong(KEY_SESSION_ISSUED_AT, it).apply()
                }
            issuedAt + SESSION_TTL_MS
        }

    val isPaired: Boolean get() = !deviceToken.isNullOrBlank()

    val isLoggedIn: Boolean get() = !userToken.isNullOrBlank()

    /**
     * Any value other than exactly "teacher" reads as "student", including a missing key or
     * "Teacher". The setter normalizes values the same way.
     */
    var userRole: String
        get() = prefs.getString(KEY_USER_ROLE, "student")?.takeIf { it == "teacher" } ?: "student"
        set(value) {
            prefs.edit().putString(KEY_USER_ROLE, if (value == "teacher") "teacher" else "student").apply()
        }

    val isTeacher: Boolean get() = userRole == "teacher"

    /** 上次保存的复习选项；从未保存过时返回 null。 */
    fun loadLastReviewOptions(): ReviewSettings? {
        // Only the mode key and the new-limit key mark options as saved; a stored initials value
        // alone still returns null.
        val hasReviewOptions = prefs.contains(KEY_REVIEW_LAST_MODE) ||
            prefs.contains(KEY_REVIEW_LAST_NEWLIMIT)
        if (!hasReviewOptions) return null
        // Missing initials are parsed as an empty string, and the third argument is always false.
        // A stored limit of 0 or less becomes null.
        return ReviewSettings(
            ReviewModes.sanitize(prefs.getString(KEY_REVIEW_LAST_MODE, null)),
            ReviewSettings.parseInitialsParam(
                prefs.getString(KEY_REVIEW_LAST_INITIALS, "")
            ),
            false,
            prefs.getInt(KEY_REVIEW_LAST_NEWLIMIT, 0).takeIf { it > 0 },
        )
    }

    fun saveLastReviewOptions(settings: ReviewSettings) {
        prefs.edit().apply {
            // The mode goes through ReviewModes.sanitize on write as well as on read.
            putString(KEY_REVIEW_LAST_MODE, ReviewModes.sanitize(settings.mode))
            putString(KEY_REVIEW_LAST_INITIALS, settings.initialsParam)
            val newLimit = settings.newLimit
            // A null limit removes the key instead of writing 0, so a load returns null for it.
            // All three changes share one editor and are applied together.
            if (newLimit == null) remove(KEY_REVIEW_LAST_NEWLIMIT)
            else putInt(KEY_REVIEW_LAST_NEWLIMIT, newLimit)
        }.apply()
    }

    /**
     * Reads 0 when never set.
     */
    var updateSnoozeUntil: Long
        get() = prefs.getLong(KEY_UPDATE_SNOOZE_UNTIL, 0L)
        set(value) {
            prefs.edit().putLong(KEY_UPDATE_SNOOZE_UNTIL, value).apply()
        }

    var updateDismissedVersion: String?
        get() = prefs.getString(KEY_UPDATE_DISMISSED, null)
        set(value) {
            prefs.edit().putString(KEY_UPDATE_DISMISSED, value).apply()
        }

    /**
     * Writes the token, label, email, role and issue time in one editor so they change together.
     * The role is normalized to "teacher" or "student", and issuedAt defaults to now, which starts
     * the expiry window. userId is not written here.
     */
    fun saveUserSession(
        token: String,
        label: String?,
        email: String? = null,
        role: String = "student",
        issuedAt: Long = System.currentTimeMillis(),
    ) {
        prefs.edit()
            .putString(KEY_USER_TOKEN, token)
            .putString(KEY_USER_LABEL, label)
            .putString(KEY_USER_EMAIL, email)
            .putString(KEY_USER_ROLE, if (role == "teacher") "teacher" else "student")
            .putLong(KEY_SESSION_ISSUED_AT, issuedAt)
            .apply()
    }

    /**
     * Removes the keys that saveUserSession writes, so isLoggedIn becomes false and
     * sessionExpiresAt returns null. The base address, theme, device pairing and userId stay.
     */
    fun clearUser() {
        prefs.edit()
            .remove(KEY_USER_TOKEN)
            .remove(KEY_USER_LABEL)
            .remove(KEY_USER_EMAIL)
            .remove(KEY_USER_ROLE)
            .remove(KEY_SESSION_ISSUED_AT)
            .apply()
    }

    /**
     * Drops only the device token and name, which makes isPaired false. The user session and all
     * other settings stay.
     */
    fun clear() {
        prefs.edit().remove(KEY_DEVICE_TOKEN).remove(KEY_DEVICE_NAME).apply()
    }
}
