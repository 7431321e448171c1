/*
 * Checks that installing 1.5.0 while minSupported is 1.5.1 gives a prompt with isMandatory set,
 * even with dismissal and snooze arguments that would otherwise hold it back.
 */
package com.miletor.app.data

import org.junit.Assert.assertEquals
import org.junit.Test

class UpdatePromptTest {
    @Test
    fun belowMinSupportedIsMandatoryDespiteSnoozeAndDismissal() {
        val now = 1_000_000L
        val forced = UpdateInfo(latestVersion = "1.6.0", latestVersionCode = 160, notes = null, url = "http://x/app.apk", minSupported = "1.5.1")
        assertEquals(
            UpdatePromptDecision.ShouldPrompt(forced.copy(isMandatory = true), true),
            evaluateUpdatePrompt(forced, "1.5.0", "1.6.0", now + 1, now),
        )
    }
}
