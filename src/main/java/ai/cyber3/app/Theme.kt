/*
 * Two composables give screens a shared look: one fills the available space with the C3 background
 * brush and draws the caller's content over it from the top-left corner, and the other renders the
 * two-colour wordmark at a font size the caller chooses.
 */
package ai.cyber3.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

/** Full-screen background painted with the app brush. */
@Composable
fun Cyber3Background(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes first, so fillMaxSize and the brush are added after anything the
    // caller passes.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(C3.BgBrush),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/** CYBER3 wordmark — red CYBER3, white .AI. */
@Composable
fun Cyber3Wordmark(fontSize: TextUnit, modifier: Modifier = Modifier) {
    Text(
        text = buildAnnotatedString {
            // Each pushStyle is closed by pop, so red covers only the first span and white only
            // the suffix.
            pushStyle(SpanStyle(color = C3.Red)); append("CYBER3"); pop()
            pushStyle(SpanStyle(color = C3.White)); append(".AI"); pop()
        },
        fontSize = fontSize,
        fontWeight = FontWeight.Black,
        modifier = modifier,
    )
}
