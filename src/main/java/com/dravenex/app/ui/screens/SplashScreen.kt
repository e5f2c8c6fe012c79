/*
 * Shows a timed launch screen that fades its content in, pulses rings around a gradient icon tile,
 * and then hands control back through onFinished. One boolean state is flipped once inside a
 * launched effect, and that flip drives the appear animation. The appear value feeds the alpha and
 * scale of the background image and the alpha of the centred column. A separate infinite
 * transition drives the ring pulse, and after a fixed delay the effect calls onFinished so the
 * caller decides what comes next. SubjectChip renders the small pill labels under the title.
 */
package com.dravenex.app.ui.screens

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talverix.app.R
import kotlinx.coroutines.delay

private val Ivory = Color(0xFFFAF5F0)
private val Teal = Color(0xFF389E94)
private val Coral = Color(0xFFED735F)
private val Ink = Color(0xFF2E333D)

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // Starts false so the first frame composes with appear at 0; the effect then sets it true,
    // which makes the 700 ms fade play instead of starting at 1.
    var shown by remember { mutableStateOf(false) }
    val appear by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(700, easing = FastOutSlowInEasing),
        label = "appear"
    )
    // Runs as long as the screen stays in composition; 1400 ms per direction with Reverse gives a
    // 2800 ms cycle between 0.92 and 1.08.
    val infinite = rememberInfiniteTransition(label = "wave")
    val waveScale by infinite.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "waveScale"
    )

    // Keyed on Unit, so it runs once on entry and is cancelled if the screen leaves composition
    // before the delay ends, in which case onFinished is not called; it uses the onFinished from
    // the first composition.
    LaunchedEffect(Unit) {
        shown = true
        // 1650 ms leaves the content at full opacity for about 950 ms after the 700 ms fade
        // completes.
        delay(1650)
        onFinished()
    }

    // Children draw in order, so the image is at the bottom, the gradient wash is over it, and the
    // column is on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Ivory),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.splash_bg),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .alpha(0.85f + appear * 0.15f)
                .scale(1.03f - appear * 0.03f),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colorStops = arrayOf(
                            0f to Ivory.copy(alpha = 0.35f),
                            0.5f to Color.Transparent,
                            1f to Ivory.copy(alpha = 0.88f)
                        )
                    )
                )
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp)
                .alpha(appear),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Rings are 88, 124 and 160 dp, and each outer ring scales 0.02 less: at waveScale
                // 0.92 they sit at 0.92, 0.90 and 0.88, and at 1.08 they sit at 1.08, 1.06 and
                // 1.04. They are drawn before the tile, so the innermost ring (about 81 dp at its
                // low point) is partly covered by the 86 dp tile.
                repeat(3) { index ->
                    Box(
                        modifier = Modifier
                            .size((88 + index * 36).dp)
                            .scale(waveScale - index * 0.02f)
                            .border(
                                width = 1.5.dp,
                                brush = Brush.linearGradient(
                                    listOf(
                                        Teal.copy(alpha = 0.35f),
                                        Coral.copy(alpha = 0.22f)
                                    )
                                ),
                                shape = CircleShape
                            )
                    )
                }
                Box(
                    modifier = Modifier
                        .size(86.dp)
                        .clip(RoundedCornerShape(28.dp))
                        .background(
                            brush = Brush.linearGradient(listOf(Teal, Coral))
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.GraphicEq,
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = Color.White
                    )
                }
            }

            Spacer(Modifier.height(28.dp))
            Text(
                text = "听写助手",
                color = Ink,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "听得清 · 写得准",
                color = Ink.copy(alpha = 0.55f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(22.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                SubjectChip("语文", Teal)
                SubjectChip("英语", Coral)
            }
        }
    }
}

@Composable
private fun SubjectChip(title: String, tint: Color) {
    // Clip then background gives a pill-shaped fill, the border traces the same shape, and the
    // padding applied last sits inside both, so the fill covers the padded area around the text.
    Text(
        text = title,
        modifier = Modifier
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.78f))
            .border(1.dp, tint.copy(alpha = 0.18f), CircleShape)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        color = Ink.copy(alpha = 0.78f),
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
}
