/*
 * Draws two animated Compose visuals: a pulsing diamond mark and a circular score gauge.
 * Cyber3Mark drives a pulse value from an infinite transition that scales and fades an inner
 * diamond built by diamond(). ScoreRing restarts an Animatable from zero whenever score changes.
 * It reads that single value both to sweep the gold arc and to show the counting number beneath
 * it.
 */
package ai.cyber3.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------- Pulsuyan Cyber3 logosu (kırmızı elmas) ----------
@Composable
fun Cyber3Mark(modifier: Modifier = Modifier, markSize: Dp = 48.dp) {
    // The transition runs for as long as the mark is composed; pulse swings from 1 down to 0.55
    // over 1000 ms and back, repeating forever.
    val t = rememberInfiniteTransition(label = "mark")
    val pulse by t.animateFloat(
        initialValue = 1f, targetValue = 0.55f,
        animationSpec = infiniteRepeatable(tween(1000), RepeatMode.Reverse),
        label = "pulse"
    )
    Canvas(modifier = modifier.size(markSize)) {
        val w = size.minDimension
        // s is the center-to-vertex distance, 92% of half the side; for w = 100 px, s = 46 px.
        val s = w / 2 * 0.92f
        val c = Offset(w / 2f, w / 2f)
        val outer = diamond(c, s)
        // The wide translucent stroke is drawn before the narrow solid one so it reads as a glow
        // behind the outline.
        drawPath(outer, color = C3.Red.copy(alpha = 0.22f), style = Stroke(width = w * 0.14f, cap = StrokeCap.Round))
        drawPath(outer, color = C3.Red, style = Stroke(width = w * 0.07f, cap = StrokeCap.Round))
        // The inner filled diamond shrinks and fades together with pulse: with s = 46 px its
        // vertex distance goes from about 16.6 px at pulse 1 to about 9.1 px at pulse 0.55.
        val inner = diamond(c, s * 0.36f * pulse)
        drawPath(inner, color = C3.Red.copy(alpha = pulse))
    }
}

/**
 * Builds a closed square rotated 45 degrees, with its vertices r away from c at the top, right,
 * bottom and left.
 */
private fun diamond(c: Offset, r: Float): Path = Path().apply {
    moveTo(c.x, c.y - r)
    lineTo(c.x + r, c.y)
    lineTo(c.x, c.y + r)
    lineTo(c.x - r, c.y)
    close()
}

// ---------- Skor halkası ----------
@Composable
fun ScoreRing(
    score: Int,
    modifier: Modifier = Modifier,
    ringSize: Dp = 160.dp,
    label: String = "din 100"
) {
    val anim = remember { Animatable(0f) }
    // Keyed on score, so each new score cancels the running animation and replays it from 0 over
    // 1000 ms.
    LaunchedEffect(score) {
        anim.snapTo(0f)
        anim.animateTo(score.toFloat(), tween(1000, easing = FastOutSlowInEasing))
    }
    Box(modifier = modifier.size(ringSize), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(ringSize)) {
            val stroke = size.minDimension * 0.085f
            // Insetting the arc bounds by half the stroke keeps the thick stroke inside the
            // canvas.
            val inset = stroke / 2f
            drawArc(
                color = C3.CardLine, startAngle = 0f, sweepAngle = 360f, useCenter = false,
                topLeft = Offset(inset, inset), size = Size(size.width - stroke, size.height - stroke),
                style = Stroke(width = stroke, cap = StrokeCap.Round)
            )
            // The gold arc starts at 12 o'clock (-90 degrees) and sweeps clockwise in proportion
            // to the animated value; a score of 75 gives 270 degrees.
            drawArc(
                color = C3.Gold, startAngle = -90f, sweepAngle = 360f * (anim.value / 100f),
                useCenter = false, topLeft = Offset(inset, inset),
                size = Size(size.width - stroke, size.height - stroke),
                style = Stroke(width = stroke, cap = StrokeCap.Round)
            )
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // toInt truncates, so the number counts up through whole values as the arc fills.
            Text("${anim.value.toInt()}", color = C3.Gold, fontSize = 40.sp, fontWeight = FontWeight.Black)
            Text(label, color = C3.Muted, fontSize = 12.sp)
        }
    }
}
