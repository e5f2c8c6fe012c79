/*
 * Turns a photo or bitmap into headword boxes using ML Kit's Chinese text recognizer. An image
 * from a Uri is decoded with sampling, turned upright from its EXIF tags and scaled so its long
 * side is at most 2000 px. recognizeWithOrientationFix then recognizes it and, when the result
 * looks poor, also its 90° and 270° rotations. Each pass keeps every text line in the result text,
 * but only lines that yield a headword get a box, normalized to the recognized bitmap and passed
 * through WordSelectHeuristics' deduplicateBoxes and applyAutoSelection. All calls share one
 * recognizer, so close() belongs after the last one.
 */
package com.dravenex.app.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.dravenex.app.data.DictionaryService
import com.dravenex.app.data.WordItem
import java.io.ByteArrayInputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Suspends until the Play services Task finishes: success resumes with its result, failure
 * rethrows its exception, and cancellation cancels the coroutine.
 */
internal suspend fun <T> Task<T>.awaitTask(): T =
    suspendCancellableCoroutine { cont ->
        addOnSuccessListener { if (cont.isActive) cont.resume(it) }
        // The isActive checks stop a second resume once the coroutine has already been cancelled
        // or resumed.
        addOnFailureListener { if (cont.isActive) cont.resumeWithException(it) }
        addOnCanceledListener { if (cont.isActive) cont.cancel() }
    }

/**
 * 中文 OCR（ML Kit），识别结果经 [WordSelectHeuristics] 过滤。
 * 侧放书本：框少于 5 个或多数框偏竖时，主识别流程内自动将图转 90°/270° 再试。
 */
class OcrService {

    /**
     * Shared by every recognition call on this instance; close() releases it.
     */
    private val recognizer = TextRecognition.getClient(
        ChineseTextRecognizerOptions.Builder().build()
    )

    /** 识别时将长边压到 2000 内 */
    suspend fun recognizeWordBoxes(
        context: Context,
        uri: Uri,
        dictionary: List<WordItem> = emptyList()
    ): OcrResult {
        // Reading the Uri, decoding and rotating are blocking work, so the whole chain runs on the
        // IO dispatcher.
        return withContext(Dispatchers.IO) {
            recognizeWordBoxesBlock(context, uri, this@OcrService, dictionary)
        }
    }

    /**
     * Unlike the Uri overload, this applies no EXIF correction. The caller's own bitmap can come
     * back in the result when it is at most 2000 px and the unrotated pass wins.
     */
    suspend fun recognizeWordBoxes(
        bitmap: Bitmap,
        dictionary: List<WordItem> = emptyList()
    ): OcrResult {
        return withContext(Dispatchers.IO) {
            recognizeWithOrientationFix(scaleForOcr(bitmap), dictionary)
        }
    }

    /**
     * 先按原图识别；框少于 5 个或多数框偏竖时，再试 90°/270°，取框最多的一版。
     */
    internal suspend fun recognizeWithOrientationFix(
        bitmap: Bitmap,
        dictionary: List<WordItem>
    ): OcrResult {
        val direct = recognizeBitmap(bitmap, dictionary)
        // With at least five boxes and fewer than half of them tall, the upright pass is trusted
        // and no rotation is tried.
        if (direct.boxes.size >= 5 && !looksSideways(direct)) {
            return direct
        }

        val r90 = rotateCw90(bitmap)
        val s90 = recognizeBitmap(r90, dictionary)
        // r180 is only a step toward r270 and is never recognized itself.
        val r180 = rotateCw90(r90)
        val r270 = rotateCw90(r180)
        val s270 = recognizeBitmap(r270, dictionary)

        // maxBy keeps the first maximum, so ties favour direct, then s90. For example, counts of
        // 3, 8 and 8 pick s90.
        val best = listOf(direct, s90, s270).maxBy { it.boxes.size }

        // Rotated copies that were not chosen are recycled. The input bitmap is left to its owner,
        // even if createBitmap handed it back.
        listOf(r90, r180, r270).forEach { rot ->
            if (rot !== best.bitmap && rot !== bitmap) {
                runCatching { rot.recycle() }
            }
        }
        return best
    }

    private fun looksSideways(result: OcrResult): Boolean {
        // No boxes counts as sideways, which forces the rotation attempts.
        if (result.boxes.isEmpty()) return true
        // The rects are fractions of image width and height, so this compares relative sizes, not
        // pixel aspect. A box 0.1 wide and 0.2 tall counts as tall.
        val tall = result.boxes.count { it.normalizedRect.height() > it.normalizedRect.width() * 1.25f }
        // Sideways when at least half the boxes are tall; for example, 2 tall out of 4 gives 4 >=
        // 4.
        return tall * 2 >= result.boxes.size
    }

    /**
     * Uses no dictionary, but the text still holds every recognized line, because lines are
     * collected before headword filtering.
     */
    suspend fun recognizeText(bitmap: Bitmap): String =
        recognizeWordBoxes(bitmap).text

    /**
     * distinct keeps the first occurrence, so the words stay in line order.
     */
    fun extractWords(text: String): List<String> =
        text.lineSequence()
            .mapNotNull { WordSelectHeuristics.extractHeadword(it) }
            .distinct()
            .toList()

    fun close() {
        recognizer.close()
    }

    private suspend fun recognizeBitmap(
        bitmap: Bitmap,
        dictionary: List<WordItem>
    ): OcrResult {
        return try {
            // Rotation 0 is passed because any turning has already been done on the bitmap itself.
            val image = InputImage.fromBitmap(bitmap, 0)
            val visionText = recognizer.process(image).awaitTask()

            val lines = mutableListOf<String>()
            val boxes = mutableListOf<OcrWordBox>()
            // Clamped to at least 1 so that toNorm never divides by zero.
            val imgW = bitmap.width.toFloat().coerceAtLeast(1f)
            val imgH = bitmap.height.toFloat().coerceAtLeast(1f)

            for (block in visionText.textBlocks) {
                for (line in block.lines) {
                    val raw = line.text.trim()
                    if (raw.isEmpty()) continue
                    // Added before the headword check, so the result text includes lines that get
                    // no box.
                    lines.add(raw)

                    val head = WordSelectHeuristics.extractHeadword(raw, dictionary) ?: continue
                    // A line without a bounding box cannot be placed and gets no box.
                    val lineBox = line.boundingBox?.toNorm(imgW, imgH) ?: continue

                    val tightened = findHeadBoundingBox(line, head, imgW, imgH)
                    val fallback = WordSelectHeuristics.headwordWidthFraction(head, raw)
                        .let { WordSelectHeuristics.leftSlice(lineBox, it) }

                    // The element-level box wins only if it passes the plausibility check.
                    // Otherwise the line-box slice is used, and that slice must pass the same
                    // check below.
                    val normalized = when {
                        tightened != null && WordSelectHeuristics.isPlausibleWordBox(tightened, head) ->
                            tightened
                        else -> fallback
                    }

                    if (!WordSelectHeuristics.isPlausibleWordBox(normalized, head)) continue

                    boxes.add(
                        OcrWordBox(
                            text = head,
                            normalizedRect = normalized,
                            confidence = 1f
                        )
                    )
                }
            }

            val deduped = WordSelectHeuristics.deduplicateBoxes(boxes)
            val selected = WordSelectHeuristics.applyAutoSelection(deduped, dictionary)

            OcrResult(
                bitmap = bitmap,
                text = lines.joinToString("\n"),
                boxes = selected
            )
        } catch (e: Exception) {
            // Any failure in the pass, including one from the recognizer task, is rethrown as
            // IllegalStateException with a user-facing message and the original cause.
            throw IllegalStateException(
                "文字识别失败。请保证光线充足、词条清晰。若在纯血鸿蒙上，请使用安卓兼容环境。\n${e.message ?: ""}",
                e
            )
        }
    }

    companion object {
        fun rotateCw90(bitmap: Bitmap): Bitmap {
            val matrix = Matrix().apply { postRotate(90f) }
            // Positive degrees rotate clockwise in Android's y-down coordinates; the copy's width
            // and height are swapped.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        fun loadUprightBitmap(context: Context, uri: Uri): Bitmap? {
            // Returns null when the Uri cannot be opened or the bytes cannot be decoded.
            val stream = context.contentResolver.openInputStream(uri) ?: return null
            // The bytes are read once so that the bounds decode, the full decode and the EXIF
            // parse can all reuse them without reopening the stream.
            val bytes = stream.use { it.readBytes() }
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            // With an 8000×6000 image, halving once still leaves both halves at least 2000, so the
            // sample size becomes 2 and the decode is 4000×3000.
            options.inSampleSize = calculateInSampleSize(options, 2000, 2000)
            options.inJustDecodeBounds = false
            var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                ?: return null

            // Unreadable EXIF just means no orientation correction.
            val exif = try {
                ExifInterface(ByteArrayInputStream(bytes))
            } catch (_: Exception) {
                null
            }
            if (exif != null) {
                val rotation = exif.rotationDegrees
                val flipped = exif.isFlipped
                val orientedByTag = !flipped && (rotation == 90 || rotation == 270)
                val alreadyUprightSize = bitmap.height >= bitmap.width

                // 标记为 90°/270° 且未镜像时，若解码结果已是竖图，视为已转正，不再旋转。
                val shouldApplyExifToBitmap = !(orientedByTag && alreadyUprightSize) &&
                    (flipped || rotation != 0)

                if (shouldApplyExifToBitmap) {
                    val matrix = Matrix()
                    // The mirror is applied before the rotation, since postScale and postRotate
                    // are applied in call order.
                    if (flipped) matrix.postScale(-1f, 1f)
                    if (rotation != 0) matrix.postRotate(rotation.toFloat())
                    bitmap = try {
                        val upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                        // The old bitmap is recycled only when createBitmap returned a new one. If
                        // the transform throws, the unrotated decode is kept.
                        if (upright !== bitmap) bitmap.recycle()
                        upright
                    } catch (_: Exception) {
                        bitmap
                    }
                }
            }
            return bitmap
        }

        internal fun scaleForOcr(bitmap: Bitmap): Bitmap {
            val maxSide = maxOf(bitmap.width, bitmap.height)
            if (maxSide <= 2000) return bitmap
            // For example, 4000×3000 gives a scale of 0.5 and an output of 2000×1500. At most 2000
            // returns the same instance.
            val scale = 2000f / maxSide
            val nw = (bitmap.width * scale).toInt().coerceAtLeast(1)
            // The clamp to 1 stops very thin images from scaling to a zero-sized side.
            val nh = (bitmap.height * scale).toInt().coerceAtLeast(1)
            return Bitmap.createScaledBitmap(bitmap, nw, nh, true)
        }

        private fun calculateInSampleSize(
            options: BitmapFactory.Options,
            reqW: Int,
            reqH: Int
        ): Int {
            val (h, w) = options.outHeight to options.outWidth
            var inSampleSize = 1
            if (h > reqH || w > reqW) {
                val halfH = h / 2
                val halfW = w / 2
                // Doubling stops once halving the size again would drop a side below the request.
                // A 4000×3000 image stays at 1 because half its height is only 1500.
                while (halfH / inSampleSize >= reqH && halfW / inSampleSize >= reqW) {
                    inSampleSize *= 2
                }
            }
            return maxOf(1, inSampleSize)
        }
    }

    /** 归一化后相等，或一方为另一方前缀，即视为匹配。 */
    private fun normalizedMatches(a: String, b: String): Boolean {
        val na = DictionaryService.normalize(a)
        val nb = DictionaryService.normalize(b)
        if (na == nb) return true
        // A match in either direction of prefix is accepted, so "apple" and "apples" match, which
        // absorbs trailing letters or punctuation that OCR attaches to an element.
        return na.startsWith(nb) || nb.startsWith(na)
    }

    /** 已在 [recognizeBitmap] 对应图像坐标系内匹配词头。 */
    private fun findHeadBoundingBox(
        line: Text.Line,
        head: String,
        imgW: Float,
        imgH: Float
    ): RectF? {
        // A multi-word head such as "look after" becomes ["look", "after"], and each token must
        // match one consecutive element of the line.
        val target = head.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (target.isEmpty()) return null
        val elements = line.elements
        if (elements.isEmpty()) return null

        // Slides a window of target.size elements along the line and returns the first window
        // where every element matches its token.
        for (start in elements.indices) {
            if (start + target.size > elements.size) break
            var union: Rect? = null
            var ok = true
            for (offset in target.indices) {
                val el = elements[start + offset]
                if (!normalizedMatches(el.text, target[offset])) {
                    ok = false
                    break
                }
                // An element with no box still counts toward the match; it just adds nothing to
                // the union.
                val bb = el.boundingBox ?: continue
                // The first box is copied because Rect.union mutates its receiver, which would
                // otherwise alter the element's own bounding box.
                union = union?.apply { this.union(bb) } ?: Rect(bb)
            }
            if (ok && union != null && !union.isEmpty) {
                return union.toNorm(imgW, imgH)
            }
        }

        // If no window matches, this falls back to a single element whose space-collapsed text
        // matches the whole head. With none, it returns null and the caller uses the line slice.
        val single = elements.firstOrNull {
            normalizedMatches(Regex("\\s+").replace(it.text, " "), head)
        }
        return single?.boundingBox?.toNorm(imgW, imgH)
    }

    /**
     * Converts pixels to fractions of the recognized bitmap, so a box from a rotated pass refers
     * to that rotated bitmap.
     */
    private fun Rect.toNorm(imgW: Float, imgH: Float) =
        RectF(left / imgW, top / imgH, right / imgW, bottom / imgH)
}
