/*
 * Shows a captured photo with its OCR word boxes so the user can choose which words to keep, then
 * returns the chosen texts through onConfirm. The boxes are copied into a snapshot state list that
 * every edit path changes by index: tap toggles, drag rectangles, the auto button, the clear link
 * and the chip row. selectedWords is recomputed from that list and feeds the header count, the
 * chips and the confirm button. The image and the Canvas overlay share one graphicsLayer, so zoom
 * and pan move picture and boxes together while box geometry stays in unscaled layout coordinates.
 */
package com.dravenex.app.ui.screens

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravenex.app.data.DictionaryService
import com.dravenex.app.data.WordItem
import com.dravenex.app.service.OcrWordBox
import com.dravenex.app.service.WordSelectHeuristics
import com.dravenex.app.ui.components.PrimaryButton
import com.dravenex.app.ui.theme.AppTheme
import kotlin.math.abs

/**
 * 拍照后的精细选词界面：点选、画框圈选、画框移除、双指/按钮缩放。
 */
@Composable
fun PhotoWordSelectScreen(
    bitmap: Bitmap,
    initialBoxes: List<OcrWordBox>,
    dictionary: List<WordItem>,
    onConfirm: (List<String>) -> Unit,
    onCancel: () -> Unit,
    /** 顺时针旋转 90°；为空则不展示旋转按钮 */
    onRotateCw90: (() -> Unit)? = null
) {
    val p = AppTheme.palette
    // Seeded once from initialBoxes; edits replace elements with copies so the snapshot list
    // notifies readers, and the caller's list is never written to.
    val boxes = remember { mutableStateListOf<OcrWordBox>().apply { addAll(initialBoxes) } }
    var tool by remember { mutableStateOf(SelectTool.TAP) }
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Both drag points are null unless a rectangle drag is in progress; drawWordBoxes only paints
    // the rubber band when both are set.
    var dragStart by remember { mutableStateOf<Offset?>(null) }
    var dragCurrent by remember { mutableStateOf<Offset?>(null) }

    // Kept as a float state object rather than a delegated var because the gesture callback, the
    // zoom buttons and the graphicsLayer block all read and write it directly.
    val scale = remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }

    // Runs on first composition and again whenever the photo's dimensions or the box list change,
    // for example after the caller rotates the image, restoring the new boxes and dropping any
    // zoom left from the old picture.
    LaunchedEffect(bitmap.width, bitmap.height, initialBoxes) {
        boxes.clear()
        boxes.addAll(initialBoxes)
        scale.floatValue = 1f
        offset = Offset.Zero
    }

    // System back behaves exactly like the cancel button.
    BackHandler(onBack = onCancel)

    // The rectangle the bitmap occupies inside the canvas, handed to viewRect and normRect for
    // mapping between box coordinates and view pixels. It is rebuilt only when the canvas or
    // bitmap size changes, and canvasSize starts as zero until the first onSizeChanged.
    val drawRect = remember(canvasSize, bitmap.width, bitmap.height) {
        WordSelectHeuristics.aspectFitDrawRect(bitmap.width.toFloat(), bitmap.height.toFloat(), canvasSize.width.toFloat(), canvasSize.height.toFloat())
    }

    // Pinch zoom is clamped to 1x..5x. Near 1x (up to 1.01) the pan is reset so the unzoomed image
    // sits centred. Otherwise the pan delta is added as is; only the zoom buttons pass the offset
    // through clampOffset.
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        val newScale = (scale.floatValue * zoomChange).coerceIn(1f, 5f)
        scale.floatValue = newScale
        if (newScale <= 1.01f) {
            offset = Offset.Zero
        } else {
            offset += panChange
        }
    }

    // Keyed on a fresh copy of the list, so any toggle changes the key and forces recomputation.
    val selectedWords = remember(boxes.toList()) {
        val seen = mutableSetOf<String>()
        // Keeps selected boxes in list order, dropping any whose normalizedKey is shorter than 2
        // characters and any whose key was already seen. Two selected boxes sharing one key yield
        // only the first box's text, so one chip and one confirmed word.
        boxes.filter { it.selected }.mapNotNull { box ->
            val k = box.normalizedKey
            if (k.length < 2 || !seen.add(k)) null else box.text
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(p.voidBg)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onCancel) {
                Text("取消", color = p.inkMuted)
            }
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("圈选词条", color = p.ink, fontWeight = FontWeight.SemiBold)
                Text(
                    "已选 ${selectedWords.size} · 检出 ${boxes.size}",
                    color = p.inkMuted,
                    fontSize = 11.sp
                )
            }
            // Replaces the whole list with whatever reapplyAutoSelection returns for the current
            // boxes and dictionary, discarding manual toggles.
            TextButton(
                onClick = {
                    val next = WordSelectHeuristics.reapplyAutoSelection(boxes, dictionary)
                    boxes.clear()
                    boxes.addAll(next)
                }
            ) {
                Text("自动圈", color = p.brand, fontWeight = FontWeight.SemiBold)
            }
            // The rotate action is offered only when the caller supplies a handler.
            if (onRotateCw90 != null) {
                TextButton(onClick = onRotateCw90) {
                    Text("转正90°", color = p.brand, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Switching to tap also drops any half-finished drag so no stale rubber band is drawn.
            ToolChip(
                title = "点选",
                active = tool == SelectTool.TAP,
                brand = p.brand,
                onClick = {
                    tool = SelectTool.TAP
                    dragStart = null
                    dragCurrent = null
                }
            )
            ToolChip(
                title = "画框圈选",
                active = tool == SelectTool.DRAW_SELECT,
                brand = p.brand,
                onClick = { tool = SelectTool.DRAW_SELECT }
            )
            ToolChip(
                title = "画框移除",
                active = tool == SelectTool.DRAW_REMOVE,
                brand = p.brand,
                onClick = { tool = SelectTool.DRAW_REMOVE }
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = "清空",
                modifier = Modifier
                    .clickable {
                        // Deselects every box by writing a copy back into each index; the box
                        // count stays the same.
                        for (i in boxes.indices) {
                            boxes[i] = boxes[i].copy(selected = false)
                        }
                    }
                    .padding(8.dp),
                color = p.bad,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(Modifier.height(8.dp))

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.Black.copy(alpha = 0.04f))
                .onSizeChanged { canvasSize = it }
        ) {
            // Image and Canvas sit inside this one layer, so scale and translation apply to both
            // and the boxes stay aligned with the pixels they mark.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = scale.floatValue
                        scaleY = scale.floatValue
                        translationX = offset.x
                        translationY = offset.y
                    }
                    .transformable(transformState)
            ) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(tool, drawRect, boxes.size, scale.floatValue) {
                            when (tool) {
                                // In tap mode a single tap toggles the smallest box under the
                                // finger.
                                SelectTool.TAP -> detectTapGestures { toggleAt(it, drawRect, boxes) }
                                // Both rectangle tools share one detector; they differ only in the
                                // flag passed to selectIntersecting and in the overlay colour.
                                SelectTool.DRAW_SELECT, SelectTool.DRAW_REMOVE -> detectDragGestures(
                                    onDragStart = { start ->
                                        dragStart = start
                                        dragCurrent = start
                                    },
                                    onDrag = { change, _ ->
                                        dragCurrent = change.position
                                        change.consume()
                                    },
                                    onDragEnd = {
                                        val s = dragStart
                                        val e = dragCurrent
                                        dragStart = null
                                        dragCurrent = null
                                        if (s != null && e != null) {
                                            // Sorting the corners with min and max lets a drag in
                                            // any direction give a valid rectangle: a drag from
                                            // (300,200) to (100,50) becomes left 100, top 50,
                                            // right 300, bottom 200.
                                            val left = minOf(s.x, e.x)
                                            val top = minOf(s.y, e.y)
                                            val right = maxOf(s.x, e.x)
                                            val bottom = maxOf(s.y, e.y)
                                            val viewRect = RectF(left, top, right, bottom)
                                            // A rectangle at most 8 px wide or tall is treated as
                                            // a tap at the end point. Dragging from (100,100) to
                                            // (105,200) is only 5 px wide, so it toggles the box
                                            // under (105,200) instead of selecting a thin strip.
                                            if (viewRect.width() <= 8f || viewRect.height() <= 8f) {
                                                toggleAt(e, drawRect, boxes)
                                            } else {
                                                // Converts the drawn rectangle through drawRect so
                                                // it can be compared with the boxes' normalized
                                                // rectangles. The third argument is true for select
                                                // and false for remove.
                                                val norm = WordSelectHeuristics.normRect(viewRect, drawRect)
                                                WordSelectHeuristics.selectIntersecting(
                                                    boxes,
                                                    norm,
                                                    tool == SelectTool.DRAW_SELECT
                                                )
                                            }
                                        }
                                    },
                                    onDragCancel = {
                                        dragStart = null
                                        dragCurrent = null
                                    }
                                )
                            }
                        }
                ) {
                    // Reads scale, the drag points and tool here so the overlay redraws when any
                    // of them change.
                    drawWordBoxes(boxes, drawRect, p.brand, p.bad, scale.floatValue, dragStart, dragCurrent, tool)
                }
            }

            Column(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each press steps zoom by 0.4 within 1x..5x, so reaching 5x from 1x takes 10
                // presses. The offset is then clamped to the new scale.
                ZoomButton(icon = Icons.Default.Add, brand = p.brand) {
                    scale.floatValue = (scale.floatValue + 0.4f).coerceIn(1f, 5f)
                    offset = clampOffset(canvasSize, offset, scale.floatValue)
                }
                ZoomButton(icon = Icons.Default.Remove, brand = p.brand) {
                    scale.floatValue = (scale.floatValue - 0.4f).coerceIn(1f, 5f)
                    // Zooming back down to about 1x recentres the image; any larger scale keeps
                    // the pan, clamped.
                    offset = if (scale.floatValue <= 1.01f) Offset.Zero else clampOffset(canvasSize, offset, scale.floatValue)
                }
                // The reset link is shown only while zoomed past 1.01x.
                if (scale.floatValue > 1.01f) {
                    Text(
                        text = "复位",
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.92f))
                            .clickable {
                                scale.floatValue = 1f
                                offset = Offset.Zero
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = p.brandDeep,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // Shows zoom as a whole percentage, truncated: 1.4x reads 140%.
            Text(
                "双指缩放 · ${(scale.floatValue * 100).toInt()}%",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(10.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 11.sp
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("已圈选", color = p.ink, fontWeight = FontWeight.SemiBold)
                Text("点标签可移除", color = p.inkMuted, fontSize = 11.sp)
            }
            Spacer(Modifier.height(8.dp))
            // Empty-state hint; in this state the confirm button is also disabled.
            if (selectedWords.isEmpty()) {
                Text("还没有圈选。可放大后点选，或画框圈选单词/短语。", color = p.inkMuted, fontSize = 12.sp)
            } else {
                Row(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    for (word in selectedWords) {
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(p.brand.copy(alpha = 0.12f))
                                .clickable {
                                    // Compares DictionaryService.normalize(word) with each box's
                                    // normalizedKey, so every box folded into this one chip is
                                    // deselected together, not only the box whose text is shown.
                                    val key = DictionaryService.normalize(word)
                                    for (i in boxes.indices) {
                                        if (boxes[i].normalizedKey == key) {
                                            boxes[i] = boxes[i].copy(selected = false)
                                        }
                                    }
                                }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                word,
                                color = p.brandDeep,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "移除",
                                modifier = Modifier.height(14.dp),
                                tint = p.brandDeep
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                when (tool) {
                    SelectTool.TAP -> "点选：点击词条框切换。支持英文单词与短语；可双指或右下角按钮放大。"
                    SelectTool.DRAW_SELECT -> "画框圈选：拖出矩形，框内词条全部选中。可先放大再画。"
                    SelectTool.DRAW_REMOVE -> "画框移除：拖出矩形，框内词条取消选中。"
                },
                color = p.inkMuted,
                fontSize = 11.sp
            )
            Spacer(Modifier.height(10.dp))
            // Label count and the second argument both come from selectedWords, so confirming
            // passes the same deduplicated texts shown in the chips.
            PrimaryButton(
                "确认 ${selectedWords.size} 个词条",
                selectedWords.isNotEmpty(),
                { onConfirm(selectedWords) }
            )
        }
    }
}

/**
 * Bounds the pan so the zoomed image cannot be dragged far off the canvas. Below 1.01x, or before
 * the canvas has been measured, it returns zero. The limit is half the extra width or height
 * created by zooming plus 80 px: a 1000 px wide canvas at 2x gives maxX = 1000 * 1 / 2 + 80 = 580.
 */
private fun clampOffset(canvasSize: IntSize, raw: Offset, s: Float): Offset {
    if (s <= 1.01f || canvasSize.width == 0) return Offset.Zero
    val maxX = (canvasSize.width * (s - 1f) / 2f + 80f)
    val maxY = (canvasSize.height * (s - 1f) / 2f + 80f)
    return Offset(raw.x.coerceIn(-maxX, maxX), raw.y.coerceIn(-maxY, maxY))
}

/**
 * Paints every box and, for the rectangle tools, the drag rectangle onto the shared layer, with
 * coordinates in the same unscaled space as the pointer positions.
 */
private fun DrawScope.drawWordBoxes(
    boxes: List<OcrWordBox>,
    drawRect: RectF,
    brandColor: Color,
    badColor: Color,
    scale: Float,
    dragStart: Offset?,
    dragCurrent: Offset?,
    tool: SelectTool
) {
    for (box in boxes) {
        val view = WordSelectHeuristics.viewRect(box.normalizedRect, drawRect)
        val fill = if (box.selected) brandColor.copy(alpha = 0.28f) else Color.Black.copy(alpha = 0.06f)
        val stroke = if (box.selected) brandColor else Color.White.copy(alpha = 0.75f)
        // Stroke width is divided by the layer scale so outlines keep roughly constant thickness
        // on screen. A selected box at 2.5x is drawn 2 px wide and appears about 5 px after
        // scaling; the floor of 1 keeps the width from growing.
        val strokeW = (if (box.selected) 5f else 2.5f) / scale.coerceAtLeast(1f)
        drawRect(fill, Offset(view.left, view.top), Size(view.width(), view.height()))
        drawRect(stroke, Offset(view.left, view.top), Size(view.width(), view.height()), style = Stroke(strokeW))
    }
    val s = dragStart
    val e = dragCurrent
    // The rubber band is drawn only while both drag points exist and a rectangle tool is active;
    // red marks removal, the brand colour marks selection.
    if (s != null && e != null && tool != SelectTool.TAP) {
        val left = minOf(s.x, e.x)
        val top = minOf(s.y, e.y)
        val width = abs(e.x - s.x)
        val height = abs(e.y - s.y)
        val color = if (tool == SelectTool.DRAW_REMOVE) badColor else brandColor
        drawRect(color.copy(alpha = 0.12f), Offset(left, top), Size(width, height))
        drawRect(color, Offset(left, top), Size(width, height), style = Stroke(3f / scale.coerceAtLeast(1f)))
    }
}

/**
 * Toggles the one box whose hit area contains the point. When several boxes overlap, the smallest
 * by area wins, so a word inside a larger phrase box can still be picked. A point outside every
 * box changes nothing.
 */
private fun toggleAt(point: Offset, drawRect: RectF, boxes: MutableList<OcrWordBox>) {
    var bestIndex = -1
    var bestArea = Float.MAX_VALUE
    boxes.forEachIndexed { index, box ->
        val view = WordSelectHeuristics.viewRect(box.normalizedRect, drawRect)
        // The hit area extends 8 px beyond each edge of the box, making small words easier to tap.
        val hit = RectF(view.left - 8f, view.top - 8f, view.right + 8f, view.bottom + 8f)
        if (hit.contains(point.x, point.y)) {
            // Area is floored at 1 so degenerate zero-size boxes still compare as candidates.
            val area = (view.width() * view.height()).coerceAtLeast(1f)
            if (area < bestArea) {
                bestArea = area
                bestIndex = index
            }
        }
    }
    if (bestIndex >= 0) {
        val current = boxes[bestIndex]
        boxes[bestIndex] = current.copy(selected = !current.selected)
    }
}

/**
 * Round 40 dp zoom control with a brand-tinted icon and border; the click handler comes straight
 * from the caller.
 */
@Composable
private fun ZoomButton(icon: ImageVector, brand: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.95f))
            .border(1.dp, brand.copy(alpha = 0.25f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = brand)
    }
}

/**
 * Pill-shaped tool selector that is filled with the brand colour and white text when active, and
 * tinted with brand text otherwise.
 */
@Composable
private fun ToolChip(
    title: String,
    active: Boolean,
    brand: Color,
    onClick: () -> Unit
) {
    val bg = if (active) brand else brand.copy(alpha = 0.1f)
    val fg = if (active) Color.White else brand
    Text(
        text = title,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = fg,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}
