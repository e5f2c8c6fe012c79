/*
 * Shared Compose building blocks that each screen draws with colours from AppTheme.palette, which
 * every function reads when it composes. The layout pieces (background, card, header and buttons)
 * wrap Material3 components with fixed shapes, sizes and spacing. The display pieces render
 * numbers, progress, word lists and short messages. No function holds state: values come in as
 * parameters and changes go out through callbacks such as onClick, onBack and onChange, so the
 * caller owns every value and must pass updated ones back in.
 */
package com.dravenex.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravenex.app.data.PlanWord
import com.dravenex.app.ui.theme.AppTheme

// ---------- 背景与卡片 ----------

@Composable
fun PageBackground(content: @Composable () -> Unit) {
    val p = AppTheme.palette
    Box(
        modifier = Modifier.background(p.voidBg),
    ) {
        // The glow is drawn before content, so it sits behind it. Box places children top-start by
        // default, so this is a 320dp corner patch fading from bloomA at 55% alpha to transparent.
        Box(
            modifier = Modifier.size(320.dp).background(
                Brush.radialGradient(listOf(p.bloomA.copy(alpha = 0.55f), Color.Transparent)),
            ),
        )
        // Drawn last, so it lies over the glow. The outer Box has no size of its own and takes the
        // size of its largest child.
        content()
    }
}

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val p = AppTheme.palette
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = p.panel,
        shadowElevation = 2.dp,
    ) {
        // fillMaxWidth is appended after the caller's modifier, so the card always spans the width
        // left after those modifiers. Children stack vertically inside 16dp of padding.
        Column(modifier = Modifier.padding(16.dp), content = { content() })
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = AppTheme.palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

// ---------- 导航/按钮 ----------

@Composable
fun PageHeader(
    title: String,
    subtitle: String,
    onBack: (() -> Unit)? = null,
) {
    val p = AppTheme.palette
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A back callback switches to a compact layout: an arrow beside a 20sp title. Without one,
        // a larger 26sp bold title stands alone. The subtitle looks the same in both layouts.
        if (onBack != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                    )
                }
                Text(title, color = p.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(subtitle, color = p.inkMuted, fontSize = 14.sp)
        } else {
            Text(title, color = p.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = p.inkMuted, fontSize = 14.sp)
        }
    }
}

@Composable
fun PrimaryButton(
    title: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val p = AppTheme.palette
    // The disabled container colour is the brand colour at 40% alpha, so a disabled button keeps
    // the brand hue but looks faded.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = p.brand, disabledContainerColor = p.brand.copy(alpha = 0.4f)),
    ) {
        Text(title, modifier = Modifier.padding(vertical = 6.dp), fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun SecondaryButton(
    title: String,
    onClick: () -> Unit,
) {
    val p = AppTheme.palette
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, p.brand.copy(alpha = 0.35f)),
    ) {
        Text(title, modifier = Modifier.padding(vertical = 6.dp), color = p.brand)
    }
}

// ---------- 数据展示 ----------

@Composable
fun RowScope.StatTile(
    value: String,
    label: String,
    accent: Color? = null,
) {
    val p = AppTheme.palette
    // The RowScope receiver is what allows weight(1f), so tiles in one Row split its width
    // equally. The function can only be called inside a Row. clip comes before background so the
    // fill follows the rounded corners, and padding comes last so it falls inside the fill.
    Column(
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(14.dp))
            .background(p.brandSoft)
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null accent falls back to the brand colour.
        Text(value, color = accent ?: p.brand, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(label, color = p.inkMuted, fontSize = 11.sp)
    }
}

@Composable
fun SettingStepperRow(
    title: String,
    value: Int,
    range: IntRange,
    step: Int = 1,
    unit: String = "",
    onChange: (Int) -> Unit,
) {
    val p = AppTheme.palette
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = p.ink, fontSize = 14.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The result is clamped and reported only if it changed. For example, with value 2,
            // step 5 and range 1..10, 2-5=-3 clamps to 1 and onChange(1) fires; at value 1 the
            // clamp gives 1 again, so nothing fires. If value starts outside the range, for
            // example 15, either button reports 10. An empty range makes coerceIn throw.
            StepperChip("-", onClick = {
                val next = (value - step).coerceIn(range)
                if (next != value) onChange(next)
            })
            // value is only displayed here; the row shows a new number only after the caller
            // applies onChange and recomposes.
            Text(
                "$value$unit",
                modifier = Modifier.padding(horizontal = 12.dp),
                color = p.brand,
                fontWeight = FontWeight.SemiBold,
            )
            StepperChip("+", onClick = {
                val next = (value + step).coerceIn(range)
                if (next != value) onChange(next)
            })
        }
    }
}

@Composable
private fun StepperChip(label: String, onClick: () -> Unit) {
    val p = AppTheme.palette
    // clickable comes after clip, so the press indication is confined to the circle.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(p.brandSoft)
            .border(1.dp, p.brand.copy(alpha = 0.20f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = p.brand, fontWeight = FontWeight.Bold) }
}

@Composable
fun BrandProgress(progress: Float) {
    val p = AppTheme.palette
    // Progress is clamped to 0..1, so 1.3 draws as a full bar and -0.2 as an empty one. A 99dp
    // corner radius on a 7dp bar gives fully round ends.
    LinearProgressIndicator(
        progress = { progress.coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth().height(7.dp).clip(RoundedCornerShape(99.dp)),
        color = p.brand,
        trackColor = p.brand.copy(alpha = 0.12f),
    )
}

@Composable
fun WordDetailList(words: List<PlanWord>) {
    val p = AppTheme.palette
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every word is composed at once in a plain Column with no keys, so the whole list is
        // built in one pass.
        words.forEach { w ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(p.brandSoft.copy(alpha = 0.6f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("${w.index}. ${w.word}", color = p.ink, fontWeight = FontWeight.SemiBold)
                    // An empty translation skips the second line instead of leaving a blank gap.
                    if (w.chinese.isNotEmpty()) {
                        Text(w.chinese, color = p.inkMuted, fontSize = 12.sp)
                    }
                }
                // A null correct shows no mark, true shows a ✓ in the ok colour, and false shows a
                // ✗ in the bad colour.
                w.correct?.let { ok ->
                    Text(if (ok) "✓" else "✗", color = if (ok) p.ok else p.bad, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
fun TechBadge(text: String) {
    val p = AppTheme.palette
    // The order clip, background, padding makes the pill hug the text plus its padding, so the
    // badge is as wide as its text.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(p.brand.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = p.brand,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun TechToast(text: String) {
    val p = AppTheme.palette
    // The padding in this modifier acts as an outer margin around the surface. The text is always
    // white on ink at 88% alpha, and showing or hiding the toast is left to the caller.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = p.ink.copy(alpha = 0.88f),
        shadowElevation = 6.dp,
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = Color.White,
            fontSize = 13.sp,
        )
    }
}
