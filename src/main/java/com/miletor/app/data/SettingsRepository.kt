package com.miletor.app.data

import com.miletor.app.data.local.LocalStore
import com.miletor.app.data.remote.Api
import com.miletor.app.data.sync.SyncEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The review mode and review initials settings.
 * Responses are parsed leniently (snake_case: review_mode/review_initials; camelCase: reviewMode/reviewInitials).
 *
 * Local mode:
 *  • [loadReviewSettings] — local settings with a remote fallback, carrying over the hint limit (`newLimit`).
 *  • [saveReviewSettings] — a local write + a sync request.
 * Fallback (null store/sync) — remote behaviour.
 */
class SettingsRepository(
    private val api: () -> Api,
    private val store: LocalStore? = null,
    private val sync: SyncEngine? = null,
) {
    constructor(api: () -> Api) : this(api, null, null)

    suspend fun loadReviewSettings(): ReviewSettings = withContext(Dispatchers.IO) {
        // Without a local store every load is a plain remote fetch, and its errors propagate to
        // the caller.
        val s = store ?: return@withContext parse(unwrap(api().settings()))
        // Local settings feed the UI; the sync is requested in the background.
        val local = localSettings()
        sync?.requestSync("settings.load", SyncEngine.READ_REFRESH_MS)
        // Local values are already there, so the network is not awaited.
        if (local?.fromServer == true) {
            return@withContext local
        }
        // Without a network, local values (or the defaults) are returned at once.
        if (sync?.isNetworkAvailable() == false) {
            return@withContext local ?: ReviewSettings.DEFAULT
        }
        // A failed request or a failed unwrap is swallowed and falls back to local values, or to
        // DEFAULT when none are stored.
        runCatching { unwrap(api().settings()) }.getOrNull()?.let { obj ->
            val remote = parse(obj)
            val settingsMap = obj.asReviewSettingsMap()
            // An empty map is not applied, so a response without these fields leaves local
            // settings untouched.
            settingsMap.takeIf { it.isNotEmpty() }?.let {
                s.applyRemoteSettings(it, System.currentTimeMillis())
            }
            // The hint limit is local: carry it over.
            remote.copy(newLimit = local?.newLimit)
        } ?: local ?: ReviewSettings.DEFAULT
    }

    suspend fun saveReviewSettings(mode: String, initialsParam: String): ReviewSettings =
        withContext(Dispatchers.IO) {
            // Without a store the mode is sanitized before sending, but the initials string goes
            // out as given.
            val s = store ?: return@withContext parse(
                unwrap(
                    api().updateSettings(
                        JsonObject(
                            mapOf(
                                "review_mode" to JsonPrimitive(ReviewModes.sanitize(mode)),
                                "review_initials" to JsonPrimitive(initialsParam),
                            ),
                        )
                    )
                )
            )
            // Both keys share one timestamp, so they are recorded as a single change.
            val now = System.currentTimeMillis()
            val sanitized = ReviewModes.sanitize(mode)
            s.putSetting("review_mode", sanitized, now)
            s.putSetting("review_initials", initialsParam, now)
            sync?.requestSync("settings.save")
            ReviewSettings(sanitized, ReviewSettings.parseInitialsParam(initialsParam), true)
        }

    /** The local pair of settings, or null when neither is stored yet. */
    private suspend fun localSettings(): ReviewSettings? {
        val s = store ?: return null
        val mode = s.settingValue("review_mode")
        val initials = s.settingValue("review_initials")
        // If only one key is stored, the other is parsed from null and takes the sanitizers'
        // defaults.
        if (mode == null && initials == null) return null
        return ReviewSettings(
            ReviewModes.sanitize(mode),
            ReviewSettings.parseInitialsParam(initials),
            true,
        )
    }

    /**
     * Only the fields actually present in the response.
     */
    private fun JsonObject.asReviewSettingsMap(): Map<String, String> = buildMap {
        val mode = (pick("review_mode", "reviewMode") as? JsonPrimitive)?.contentOrNull
        // An array is joined into the stored string form; for example ["bw","sm"] becomes "bw,sm",
        // and elements that are not primitives are dropped.
        val initials = when (val e = pick("review_initials", "reviewInitials")) {
            is JsonArray -> e.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.joinToString(",")
            is JsonPrimitive -> e.contentOrNull
            else -> null
        }
        // A blank mode is not stored, but an empty initials string is, which replaces the stored
        // value.
        if (!mode.isNullOrBlank()) put("review_mode", mode)
        if (initials != null) put("review_initials", initials)
    }

    /**
     * Parses the settings map leniently. It may come:
     *   • flat: { "review_mode": "active", "review_initials": "bw,sm" }
     *   • with initials as an array: { "review_initials": ["bw","sm"] }
     *   • in camelCase: { "reviewMode": …, "reviewInitials": [...] }
     *   • wrapped: { "settings": {…} } / { "values": {…} } / { "patch": {…} }
     * Values are normalized by the sanitizers of [ReviewModes] and [ReviewSettings].
     */
    internal fun parse(obj: JsonObject): ReviewSettings {
        val modeRaw = obj.pick("review_mode", "reviewMode")
        val initialsRaw = obj.pick("review_initials", "reviewInitials")
        val initials = when (initialsRaw) {
            null -> emptySet()
            is JsonArray -> ReviewSettings.normalizeInitials(
                initialsRaw.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            )
            else -> ReviewSettings.parseInitialsParam((initialsRaw as? JsonPrimitive)?.contentOrNull)
        }
        return ReviewSettings(
            ReviewModes.sanitize((modeRaw as? JsonPrimitive)?.contentOrNull),
            initials,
            modeRaw != null || initialsRaw != null,
        )
    }

    private fun JsonObject.pick(vararg names: String): JsonElement? {
        // Top-level keys win over wrappers, and JSON null counts as absent, so lookup continues to
        // the next name or wrapper.
        for (n in names) this[n]?.takeIf { it !is JsonNull }?.let { return it }
        // Wrappers of different versions.
        for (wrap in listOf("settings", "values", "patch")) {
            val obj = this[wrap] as? JsonObject ?: continue
            for (n in names) obj[n]?.takeIf { it !is JsonNull }?.let { return it }
        }
        return null
    }
}
