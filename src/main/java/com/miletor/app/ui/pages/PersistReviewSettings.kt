package com.miletor.app.ui.pages

import androidx.compose.runtime.MutableState
import com.miletor.app.data.AppContainer
import com.miletor.app.data.ReviewModes
import com.miletor.app.data.ReviewSettings
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// =========================================================================
// 复习选项持久化 —— 把新选项写回后端：
//   · 后端原样接受（fromServer=true）时，更新 review、写入 reviewPrefs（"上次保存的选项"），
//     提示已保存；
//   · 接口失败或字段不可用时，只提示「仅本机生效」。
// =========================================================================
internal suspend fun persistReviewSettings(
    container: AppContainer,
    savingOptions: MutableState<Boolean>,
    next: ReviewSettings,
    msg: MutableState<String?>,
    msgIsError: MutableState<Boolean>,
    review: MutableState<ReviewSettings>,
) {
    savingOptions.value = true
    // Any exception from the save call becomes null, so a failed request shows the local-only
    // notice instead of propagating.
    val saved = runCatching {
        container.settings.saveReviewSettings(next.mode, next.initialsParam)
    }.getOrNull()
    // Cleared before branching, so the flag drops whether or not the save succeeded.
    savingOptions.value = false
    when {
        // 接口失败
        saved == null -> note(
            msg, msgIsError,
            "选项已在本机生效；后端设置接口暂时没响应，进复习页仍按新选项出题。",
            true
        )
        // 接口返回了但不是后端数据：也只算没写上云端
        !saved.fromServer -> note(
            msg, msgIsError,
            "选项已在本机生效；后端设置字段暂时不可用，进复习页仍按新选项出题。",
            true
        )
        // 后端原样接受：记下最近一次保存的选项，提示已保存
        else -> {
            // review and reviewPrefs change only when the backend returns its own data. Both
            // notice branches leave them as they were.
            review.value = saved
            container.reviewPrefs.last = saved
            note(msg, msgIsError, "复习选项已保存：${saved.summary}", false)
        }
    }
}

/** Shows [text] in the caller's notice bar; [error] picks the caution colour. */
internal fun note(msg: MutableState<String?>, msgIsError: MutableState<Boolean>, text: String, error: Boolean) {
    msg.value = text
    msgIsError.value = error
}

/** Saves [newMode] with the letters in [selected] (keeping the batch size) in the background. */
internal fun persist(
    container: AppContainer,
    scope: CoroutineScope,
    review: MutableState<ReviewSettings>,
    savingOptions: MutableState<Boolean>,
    msg: MutableState<String?>,
    msgIsError: MutableState<Boolean>,
    newMode: String,
    selected: Set<String>,
) {
    val next = review.value.copy(mode = ReviewModes.sanitize(newMode), initials = ReviewSettings.normalizeInitials(selected))
    scope.launch { persistReviewSettings(container, savingOptions, next, msg, msgIsError, review) }
}

/** Flips [letter] in [selected], warns when the letter has no words, then persists the current mode. */
internal fun toggleLetter(
    selected: MutableState<Set<String>>,
    available: MutableState<Map<String, Int>>,
    msg: MutableState<String?>,
    msgIsError: MutableState<Boolean>,
    review: MutableState<ReviewSettings>,
    container: AppContainer,
    scope: CoroutineScope,
    savingOptions: MutableState<Boolean>,
    letter: String,
) {
    val key = letter.trim().lowercase(Locale.ROOT)
    selected.value = if (key in selected.value) selected.value - key else selected.value + key
    // An empty map means the counts are unknown, so no letter is flagged.
    if (available.value.isNotEmpty() && (available.value[key] ?: 0) <= 0) {
        note(msg, msgIsError, "该字母（${key.uppercase(Locale.ROOT)}）下还没有词，选了也会是空队列。", true)
    }
    persist(container, scope, review, savingOptions, msg, msgIsError, review.value.mode, selected.value)
}
