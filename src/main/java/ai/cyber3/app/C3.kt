/*
 * Holds the app's shared Compose palette, the rounded shape used for cards and a background
 * gradient built from the two background colors.
 */
package ai.cyber3.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object C3 {
    val BgTop = Color(0xFF0B2E63)
    val BgBottom = Color(0xFF061A3A)
    val Card = Color(0xFF123A78)
    val CardSoft = Color(0xFF0F2F63)
    val CardLine = Color(0xFF1E4C95)
    val Red = Color(0xFFFF0000)
    val RedPressed = Color(0xFFCC0000)
    val White = Color(0xFFFFFFFF)
    val Muted = Color(0xFF9FB3D1)
    /** Verdict levels: green for clean, amber for suspect, red for danger. */
    val Safe = Color(0xFF3DDC84)
    val Warn = Color(0xFFFF8A3D)
    /**
     * Uses the same opaque red value as Red, so both draw identically.
     */
    val Danger = Color(0xFFFF0000)
    val Gold = Color(0xFFFFC233)

    /**
     * The getter builds a new top-to-bottom gradient from BgTop to BgBottom on every read.
     */
    val BgBrush: Brush get() = Brush.verticalGradient(listOf(BgTop, BgBottom))
    val CardShape = RoundedCornerShape(18.dp)
}
