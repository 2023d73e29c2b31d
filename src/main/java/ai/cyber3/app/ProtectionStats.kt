/*
 * Counts blocked threats per category in private shared preferences and reports them as a
 * snapshot. Reads and bumps first reset the today counter when the stored day key differs from the
 * current day, so it restarts on the first access of each new day. The total is the sum of the
 * four category counters.
 */
package ai.cyber3.app

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar

class ProtectionStats(context: Context) {
    data class Snapshot(
        val maliciousSites: Int,
        val phishing: Int,
        val riskyApps: Int,
        val deviceIssues: Int,
        val todayBlocked: Int,
        val totalBlocked: Int,
    )

    private val sp: SharedPreferences =
        context.getSharedPreferences("cyber3_stats", Context.MODE_PRIVATE)

    private fun todayKey(): Int {
        val c = Calendar.getInstance()
        /**
         * Day of year never exceeds 366, so year times 1000 plus it is unique per day.
         */
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR)
    }

    private fun rollDay() {
        val today = todayKey()
        if (sp.getInt("day", -1) != today) {
            sp.edit().putInt("day", today).putInt("today_blocked", 0).apply()
        }
    }

    fun snapshot(): Snapshot {
        rollDay()
        val m = sp.getInt("malicious_sites", 0)
        val p = sp.getInt("phishing", 0)
        val a = sp.getInt("risky_apps", 0)
        val d = sp.getInt("device_issues", 0)
        return Snapshot(m, p, a, d, sp.getInt("today_blocked", 0), m + p + a + d)
    }

    private fun bump(key: String, delta: Int = 1) {
        rollDay()
        sp.edit()
            .putInt(key, sp.getInt(key, 0) + delta)
            .putInt("today_blocked", sp.getInt("today_blocked", 0) + delta)
            .apply()
    }

    fun onMaliciousSite() = bump("malicious_sites")
    fun onPhishing() = bump("phishing")
    /**
     * Non-positive counts are skipped.
     */
    fun onRiskyApps(count: Int) { if (count > 0) bump("risky_apps", count) }
    fun onDeviceIssues(count: Int) { if (count > 0) bump("device_issues", count) }
}
