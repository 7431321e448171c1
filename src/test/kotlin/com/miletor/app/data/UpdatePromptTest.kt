package com.miletor.app.data

import org.junit.Assert.assertEquals
import org.junit.Test

class UpdatePromptTest {
    private val info = UpdateInfo(latestVersion = "1.6.0", latestVersionCode = 160, notes = null, url = "http://x/app.apk")

    @Test
    fun snoozeAndDismissHideAnUpdateButNeverAMandatoryOne() {
        val now = 1_000_000L
        assertEquals(UpdatePromptDecision.ShouldPrompt(info, false), evaluateUpdatePrompt(info, "1.5.0", null, null, now))
        // snoozed until later, or this exact version dismissed: no prompt
        assertEquals(UpdatePromptDecision.NoPrompt, evaluateUpdatePrompt(info, "1.5.0", null, now + 1, now))
        assertEquals(UpdatePromptDecision.NoPrompt, evaluateUpdatePrompt(info, "1.5.0", "1.6.0", null, now))
        // an expired snooze or a dismissal of an older version prompts again
        assertEquals(UpdatePromptDecision.ShouldPrompt(info, false), evaluateUpdatePrompt(info, "1.5.0", "1.5.5", now - 1, now))
        // below the minimum supported version: mandatory despite snooze and dismissal
        val forced = info.copy(minSupported = "1.5.1")
        assertEquals(
            UpdatePromptDecision.ShouldPrompt(forced.copy(isMandatory = true), true),
            evaluateUpdatePrompt(forced, "1.5.0", "1.6.0", now + 1, now),
        )
    }
}
