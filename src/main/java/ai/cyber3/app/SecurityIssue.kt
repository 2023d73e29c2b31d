package ai.cyber3.app

import android.content.Intent

/**
 * An empty fixHint goes with a missing fixIntent by default.
 */
data class SecurityIssue(
    val id: String,
    val title: String,
    val detail: String,
    val severity: Severity,
    val kind: IssueKind,
    val fixIntent: Intent? = null,
    val fixHint: String = "",
)
