/*
 * Checks that ApkInstaller.downloadAndVerify reports an HTTP error as a Failed result carrying the
 * status text, rather than throwing.
 */
package com.miletor.app.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApkInstallerTest {
    @Test
    fun aFailedDownloadIsReported() = runBlocking {
        // Port 0 picks a free port, and with no contexts registered the JDK server answers every
        // path with 404.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.start()
        try {
            val ctx = ApplicationProvider.getApplicationContext<Context>()
            val missing = ApkInstaller.downloadAndVerify(ctx, "http://127.0.0.1:${server.address.port}/none", "0".repeat(64)) {}
            assertEquals(ApkInstaller.DownloadResult.Failed("HTTP 404"), missing)
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0)
        }
    }
}
