package com.miletor.app

import android.app.Application
import com.miletor.app.data.AppContainer
import com.miletor.app.ui.theme.AppThemeState

/**
 * Process-scoped singleton: holds the [AppContainer] for the whole app lifetime.
 *
 * Created in [onCreate] before any Activity, then started once via [AppContainer.start].
 */
class MiletorApp : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Theme state must be ready before container.start() and before MainActivity reads
        // AppThemeState.mode in its onCreate.
        AppThemeState.init(container.tokenStore)
        container.start()
    }

    companion object {
        /**
         * Throws ClassCastException if the process Application is not an MiletorApp.
         */
        fun from(app: Application): MiletorApp = app as MiletorApp
    }
}
