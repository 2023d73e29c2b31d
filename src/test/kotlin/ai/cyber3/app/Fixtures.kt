package ai.cyber3.app

import ai.cyber3.stub.EdgeStandIn
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Each call returns the Robolectric application of the running test, so state set on it does not
 * carry over between tests.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

/** The edge stand-in up and answering, and WorkManager initialized as the startup provider would. */
class AppSetup : ExternalResource() {
    override fun before() {
        EdgeStandIn.start()
        EdgeStandIn.down = false
        // SynchronousExecutor runs each enqueued worker on the enqueuing thread, so its effects
        // are visible as soon as enqueue returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
}

/** Runs the main looper until the condition holds; the network calls run on their own threads. */
fun waitFor(what: () -> Boolean) {
    // Fails with "timed out" after 20 s instead of hanging the build.
    val end = System.currentTimeMillis() + 20_000
    while (!what()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Results posted back from network threads apply only when the main looper runs, so it is
        // idled on every pass.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Blocks until the engine reports READY, failing after 20 s.
 */
fun readyViewModel(): Cyber3ViewModel = Cyber3ViewModel(app).also { vm -> waitFor { vm.ui.status == EngineStatus.READY } }
