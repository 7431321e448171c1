package com.miletor.app.data

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApkInstallerTest {
    @Test
    fun downloadIsKeptOnlyWhenItsSha256Matches() = runBlocking {
        val bytes = ByteArray(200_000) { (it % 251).toByte() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/app.apk") { ex ->
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val ctx = ApplicationProvider.getApplicationContext<Context>()
            val url = "http://127.0.0.1:${server.address.port}/app.apk"
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            var progress = 0
            val ok = ApkInstaller.downloadAndVerify(ctx, url, sha.uppercase()) { progress = it }
            assertTrue(ok is ApkInstaller.DownloadResult.Success)
            val file = (ok as ApkInstaller.DownloadResult.Success).apkFile
            assertArrayEquals(bytes, file.readBytes())
            assertEquals(100, progress)
            // handed to the installer as a content:// uri of this app's FileProvider
            ApkInstaller.launchInstall(ctx, file)
            val intent = shadowOf(ctx as Application).nextStartedActivity
            assertEquals("content://${ctx.packageName}.fileprovider/updates/${file.name}", intent.data.toString())
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

            val bad = ApkInstaller.downloadAndVerify(ctx, url, "0".repeat(64)) {}
            assertEquals(ApkInstaller.DownloadResult.Sha256Mismatch, bad)
            assertFalse(file.exists())

            val missing = ApkInstaller.downloadAndVerify(ctx, "http://127.0.0.1:${server.address.port}/none", sha) {}
            assertTrue(missing is ApkInstaller.DownloadResult.Failed)
        } finally {
            server.stop(0)
        }
    }
}
