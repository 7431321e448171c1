/*
 * Either no prompt, or a prompt carrying the update info and whether it is mandatory.
 */
package com.miletor.app.data

sealed interface UpdatePromptDecision {
    data object NoPrompt : UpdatePromptDecision
    data class ShouldPrompt(val info: UpdateInfo, val isMandatory: Boolean) : UpdatePromptDecision
}
