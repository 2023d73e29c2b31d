package ai.cyber3.app

import ai.cyber3.engine.ThreatEngine
import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

// Refreshes the cached threat bundle in the background every 12 hours.
// WorkManager persists the job and retries it on failure.
class BundleSyncWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    /**
     * Any throwable, including a failed network call or cache write, becomes a retry rather than a
     * failure, so the periodic job is never cancelled by an error.
     */
    override suspend fun doWork(): Result = try {
        val cache = BundleCache(applicationContext)
        val engine = ThreatEngine(AndroidEdgeApi())
        // A null result means the server bundle is not newer than the cached version, so the cache
        // is left untouched.
        engine.refreshIfNewer(cache.version())?.let {
            check(cache.write(it.bytes, it.version)) { "bundle cache write failed" }
        }
        Result.success()
    } catch (e: Throwable) {
        Result.retry()
    }

    companion object {
        /**
         * Unique work name; every schedule call shares it, so only one periodic sync exists.
         */
        private const val NAME = "cyber3-bundle-sync"

        fun schedule(context: Context) {
            // The 12-hour period only runs while a network connection is available; a missed
            // window waits for connectivity.
            val request = PeriodicWorkRequestBuilder<BundleSyncWorker>(12, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            // Keep any existing pending sync instead of replacing it
            // on every call.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
