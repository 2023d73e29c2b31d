package ai.cyber3.app

import android.content.Context
import android.content.SharedPreferences

/**
 * VPN active flag and blocked-requests counter, kept in their own
 * SharedPreferences file.
 */
object VpnState {
    internal fun sp(ctx: Context) =
        ctx.getSharedPreferences("cyber3_vpn", Context.MODE_PRIVATE)

    fun setActive(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("active", v).apply()
    fun isActive(ctx: Context): Boolean = sp(ctx).getBoolean("active", false)

    /** Bump the blocked-requests counter. */
    @Synchronized
    fun bump(ctx: Context) {
        val p = sp(ctx)
        // Synchronized, so concurrent bumps from the VPN's threads are all counted.
        // apply() writes to disk asynchronously.
        p.edit().putInt("blocked", p.getInt("blocked", 0) + 1).apply()
    }

    /**
     * Returns 0 until the first bump.
     */
    fun blocked(ctx: Context): Int = sp(ctx).getInt("blocked", 0)
}
