package com.miletor.app.host

import com.miletor.stubs.StubServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric's runner with the stubs/ server started once per JVM on 127.0.0.1. The server and this
 * runner (not the rest of its package) are kept out of Robolectric's sandbox class loader, so every
 * test sees the same server; the app's default server address (TokenStore.DEFAULT_BASE) is pointed at
 * it through the system property miletor.defaultBase before the app starts.
 */
class StubbedRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        @JvmStatic
        val server: StubServer by lazy {
            StubServer.start().also { System.setProperty("miletor.defaultBase", it.baseUrl) }
        }
    }

    init {
        server
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.miletor.stubs")
            .doNotAcquireClass(StubbedRunner::class.java.name)
            .doNotAcquireClass(Companion::class.java.name)
            .build()
}
