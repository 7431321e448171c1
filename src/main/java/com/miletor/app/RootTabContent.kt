/*
 * Shows the screen for the current tab and wires each screen's callbacks to the MutableState
 * holders passed in by the caller. Navigation and opening the review options happen only by
 * writing to those states, which the caller observes. Every tab switch writes both tab and barTab,
 * so the shown content and the bar's selected tab stay in step.
 */
package com.miletor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import com.miletor.app.data.AppContainer
import com.miletor.app.data.ReviewSettings
import com.miletor.app.data.UpdateInfo
import com.miletor.app.data.remote.QueueData
import com.miletor.app.ui.pages.DashboardScreen
import com.miletor.app.ui.pages.InputScreen
import com.miletor.app.ui.pages.ReviewScreen
import com.miletor.app.ui.pages.SettingsScreen
import com.miletor.app.ui.pages.WordPacksScreen
import com.miletor.app.ui.pages.WordsScreen

/** Content of the currently shown tab inside Root's animated tab switch. */
@Composable
internal fun AnimatedContentScope.RootTabContent(
    currentTab: Tab,
    container: AppContainer,
    showReviewOptions: MutableState<Boolean>,
    tab: MutableState<Tab>,
    reviewRound: MutableState<Int>,
    reviewOptions: MutableState<ReviewSettings?>,
    reviewPrefetched: MutableState<QueueData?>,
    barTab: MutableState<Tab>,
    loggedIn: MutableState<Boolean>,
    isTeacher: MutableState<Boolean>,
) {
    // Each of the six Tab constants has its own branch here, so a new constant needs one too.
    when (currentTab) {
        Tab.DASHBOARD -> {
            // Starting a review from the dashboard only raises the options flag; the last two
            // arguments are null and a lambda that ignores its UpdateInfo.
            DashboardScreen(
                container,
                { showReviewOptions.value = true },
                null,
                { _: UpdateInfo -> },
            )
        }
        Tab.INPUT -> {
            InputScreen(
                container,
                {},
                {
                    // Setting only tab or only barTab would let the content and the bar selection
                    // diverge.
                    tab.value = Tab.WORDS
                    barTab.value = Tab.WORDS
                },
            )
        }
        Tab.REVIEW -> {
            // A new review round restarts the review screen with fresh state.
            key(reviewRound.value) {
                // Read inside key, so each new round gets the options and prefetched queue current
                // at that time, null included.
                val optionsData = reviewOptions.value
                val prefetchedData = reviewPrefetched.value
                ReviewScreen(
                    container,
                    {
                        tab.value = Tab.DASHBOARD
                        barTab.value = Tab.DASHBOARD
                    },
                    optionsData,
                    prefetchedData,
                    { showReviewOptions.value = true },
                )
            }
        }
        Tab.WORDS -> {
            WordsScreen(container)
        }
        Tab.WORD_PACKS -> {
            WordPacksScreen(container)
        }
        Tab.SETTINGS -> {
            SettingsScreen(
                container,
                {
                    // Logout stores false for loggedIn, and clears the teacher flag so
                    // it cannot carry over to the next login.
                    loggedIn.value = false
                    isTeacher.value = false
                    // After logout, navigation returns to the dashboard.
                    tab.value = Tab.DASHBOARD
                    barTab.value = Tab.DASHBOARD
                },
            )
        }
    }
}
