// Stand-in for ML Kit's text recognizer: it hands the image to Debian's tesseract
// (`tesseract <png> - -l chi_sim+eng tsv`) and builds the Text from its TSV.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File
import kotlin.concurrent.thread

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() {

    /** Runs tesseract on a background thread; a missing tesseract or a non-zero exit fails the Task. */
    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        thread(isDaemon = true) {
            try {
                source.setResult(recognize(image.bitmap))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    fun close() {}

    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "-", "-l", "chi_sim+eng", "tsv").start()
            val tsv = process.inputStream.bufferedReader().use { it.readText() }
            val err = process.errorStream.bufferedReader().use { it.readText() }
            val code = process.waitFor()
            if (code != 0) throw IllegalStateException("tesseract exited with $code: ${err.trim()}")
            return parseTsv(tsv)
        } finally {
            png.delete()
        }
    }

    /** Rows of level 2 open a block, 4 a line in it, 5 a word in that line; empty words are skipped. */
    private fun parseTsv(tsv: String): Text {
        val blocks = mutableListOf<Text.TextBlock>()
        var lines = mutableListOf<Text.Line>()
        var words = mutableListOf<Text.Element>()
        // Columns: level page block par line word left top width height conf text.
        for (row in tsv.lineSequence().drop(1)) {
            val cols = row.split('\t')
            if (cols.size < 12) continue
            val left = cols[6].toInt()
            val top = cols[7].toInt()
            val box = Rect(left, top, left + cols[8].toInt(), top + cols[9].toInt())
            when (cols[0]) {
                "2" -> {
                    lines = mutableListOf()
                    blocks.add(Text.TextBlock(lines))
                }
                "4" -> {
                    words = mutableListOf()
                    lines.add(Text.Line(words, box))
                }
                "5" -> if (cols[11].isNotBlank()) words.add(Text.Element(cols[11].trim(), box))
            }
        }
        return Text(blocks)
    }
}
