/*
 * Runs a local security scan: four device checks (lock screen, USB debugging, developer options,
 * security patch age), then a pass over every installed non-system app. Each app's APK is hashed
 * with SHA-256 and passed to the caller's hashCheck. A match is reported as malware, and other
 * apps can be flagged by device-admin, accessibility or sideload-plus-permission heuristics.
 * Progress goes to onProgress as a rising fraction, with a pace() delay at each step. The result
 * lists issues ordered by severity ordinal, with app issues capped, plus a score that counts every
 * issue found.
 */
package ai.cyber3.app

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Local, on-device security scan. Installed packages are hashed and each hash is
 * passed to the supplied hashCheck.
 */
class PhoneScan(private val context: Context) {

    /**
     * Cap on app issues listed in the result; any beyond it are folded into one summary entry, but
     * they still lower the score.
     */
    private val maxAppIssues = 12

    /**
     * Runs entirely on Dispatchers.IO. An exception thrown by hashCheck is caught and treated as
     * "no match", so a failing lookup never aborts the scan.
     */
    suspend fun run(
        hashCheck: suspend (sha256: String) -> Boolean,
        onProgress: (fraction: Float, detail: String) -> Unit = { _, _ -> },
    ): ScanResult = withContext(Dispatchers.IO) {
        val systemIssues = mutableListOf<SecurityIssue>()
        // Counts only the four device checks, not apps; apps are counted separately in
        // appsChecked.
        var checksRun = 0

        // --- System-level checks -------------------------------------------------------
        onProgress(0.08f, str(R.string.scan_p_lockscreen)); checksRun++; pace()
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (!km.isDeviceSecure) {
            systemIssues += SecurityIssue(
                id = "lockscreen",
                title = str(R.string.issue_lockscreen_title),
                detail = str(R.string.issue_lockscreen_detail),
                severity = Severity.HIGH, kind = IssueKind.DEVICE,
                fixIntent = intentOrNull(Settings.ACTION_SECURITY_SETTINGS),
                fixHint = str(R.string.issue_lockscreen_fix),
            )
        }

        onProgress(0.16f, str(R.string.scan_p_usb)); checksRun++; pace()
        // intSetting returns 0 when the setting can't be read, so an unreadable flag is treated as
        // off and raises no issue.
        if (intSetting(Settings.Global.ADB_ENABLED) == 1) {
            systemIssues += SecurityIssue(
                id = "adb",
                title = str(R.string.issue_adb_title),
                detail = str(R.string.issue_adb_detail),
                severity = Severity.MEDIUM, kind = IssueKind.DEVICE,
                fixIntent = intentOrNull(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS),
                fixHint = str(R.string.issue_adb_fix),
            )
        }

        onProgress(0.22f, str(R.string.scan_p_devopts)); checksRun++; pace()
        if (intSetting(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED) == 1) {
            systemIssues += SecurityIssue(
                id = "devoptions",
                title = str(R.string.issue_devopts_title),
                detail = str(R.string.issue_devopts_detail),
                severity = Severity.LOW, kind = IssueKind.DEVICE,
                fixIntent = intentOrNull(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS),
                fixHint = str(R.string.issue_devopts_fix),
            )
        }

        onProgress(0.28f, str(R.string.scan_p_patch)); checksRun++; pace()
        val patchAge = securityPatchAgeMonths()
        // Flags patches more than six months old; a null age (unparseable patch string) skips the
        // check instead of flagging it.
        if (patchAge != null && patchAge > 6) {
            systemIssues += SecurityIssue(
                id = "patch",
                title = str(R.string.issue_patch_title),
                detail = str(R.string.issue_patch_detail, patchAge),
                severity = Severity.MEDIUM, kind = IssueKind.DEVICE,
                fixIntent = intentOrNull(Settings.ACTION_SETTINGS),
                fixHint = str(R.string.issue_patch_fix),
            )
        }

        // --- App-level checks -----------------------------------------------------------
        val pm = context.packageManager
        // Admin and accessibility package sets are built once before the loop, so each app costs
        // only a set lookup.
        val admins = activeAdminPackages()
        val a11y = enabledAccessibilityPackages()
        val apps = installedUserApps(pm)

        val appIssues = mutableListOf<SecurityIssue>()
        var appsChecked = 0

        for (app in apps) {
            val index = appsChecked
            appsChecked++
            // Progress is reported (and paced) on every fifth app, starting with the first.
            if (index % 5 == 0) {
                // Spreads app progress over 0.30 to 0.96; with 100 apps, index 50 gives 0.30 +
                // 0.66 * 0.5 = 0.63. coerceAtLeast(1) avoids dividing by zero, though the loop
                // body never runs when the list is empty.
                val f = 0.30f + 0.66f * (index.toFloat() / apps.size.coerceAtLeast(1))
                onProgress(f.coerceAtMost(0.96f), str(R.string.scan_p_apps, appsChecked, apps.size))
                pace()
            }

            val pkg = app.packageName
            // If the label lookup throws, the package name is shown instead.
            val label = runCatching { pm.getApplicationLabel(app).toString() }.getOrDefault(pkg)
            // Any installer other than the Play Store package counts as sideloaded, including when
            // the installer can't be determined.
            val sideloaded = !isFromPlay(pm, pkg)

            // 1) Known-malware hash match (strongest signal)
            val hash = app.sourceDir?.let { sha256OfFile(it) }
            // The hash is null when sourceDir is null or the APK can't be read, and the malware
            // check is then skipped for that app.
            if (hash != null && runCatching { hashCheck(hash) }.getOrDefault(false)) {
                appIssues += SecurityIssue(
                    id = "mal_$pkg",
                    title = str(R.string.issue_malware_title, label),
                    detail = str(R.string.issue_malware_detail, label, pkg),
                    severity = Severity.HIGH, kind = IssueKind.APP_MALWARE,
                    fixIntent = uninstallIntent(pkg),
                    fixHint = str(R.string.issue_malware_fix),
                )
                // A malware hit ends this app's checks, so it never also gets a heuristic issue.
                continue
            }

            // 2) Heuristic risk (lower severity - flag for review)
            when {
                // The when takes only the first matching branch: an app that is both an active
                // admin and an accessibility service gets only the admin issue. Permissions are
                // inspected only for sideloaded apps that are neither.
                pkg in admins -> appIssues += SecurityIssue(
                    id = "admin_$pkg",
                    title = str(R.string.issue_admin_title, label),
                    detail = str(R.string.issue_admin_detail, label),
                    severity = Severity.MEDIUM, kind = IssueKind.APP_RISK,
                    fixIntent = intentOrNull(Settings.ACTION_SECURITY_SETTINGS),
                    fixHint = str(R.string.issue_verify),
                )
                pkg in a11y -> appIssues += SecurityIssue(
                    id = "a11y_$pkg",
                    title = str(R.string.issue_a11y_title, label),
                    detail = str(R.string.issue_a11y_detail, label),
                    severity = Severity.MEDIUM, kind = IssueKind.APP_RISK,
                    fixIntent = intentOrNull(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                    fixHint = str(R.string.issue_verify),
                )
                sideloaded -> {
                    val risky = dangerousPermissions(pm, pkg)
                    if (risky.isNotEmpty()) {
                        appIssues += SecurityIssue(
                            id = "risk_$pkg",
                            title = str(R.string.issue_risk_title, label),
                            detail = str(R.string.issue_risk_detail, label, risky.joinToString(", ")),
                            severity = Severity.MEDIUM, kind = IssueKind.APP_RISK,
                            fixIntent = appDetailsIntent(pkg),
                            fixHint = str(R.string.issue_risk_fix),
                        )
                    }
                }
            }
        }

        onProgress(0.99f, str(R.string.scan_p_score)); pace()

        // Cap app issues for reporting; sorted by severity.
        val sortedApps = appIssues.sortedBy { it.severity.ordinal }
        // After the first maxAppIssues entries, the summary entry is appended with LOW severity;
        // with 15 app issues, 12 are kept and the summary reports 3 more.
        val flaggedApps = sortedApps.take(maxAppIssues).toMutableList()
        if (sortedApps.size > maxAppIssues) {
            val extra = sortedApps.size - maxAppIssues
            flaggedApps += SecurityIssue(
                id = "more_apps",
                title = str(R.string.issue_more_title, extra),
                detail = str(R.string.issue_more_detail),
                severity = Severity.LOW, kind = IssueKind.APP_RISK,
                fixIntent = intentOrNull(Settings.ACTION_APPLICATION_SETTINGS),
                fixHint = str(R.string.issue_more_fix),
            )
        }

        // The summary entry is included here for display but left out of the score.
        val allIssues = (systemIssues + flaggedApps).sortedBy { it.severity.ordinal }
        // Scores the uncapped sortedApps list, so issues dropped from the display still lower the
        // score.
        val score = computeScore(systemIssues + sortedApps)

        ScanResult(
            score = score,
            issues = allIssues,
            appsScanned = appsChecked,
            checksRun = checksRun,
        )
    }

    /**
     * Each progress step waits 180 ms, so a scan takes at least the number of pace() calls times
     * 180 ms however fast the checks are.
     */
    private suspend fun pace() = delay(180)

    private fun str(id: Int, vararg args: Any?): String = context.getString(id, *args)

    /**
     * Subtracts 25, 12 or 5 per issue by severity from 100 and clamps to 0..100; one HIGH and two
     * MEDIUM issues give 100 - 25 - 24 = 51.
     */
    private fun computeScore(issues: List<SecurityIssue>): Int {
        var score = 100
        for (i in issues) {
            score -= when (i.severity) {
                Severity.HIGH -> 25
                Severity.MEDIUM -> 12
                Severity.LOW -> 5
            }
        }
        return score.coerceIn(0, 100)
    }

    /**
     * Keeps apps without FLAG_SYSTEM and excludes this app itself. If the query throws, the list
     * is empty and the scan reports zero apps.
     */
    private fun installedUserApps(pm: PackageManager): List<ApplicationInfo> =
        runCatching {
            pm.getInstalledApplications(0)
                .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 && it.packageName != context.packageName }
        }.getOrDefault(emptyList())

    private fun isFromPlay(pm: PackageManager, pkg: String): Boolean {
        return try {
            // From Android R onward, getInstallSourceInfo supplies the installer; older versions
            // use the deprecated getInstallerPackageName. A lookup failure returns false, so the
            // app is treated as sideloaded.
            val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(pkg).installingPackageName
            } else {
                @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg)
            }
            installer == "com.android.vending"
        } catch (t: Throwable) { false }
    }

    private fun dangerousPermissions(pm: PackageManager, pkg: String): List<String> {
        return try {
            val pi = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS)
            val requested = pi.requestedPermissions?.toSet() ?: emptySet()
            // Output follows HIGH_RISK_PERMS order and uses localized descriptions rather than
            // permission names; a null requestedPermissions array yields an empty list.
            HIGH_RISK_PERMS.filter { it.first in requested }.map { str(it.second) }
        } catch (t: Throwable) { emptyList() }
    }

    private fun activeAdminPackages(): Set<String> {
        return try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // activeAdmins may be null when no admin is active; that case and any exception give
            // an empty set.
            dpm.activeAdmins?.map { it.packageName }?.toSet() ?: emptySet()
        } catch (t: Throwable) { emptySet() }
    }

    private fun enabledAccessibilityPackages(): Set<String> {
        return try {
            val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            // The mask -1 sets every feedback-type bit, so enabled services of all feedback types
            // are returned. This app's own service is filtered out so it is never flagged.
            am.getEnabledAccessibilityServiceList(-1)
                .mapNotNull { it.resolveInfo?.serviceInfo?.packageName }
                .filter { it != context.packageName }
                .toSet()
        } catch (t: Throwable) { emptySet() }
    }

    private fun sha256OfFile(path: String): String? = try {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads the APK in 8 KiB chunks so large files are never fully loaded into memory; read
        // returns -1 at end of stream.
        FileInputStream(File(path)).use { fis ->
            val buf = ByteArray(8192); var n = fis.read(buf)
            while (n >= 0) { digest.update(buf, 0, n); n = fis.read(buf) }
        }
        // Produces 64 lowercase hex characters, two per digest byte; this is the form passed to
        // hashCheck.
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (t: Throwable) { null }

    /**
     * Tries Settings.Global first and falls back to Settings.Secure only if that throws; both
     * default to 0 when the key is absent.
     */
    private fun intSetting(key: String): Int = try {
        Settings.Global.getInt(context.contentResolver, key, 0)
    } catch (t: Throwable) {
        try { Settings.Secure.getInt(context.contentResolver, key, 0) } catch (t2: Throwable) { 0 }
    }

    /** Returns months since the security patch, or null if it can't be parsed. */
    private fun securityPatchAgeMonths(): Int? = try {
        // Only the leading year and month fields of SECURITY_PATCH are used. The day is ignored,
        // so age is measured in whole calendar months.
        val patch = Build.VERSION.SECURITY_PATCH
        val parts = patch.split("-")
        if (parts.size >= 2) {
            // Age is (nowYear*12 + nowMonth) - (patchYear*12 + patchMonth); a patch from month 3
            // read in month 10 of the same year gives 7, which run flags. Non-numeric fields throw
            // and yield null.
            val y = parts[0].toInt(); val m = parts[1].toInt()
            val now = java.util.Calendar.getInstance()
            // Calendar.MONTH is zero-based, hence the +1 to match the patch string's one-based
            // month.
            val ny = now.get(java.util.Calendar.YEAR); val nm = now.get(java.util.Calendar.MONTH) + 1
            (ny * 12 + nm) - (y * 12 + m)
        } else null
    } catch (t: Throwable) { null }

    /**
     * Fix intents are nullable, so each issue carries either a settings intent or no fix action.
     */
    private fun intentOrNull(action: String) = try { Intent(action) } catch (t: Throwable) { null }
    /**
     * Targets one app's system details screen through a package: URI.
     */
    private fun appDetailsIntent(pkg: String) = try {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))
    } catch (t: Throwable) { null }
    private fun uninstallIntent(pkg: String) = try {
        // ACTION_DELETE with a package: URI opens the system uninstall prompt for that app.
        Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg"))
    } catch (t: Throwable) { null }

    /**
     * Each pair maps a permission that marks a sideloaded app as risky to a string resource id for
     * its description.
     */
    private companion object {
        // Permission -> human description (resource id for i18n)
        private val HIGH_RISK_PERMS = listOf(
            "android.permission.READ_SMS" to R.string.perm_read_sms,
            "android.permission.RECEIVE_SMS" to R.string.perm_receive_sms,
            "android.permission.SEND_SMS" to R.string.perm_send_sms,
            "android.permission.REQUEST_INSTALL_PACKAGES" to R.string.perm_install,
            "android.permission.SYSTEM_ALERT_WINDOW" to R.string.perm_overlay,
            "android.permission.READ_CONTACTS" to R.string.perm_contacts,
        )
    }
}
