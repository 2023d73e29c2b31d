package ai.cyber3.app

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppSetup()).around(compose)

    private val vm get() = ViewModelProvider(compose.activity)[Cyber3ViewModel::class.java]

    private fun text(id: Int) = compose.onNodeWithText(str(id), substring = true, useUnmergedTree = true)

    @Test fun startsOnHomeWithTheEngineStatusAfterTheSplash() {
        text(R.string.app_tagline).assertExists()
        compose.waitUntil(20_000) { vm.ui.status == EngineStatus.READY }
        compose.mainClock.advanceTimeBy(2_000)
        text(R.string.home_protected).assertExists()
        text(R.string.status_ready).assertExists()
        compose.onNodeWithText(str(R.string.ioc_footer, 9)).assertExists()
        val sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("cyber3-bundle-sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, sync.state)
    }

    @Test fun homeOpensEachScreenAndBackReturns() {
        compose.mainClock.advanceTimeBy(2_000)
        val screens = listOf(
            R.string.hero_phone_title to R.string.phone_btn_scan, R.string.hero_scam_title to R.string.scam_btn,
            R.string.hero_malware_title to R.string.malware_btn, R.string.num_title to R.string.num_btn,
            R.string.pwd_title to R.string.pwd_btn, R.string.breach_title to R.string.breach_btn,
            R.string.mon_title to R.string.mon_add_btn, R.string.vpn_title to R.string.vpn_on,
        )
        for ((entry, button) in screens) {
            text(entry).performScrollTo().performClick()
            text(button).assertExists()
            text(R.string.back).performClick()
            text(R.string.dash_title).assertExists()
        }
        text(R.string.breach_title).performScrollTo().performClick()
        text(R.string.mon_banner_title).performScrollTo().performClick()
        assertEquals(Screen.MONITOR, vm.screen)
        text(R.string.mon_empty).assertExists()
    }

    @Test fun pinnedIdResolvesToItsText() {
        assertEquals(0x7f0a00e2, R.string.status_loading)
        assertEquals("Se încarcă baza de amenințări…", app.getString(R.string.status_loading))
    }
}

/** Text shared into the app is scanned on the scam screen once the engine is ready. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @get:Rule val setup = AppSetup()

    @Test fun sharedTextIsScannedOnTheScamScreen() {
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Plătește taxa vamală: https://colet-posta-ro.top/plata")
        val activity = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
        val vm = ViewModelProvider(activity)[Cyber3ViewModel::class.java]
        assertEquals(Screen.SCAM, vm.screen)
        waitFor { vm.ui.scam.verdict != Verdict.NONE && !vm.ui.scam.checking }
        assertEquals(Verdict.DANGER, vm.ui.scam.verdict)
        assertEquals(1, vm.ui.stats.phishing)
    }
}
