/*
 * Launcher (the host's part, not the app's): starts the edge stand-in, initializes WorkManager as
 * the startup provider does on a device, and runs MainActivity under Robolectric until the engine
 * has loaded. Run it with: mvn -B test -Dtest=Launcher [-Dshare="text shared into the app"]
 */
package ai.cyber3.stub

import ai.cyber3.app.Cyber3ViewModel
import ai.cyber3.app.EngineStatus
import ai.cyber3.app.MainActivity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test fun run() {
        EdgeStandIn.start()
        WorkManager.initialize(ApplicationProvider.getApplicationContext(), Configuration.Builder().build())
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("share")?.let { intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it) }
        // The app's logo pulses forever: frames run only as the clock is advanced below.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val vm = ViewModelProvider(activity)[Cyber3ViewModel::class.java]
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end && (vm.ui.status == EngineStatus.LOADING || vm.ui.scam.checking || vm.ui.scam.aiPending)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16)); Thread.sleep(20)
        }
        repeat(150) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16)); Thread.sleep(15) }
        println("Cyber3: ${vm.ui.statusText} | indicatori: ${vm.ui.indicatorCount} | ecran: ${vm.screen}")
        if (vm.ui.scam.verdict.name != "NONE") println("Verdict: ${vm.ui.scam.lead}\n${vm.ui.scam.detail}\nAI: ${vm.ui.scam.aiExplanation}")
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/cyber3.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Ecran salvat: ${out.absolutePath}")
    }
}
