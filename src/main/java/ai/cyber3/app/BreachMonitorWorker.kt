/*
 * This WorkManager job compares each email in MonitorStore against its current breach count from
 * BreachApi. It notifies only on a rise, then stores the new count. schedule enqueues the job
 * under a unique name with KEEP, so repeated calls leave an existing schedule in place. When an
 * email's count is unknown (null), that email is skipped and its stored baseline stays unchanged.
 */
package ai.cyber3.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Recurring breach monitoring: re-checks each monitored email every ~12h
 *  and notifies only when the breach count INCREASES since the last seen value. */
class BreachMonitorWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val store = MonitorStore(applicationContext)
        store.emails().forEach { email ->
            val current = BreachApi.count(email) ?: return@forEach // unknown → no false alarm
            val last = store.getCount(email)
            // Only a non-negative stored count acts as a baseline. For example, last 3 and current
            // 5 notifies, while last 5 and current 5 does not.
            if (last >= 0 && current > last) notify(email)
            // The count is stored even when it drops, so a later rise back to the old value
            // notifies again.
            store.setCount(email, current)
        }
        // Success is returned even when emails were skipped, so nothing is retried before the next
        // period.
        return Result.success()
    }

    private fun notify(email: String) {
        val ctx = applicationContext
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, ctx.getString(R.string.mon_notif_channel), NotificationManager.IMPORTANCE_HIGH))
        val text = ctx.getString(R.string.mon_notif_text, email)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(ctx.getString(R.string.mon_notif_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The id comes from the email's hash, so a repeat alert for the same email replaces the
        // earlier one. runCatching drops failures such as missing notification permission.
        runCatching { NotificationManagerCompat.from(ctx).notify(email.hashCode(), n) }
    }

    companion object {
        private const val CHANNEL = "breach"

        fun schedule(ctx: Context) {
            // The job runs every 12 hours and only while a network connection is available.
            val req = PeriodicWorkRequest.Builder(BreachMonitorWorker::class.java, 12, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "cyber3-breach-monitor", ExistingPeriodicWorkPolicy.KEEP, req
            )
        }
    }
}
