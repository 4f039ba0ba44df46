package com.eldaren

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Starts each test as a fresh process: the manifest's providers are installed (androidx.startup
 * initialises WorkManager, as on a device), and the process-wide singletons that the reused sandbox
 * would otherwise carry over from the previous test are dropped.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val loader = sandbox.robolectricClassLoader
        fun static(className: String, field: String) =
            Class.forName(className, true, loader).getDeclaredField(field).apply { isAccessible = true }

        // The old databases are left open: the previous test's threads may still be closing on them.
        static("com.eldaren.services.StorageService", "instance").set(null, null)
        static("androidx.work.impl.WorkManagerImpl", "sDefaultInstance").set(null, null)
        static("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance").set(null, null)
        static("androidx.startup.AppInitializer", "sInstance").set(null, null)
        static("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance").set(null, null)

        val dataStore = static("com.eldaren.services.SettingsServiceKt", "settingsDataStore\$delegate").get(null)
        dataStore.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(dataStore, null)

        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
