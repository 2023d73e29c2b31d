/*
 * Holds a device scan's outcome. The two counters split issues by kind, so together they always
 * equal issues.size.
 */
package ai.cyber3.app

/** Rezultatul scanării dispozitivului. */
data class ScanResult(
    val score: Int,
    val issues: List<SecurityIssue>,
    val appsScanned: Int,
    val checksRun: Int,
) {
    val deviceIssues: Int get() = issues.count { it.kind == IssueKind.DEVICE }
    val appIssues: Int get() = issues.count { it.kind != IssueKind.DEVICE }
}
