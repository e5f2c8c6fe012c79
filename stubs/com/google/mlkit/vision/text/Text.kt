// Stand-in for ML Kit's recognized Text, filled from tesseract's TSV by the recognizer stand-in.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {

    class TextBlock(val lines: List<Line>)

    class Line(val elements: List<Element>, val boundingBox: Rect?) {
        /** The line's words joined by a space, but Chinese characters (one word each) run together. */
        val text: String get() = elements.map { it.text }.reduceOrNull { line, word ->
            if (isHan(line.last()) && isHan(word.first())) line + word else "$line $word"
        }.orEmpty()

        private fun isHan(c: Char) = c.code in 0x4e00..0x9fff
    }

    class Element(val text: String, val boundingBox: Rect?)
}
