package ai.cyber3.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/** Persists the latest IOC bundle together with its version.
 *  Written atomically-ish (tmp → rename). */
class BundleCache(context: Context) {
    private val file = File(context.filesDir, "ioc-bundle.bin")
    private val sp: SharedPreferences =
        context.getSharedPreferences("cyber3_bundle", Context.MODE_PRIVATE)

    fun version(): String? = sp.getString("version", null)

    class Cached(val bytes: ByteArray, val version: String)

    fun read(): Cached? {
        // The version is saved only after the file, so a missing version means no usable bundle,
        // whatever the file holds.
        val v = sp.getString("version", null) ?: return null
        if (!file.exists()) return null
        return try { Cached(file.readBytes(), v) } catch (_: Throwable) { null }
    }

    /** Returns false when the bundle could not be saved. */
    fun write(bytes: ByteArray, version: String): Boolean {
        return try {
            val tmp = File(file.parentFile, "ioc-bundle.bin.tmp")
            tmp.writeBytes(bytes)
            // If the rename fails, the bundle is written directly, which can leave a partial file
            // if that write is interrupted.
            if (!tmp.renameTo(file)) { file.writeBytes(bytes); tmp.delete() }
            sp.edit().putString("version", version).apply()
            true
        } catch (_: Throwable) {
            // best-effort cache: the caller decides whether a failed write matters
            false
        }
    }
}
