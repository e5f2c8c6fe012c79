/*
 * Runs the photo word-capture flow. A camera shot or a gallery image goes through OcrService
 * against the current word list, and the boxes it finds are handed to PhotoWordSelectScreen for
 * picking. The composable switches between two pages on one piece of state: while an OcrResult is
 * held, only the selection page shows; otherwise the picking page shows its buttons, a busy line
 * and any error. Every recognition, including a re-run after rotating, goes through recognize,
 * which resets busy, error and result before the new call starts.
 */
package com.dravenex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.dravenex.app.data.DictionaryService
import com.dravenex.app.service.OcrResult
import com.dravenex.app.service.OcrService
import com.dravenex.app.ui.components.GlassCard
import com.dravenex.app.ui.components.PageHeader
import com.dravenex.app.ui.components.PrimaryButton
import com.dravenex.app.ui.components.SecondaryButton
import com.dravenex.app.ui.theme.AppTheme
import com.dravenex.app.viewmodel.AppViewModel
import java.io.File
import kotlinx.coroutines.launch

/**
 * 拍照识词：拍照或从相册选图，识别后圈选词条，确认后生成拍照任务并开始听写。
 */
@Composable
fun PhotoScreen(viewModel: AppViewModel, onStart: () -> Unit, onBack: (() -> Unit)? = null) {
    val p = AppTheme.palette
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One OCR service serves each visit to the screen; the DisposableEffect below closes it when
    // the screen leaves composition.
    val ocr = remember { OcrService() }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<OcrResult?>(null) }
    // Saveable, so the target survives the activity being recreated while the camera is open.
    var photoUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    DisposableEffect(ocr) {
        onDispose { ocr.close() }
    }

    // While busy the picking page shows; a failure or an empty result stays there with its message.
    fun recognize(block: suspend () -> OcrResult) {
        // This runs in the composition's scope, so leaving the screen cancels a recognition in
        // flight. Clearing result first is what moves the rotate path back to the picking page,
        // with its busy line, until the new result arrives.
        scope.launch {
            busy = true
            error = null
            result = null
            try {
                val r = block()
                // A result with zero boxes is shown as an error message rather than as an empty
                // selection page.
                if (r.boxes.isEmpty()) error = "未识别到词条，请换一张更清晰的图片" else result = r
            } catch (e: Exception) {
                error = e.message ?: "识别失败"
            }
            busy = false
        }
    }

    // GetContent hands back null when the user backs out of the picker, and nothing runs then.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) recognize { ocr.recognizeWordBoxes(context, uri, viewModel.words) }
    }
    // TakePicture reports only a success flag, so the image is read from the Uri stored in
    // photoUri before the camera was launched.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = photoUri
        if (ok && uri != null) recognize { ocr.recognizeWordBoxes(context, uri, viewModel.words) }
    }

    val current = result
    // This is an early return: while a result is held, the picking page below is not composed at
    // all.
    if (current != null) {
        // Confirming matches the chosen texts against the word list for the current subject and
        // stores them as the photo task, and only then calls onStart. Cancelling drops the result
        // and returns to the picking page. Rotating re-runs OCR on the held bitmap as turned by
        // OcrService.rotateCw90, not on the original file.
        PhotoWordSelectScreen(
            bitmap = current.bitmap,
            initialBoxes = current.boxes,
            dictionary = viewModel.words,
            onConfirm = { texts ->
                viewModel.setPhotoTask(DictionaryService.match(texts, viewModel.words, viewModel.subject))
                onStart()
            },
            onCancel = { result = null },
            onRotateCw90 = {
                recognize { ocr.recognizeWordBoxes(OcrService.rotateCw90(current.bitmap), viewModel.words) }
            }
        )
        return
    }

    Box(Modifier.fillMaxSize().background(p.voidBg)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            PageHeader("拍照识词", "拍下单词表，圈选词条后生成听写任务", onBack)

            GlassCard {
                PrimaryButton("拍照", !busy) {
                    // Each shot writes to a new timestamped file in a photos folder under the app
                    // cache, which is handed to the camera app through FileProvider.
                    val dir = File(context.cacheDir, "photos").apply { mkdirs() }
                    val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
                    val uri = FileProvider.getUriForFile(context, "com.talverix.app.fileprovider", file)
                    photoUri = uri
                    cameraLauncher.launch(uri)
                }
                Spacer(Modifier.height(10.dp))
                SecondaryButton("从相册选择") {
                    // SecondaryButton is given no enabled flag here, so the busy check sits inside
                    // the click instead.
                    if (!busy) pickLauncher.launch("image/*")
                }
            }

            if (busy) {
                Text("正在识别，请稍候…", color = p.inkMuted, fontSize = 13.sp)
            }
            error?.let {
                Text(it, color = p.bad, fontSize = 13.sp)
            }
        }
    }
}
