package com.dallero.blackboard

import com.dallero.blackboard.viewmodel.ProductRegistrationVM
import com.dallero.blackboard.webhook.RegistrationWebhookServer
import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * Starts the app: `mvn -q test-compile exec:java` runs this plain main(), which runs LaunchAppTest
 * under Robolectric (the host) and saves a PNG of each screen under target/screenshots.
 */
object LaunchApp {
    @JvmStatic
    fun main(args: Array<String>) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
        }
        // The registration webhook can't be had: the run points the app at the local stand-in.
        val webhook = RegistrationWebhookServer().start()
        System.setProperty(ProductRegistrationVM.WEBHOOK_URL_PROPERTY, webhook.url)
        val result = JUnitCore.runClasses(LaunchAppTest::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        println("${result.runCount - result.failureCount} passed, ${result.failureCount} failed")
        webhook.stop()
        // Robolectric leaves its non-daemon main thread running: exec:java would wait for it forever.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
