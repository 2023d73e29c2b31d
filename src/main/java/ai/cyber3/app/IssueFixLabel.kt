/*
 * Renders the held security issue's fix hint as one semibold text, and is called with a RowScope
 * from a row.
 */
package ai.cyber3.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class IssueFixLabel(private val issue: SecurityIssue) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        Text(issue.fixHint, fontWeight = FontWeight.SemiBold)
    }
}
