package ai.cyber3.app

import ai.cyber3.stub.EdgeStandIn
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @get:Rule val setup = AppSetup()

    /**
     * The scan finishes on other threads, so ui.scam is read only after the main looper has been
     * run until checking is false.
     */
    private fun Cyber3ViewModel.scam(text: String): CheckState {
        onScamInput(text); scanScam(); waitFor { !ui.scam.checking }
        return ui.scam
    }

    @Test fun startLoadsTheEdgeBundleAndASecondStartDownloadsNothing() {
        val bundles = { EdgeStandIn.hits["/v1/bundle"] ?: 0 }
        val manifests = { EdgeStandIn.hits["/v1/manifest"] ?: 0 }
        val before = bundles()
        val vm = readyViewModel()
        assertEquals(str(R.string.status_ready), vm.ui.statusText)
        assertEquals(9, vm.ui.indicatorCount)
        // The bundle written to the cache carries the same version as the engine that was loaded.
        assertEquals(vm.engine.version, BundleCache(app).read()!!.version)
        assertEquals(before + 1, bundles())

        val asked = manifests()
        val second = Cyber3ViewModel(app)
        assertEquals(EngineStatus.READY, second.ui.status)   // from the cache, before the edge answers
        // First wait until the second view model has asked for the manifest. The sleep then gives
        // any download that request triggers time to happen, and waitFor { true } runs the looper
        // once, so an extra bundle request would be counted.
        waitFor { manifests() > asked }
        Thread.sleep(300); waitFor { true }
        assertEquals(before + 1, bundles())
    }

    @Test fun scamCheckUsesTheEngineAndTheHeuristics() {
        val vm = readyViewModel()
        val listed = vm.scam("Coletul tău te așteaptă: https://colet-posta-ro.top/plata")
        assertEquals(Verdict.DANGER, listed.verdict)
        assertTrue(listed.detail.startsWith(str(R.string.scam_lead_danger_ioc, "colet-posta-ro.top")))
        assertNull(listed.reportType)
        waitFor { !vm.ui.scam.aiPending }
        assertTrue(vm.ui.scam.aiExplanation!!.contains("colet-posta-ro.top"))

        // There is no link here, so only the urgency and payment wording can give DANGER, and no
        // AI request is started.
        val heuristics = vm.scam("URGENT: contul tău e blocat, plătește taxa cu cardul")
        assertEquals(Verdict.DANGER, heuristics.verdict)
        assertTrue(heuristics.detail.startsWith(str(R.string.scam_lead_danger)))
        assertFalse(heuristics.aiPending)

        // An unlisted link in prize wording gives SUSPECT and is offered for reporting as the raw
        // URL.
        val suspect = vm.scam("Ai câștigat! Detalii pe https://exemplu-premii.ro")
        assertEquals(Verdict.SUSPECT, suspect.verdict)
        assertEquals(listOf("url", "https://exemplu-premii.ro"), listOf(suspect.reportType, suspect.reportValue))

        // No link gives the no-link title, a plain link gives the safe title, and a well-known
        // shop domain is SAFE. The phishing count of 2 matches the two DANGER verdicts above.
        assertEquals(str(R.string.verdict_nolink_title), vm.scam("Ne vedem mâine la cină").lead)
        assertEquals(str(R.string.verdict_safe_title), vm.scam("Meniul e pe https://restaurant-bun.ro").lead)
        assertEquals(Verdict.SAFE, vm.scam("Comanda ta: https://www.amazon.co.uk/orders").verdict)
        assertEquals(2, ProtectionStats(app).snapshot().phishing)
    }

    /**
     * A listed link checked through the malware input counts as a malicious site and leaves the
     * phishing count at 0.
     */
    @Test fun maliciousLinkIsCountedAsAMaliciousSite() {
        val vm = readyViewModel()
        vm.onMalwareInput("http://free-prize.xyz/claim"); vm.scanMalware(); waitFor { !vm.ui.malware.checking }
        assertEquals(Verdict.DANGER, vm.ui.malware.verdict)
        assertTrue(vm.ui.malware.detail.startsWith(str(R.string.scam_lead_danger_ioc, "http://free-prize.xyz/claim")))
        assertEquals(1, vm.ui.stats.maliciousSites)
        assertEquals(0, vm.ui.stats.phishing)
    }

    /**
     * A listed number gives the scam title. A clean number is offered for reporting with its
     * spaces removed, for example "0722 123 456" becomes 0722123456. Text with no number gives the
     * invalid title.
     */
    @Test fun phoneNumberListedCleanOrUnparsable() {
        val vm = readyViewModel()
        fun check(n: String): CheckState { vm.onNumInput(n); vm.checkNumber(); waitFor { !vm.ui.num.checking }; return vm.ui.num }
        assertEquals(str(R.string.num_scam_title), check("+40 721 000 666").lead)
        val clean = check("0722 123 456")
        assertEquals(Verdict.SAFE, clean.verdict)
        assertEquals(listOf("phone", "0722123456"), listOf(clean.reportType, clean.reportValue))
        assertEquals(str(R.string.num_invalid_title), check("nu am număr").lead)
    }

    @Test fun reportIsSentOnceAndCanBeRetriedAfterAFailure() {
        val vm = readyViewModel()
        vm.onNumInput("0722 123 456"); vm.checkNumber(); waitFor { !vm.ui.num.checking }
        val sent = EdgeStandIn.reports.size
        EdgeStandIn.down = true
        vm.reportNum()
        assertTrue(vm.ui.num.reported)
        waitFor { !vm.ui.num.reported }
        EdgeStandIn.down = false
        // Two quick calls still add only one report.
        vm.reportNum(); vm.reportNum()
        waitFor { EdgeStandIn.reports.size > sent }
        Thread.sleep(300); waitFor { true }
        vm.reportNum()
        assertTrue(vm.ui.num.reported)
        assertEquals(sent + 1, EdgeStandIn.reports.size)
        val r = EdgeStandIn.reports.last()
        assertEquals(listOf("phone", "0722123456", "user report"), listOf(r.getString("type"), r.getString("value"), r.getString("note")))
    }

    @Test fun passwordRangeLookupAndStrength() {
        val vm = readyViewModel()
        fun check(p: String): CheckState { vm.onPwdInput(p); vm.checkPwd(); waitFor { !vm.ui.pwd.checking }; return vm.ui.pwd }
        assertEquals(str(R.string.pwd_compromised_detail, "48.213", str(R.string.pwd_medium)), check("parola123").detail)
        assertEquals(str(R.string.pwd_safe_detail, str(R.string.pwd_strong)), check("Cal-Verde!Munte42").detail)
        assertEquals(str(R.string.pwd_safe_detail, str(R.string.pwd_weak)), check("abc").detail)
        EdgeStandIn.down = true
        assertEquals(str(R.string.pwd_error_title), check("parola123").lead)
    }

    @Test fun emailBreachFoundCleanOrInvalid() {
        val vm = readyViewModel()
        fun check(e: String): CheckState { vm.onBreachInput(e); vm.checkBreach(); waitFor { !vm.ui.breach.checking }; return vm.ui.breach }
        val found = check("victima@exemplu.ro")
        assertEquals(Verdict.DANGER, found.verdict)
        assertEquals(str(R.string.breach_found_detail, 2) + "\n\n•  LinkedIn (2012)\n•  Adobe (2013)", found.detail)
        assertEquals(str(R.string.breach_clean_title), check("curat@exemplu.ro").lead)
        assertEquals(str(R.string.breach_invalid_title), check("nu-e-adresa").lead)
        EdgeStandIn.down = true
        assertEquals(str(R.string.breach_error_title), check("victima@exemplu.ro").lead)
    }

    @Test fun monitorKeepsEmailsAndTheWorkerAlertsOnlyWhenACountRises() {
        val vm = readyViewModel()
        // The address is trimmed and lowercased, and the invalid one is not added. A new entry
        // holds -1 until its first check stores 2.
        vm.onMonitorInput(" Victima@Exemplu.RO "); vm.addMonitor()
        vm.onMonitorInput("nu-e-adresa"); vm.addMonitor()
        assertEquals(listOf(MonitorStore.Entry("victima@exemplu.ro", -1)), vm.ui.watched)
        waitFor { vm.ui.watched.single().count == 2 }

        val store = MonitorStore(app)
        store.add("ion.popescu@exemplu.ro")            // no earlier count: the first check only records it
        store.setCount("victima@exemplu.ro", 1)        // one breach seen before, two now
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val nm = shadowOf(manager)
        val work = { runBlocking { TestListenableWorkerBuilder<BreachMonitorWorker>(app).build().doWork() } }
        assertEquals(ListenableWorker.Result.success(), work())
        assertEquals(1, nm.allNotifications.size)
        assertTrue(nm.allNotifications[0].extras.getCharSequence("android.text").toString().contains("victima@exemplu.ro"))
        assertEquals(1, store.getCount("ion.popescu@exemplu.ro"))
        // Cancelling clears the shadow's list, so the second run, which finds no higher counts,
        // can be seen to post nothing.
        manager.cancelAll()
        work()
        assertEquals(0, nm.allNotifications.size)

        vm.removeMonitor("victima@exemplu.ro")
        assertEquals(listOf("ion.popescu@exemplu.ro"), vm.ui.watched.map { it.email })
    }

    @Test fun deviceScanFindsListedSideloadedAndLockScreenIssues() {
        val pm = shadowOf(app.packageManager)
        // Installs fake packages through the shadow package manager. Only com.fake.bank gets an
        // APK file, and com.from.store is marked as installed from the Play Store.
        fun install(pkg: String, vararg perms: String, apk: File? = null) = pm.installPackage(PackageInfo().apply {
            packageName = pkg; requestedPermissions = arrayOf(*perms)
            applicationInfo = ApplicationInfo().also { it.packageName = pkg; it.sourceDir = apk?.path }
        })
        val apk = File(app.filesDir, "sample.apk").apply { writeText("cyber3 test sample: fake banking trojan\n") }
        install("com.fake.bank", apk = apk)
        install("com.side.loaded", "android.permission.SEND_SMS", "android.permission.READ_SMS")
        install("com.from.store", "android.permission.READ_SMS")
        pm.setInstallSourceInfo("com.from.store", "com.android.vending", "com.android.vending")
        val vm = readyViewModel()
        vm.startPhoneScan(); waitFor { !vm.ui.scanning }
        val res = vm.ui.scanResults!!
        val ids = res.issues.map { it.id }
        assertTrue(ids.containsAll(listOf("lockscreen", "mal_com.fake.bank", "risk_com.side.loaded")))
        assertFalse("risk_com.from.store" in ids)
        // Permissions are listed as read then send, though the package requested SEND_SMS first.
        assertTrue(res.issues.single { it.id == "risk_com.side.loaded" }.detail.endsWith("citire SMS, trimitere SMS."))
        // The patch issue depends on the emulated device, so its 12 points are subtracted only
        // when it appears.
        val patch = if ("patch" in ids) 12 else 0
        assertEquals(100 - 25 - 25 - 12 - patch, res.score)
        assertEquals(2, vm.ui.stats.riskyApps)

        (1..14).forEach { install("com.risky.app$it", "android.permission.READ_CONTACTS") }
        vm.startPhoneScan(); waitFor { !vm.ui.scanning }
        val capped = vm.ui.scanResults!!
        assertEquals(12 + 1, capped.issues.count { it.kind != IssueKind.DEVICE })
        assertEquals(str(R.string.issue_more_title, 4), capped.issues.last().title)
        assertEquals(0, capped.score)
    }

    @Test fun bundleSyncWorkerWritesTheCache() {
        assertNull(BundleCache(app).read())
        val result = runBlocking { TestListenableWorkerBuilder<BundleSyncWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        val cached = BundleCache(app).read()!!
        assertEquals(EdgeStandIn.bundle().toList(), cached.bytes.toList())
    }
}
