/*
 * Holds one immutable snapshot of screen state: engine status and message, one CheckState per
 * check kind, watched entries, protection stats, VPN block count and scan progress, with defaults
 * describing the loading state.
 */
package ai.cyber3.app

data class UiState(
    val status: EngineStatus = EngineStatus.LOADING,
    val statusText: String = "Se încarcă protecția…",
    val indicatorCount: Int = 0,
    val scam: CheckState = CheckState(),
    val malware: CheckState = CheckState(),
    val pwd: CheckState = CheckState(),
    val num: CheckState = CheckState(),
    val breach: CheckState = CheckState(),
    val watched: List<MonitorStore.Entry> = emptyList(),
    val stats: ProtectionStats.Snapshot = ProtectionStats.Snapshot(0, 0, 0, 0, 0, 0),
    val vpnBlocked: Int = 0,
    val scanning: Boolean = false,
    val scanProgress: Float = 0f,
    val scanPhase: String = "",
    val scanResults: ScanResult? = null,
)
