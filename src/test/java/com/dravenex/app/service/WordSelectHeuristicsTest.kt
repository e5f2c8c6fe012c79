/*
 * Tests the heuristics that turn OCR text into selectable word boxes, plus the geometry and EXIF
 * handling of the photo screen. Box coordinates are normalized to the range 0 to 1 of the picture.
 * The box helper gives each box a default size of 0.2 wide by 0.06 tall, and the reading-order and
 * intersection cases rely on that size. Native graphics mode lets the last test encode and decode
 * real JPEG pixels.
 */
package com.dravenex.app.service

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravenex.app.appContext
import com.dravenex.app.data.BookSource
import com.dravenex.app.data.DictionaryService
import com.dravenex.app.data.WordItem
import com.dravenex.app.service.WordSelectHeuristics as H
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Issue 6: how OCR lines become word boxes, which are picked, and how the picture is turned upright. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WordSelectHeuristicsTest {
    private fun box(text: String, l: Float, t: Float, r: Float = l + 0.2f, b: Float = t + 0.06f) =
        OcrWordBox(text = text, normalizedRect = RectF(l, t, r, b))

    @Test
    fun headwordIsTheLeadingEntryOfALine() {
        assertEquals("apple", H.extractHeadword("apple n. 苹果"))
        // A leading list number is stripped, and reading stops at the part of speech or the
        // meaning.
        assertEquals("teacher", H.extractHeadword("3. teacher  n. 老师"))
        assertEquals("give up", H.extractHeadword("give up 放弃"))
        // A line that is only a phonetic has no headword. A Chinese headword is taken, but a long
        // English sentence is rejected.
        assertNull(H.extractHeadword("/ˈæpl/"))
        assertEquals("图书馆", H.extractHeadword("1. 图书馆 n. library"))
        assertNull(H.extractHeadword("we will go to the library after school today"))
        // A dictionary phrase at the start wins over its first word.
        assertEquals("ice", H.extractHeadword("ice cream 冰淇淋"))
        // Without a dictionary only ice is taken, although give up above is kept whole. With the
        // dictionary, the listed phrase wins.
        assertEquals("ice cream", H.extractHeadword("ice cream 冰淇淋", listOf(WordItem("ice cream", "冰淇淋"))))
    }

    @Test
    fun phoneticsAndPartsOfSpeechAreNoise() {
        // Slashed and bare phonetics, parts of speech with or without a dot, and mixes of letters
        // and digits count as noise. Plain words, phrases and words with apostrophes do not.
        listOf("/ˈæpl/", "ˈæpl", "n.", "adj", "a1", "ab12").forEach { assertTrue(it, H.isPhoneticOrNoise(it)) }
        listOf("apple", "give up", "don't").forEach { assertFalse(it, H.isPhoneticOrNoise(it)) }
    }

    @Test
    fun duplicatesKeepOneBoxInReadingOrder() {
        val apple = box("apple", 0.55f, 0.10f)
        // apple at top 0.10 and teacher at top 0.11 overlap vertically, so they share a line and
        // sort left to right, with teacher first.
        val boxes = listOf(
            box("library", 0.05f, 0.50f), apple, box("teacher", 0.05f, 0.11f),
            box("APPLE", 0.60f, 0.80f, 0.65f, 0.82f), box("a", 0.05f, 0.9f),
        )
        // APPLE repeats apple when case is ignored, so it is dropped, and the single letter a is
        // dropped as well.
        val out = H.deduplicateBoxes(boxes)
        assertEquals(listOf("teacher", "apple", "library"), out.map { it.text })
        // The box that survives is the same instance that was passed in, not a copy.
        assertTrue(out[1] === apple)
    }

    @Test
    fun autoSelectionTakesDictionaryWordsAndLeftColumnHeads() {
        val dict = DictionaryService.load(appContext, BookSource.JUNIOR)
        val boxes = listOf(
            box("apple", 0.6f, 0.1f), box("give up", 0.05f, 0.2f), box("kettle", 0.05f, 0.3f),
            box("kettle", 0.6f, 0.4f), box("the", 0.05f, 0.5f),
        )
        // apple is a dictionary word in the right column. The left-column kettle is picked and the
        // right-column one is not, and the left-column "the" is not picked either.
        val picked = H.applyAutoSelection(boxes, dict).map { it.selected }
        assertEquals(listOf(true, true, true, false, false), picked)
        // autoSuggested records the same choice as selected.
        assertEquals(picked, H.applyAutoSelection(boxes, dict).map { it.autoSuggested })
        val manual = boxes.map { it.copy(selected = true) }
        // Reapplying discards manual selections and restores the automatic picks.
        assertEquals(picked, H.reapplyAutoSelection(manual, dict).map { it.selected })
    }

    @Test
    fun drawnRectSelectsAndDeselectsTheBoxesItTouches() {
        val boxes = mutableListOf(box("apple", 0.1f, 0.1f), box("teacher", 0.1f, 0.3f), box("library", 0.1f, 0.6f))
        // The drag from (0, 0) to (0.5, 0.4) reaches apple and teacher, whose top is 0.3, but not
        // library at 0.6.
        H.selectIntersecting(boxes, RectF(0f, 0f, 0.5f, 0.4f), true)
        assertEquals(listOf(true, true, false), boxes.map { it.selected })
        // A rect lying inside teacher deselects it.
        H.selectIntersecting(boxes, RectF(0.2f, 0.32f, 0.25f, 0.34f), false)
        assertEquals(listOf(true, false, false), boxes.map { it.selected })
        // A sliver 0.003 wide inside apple changes nothing, so drags this small are expected to be
        // ignored.
        H.selectIntersecting(boxes, RectF(0.15f, 0.12f, 0.153f, 0.14f), false)
        assertEquals(listOf(true, false, false), boxes.map { it.selected })
    }

    @Test
    fun viewAndNormalizedRectsMapThroughTheLetterboxedPicture() {
        // A 200×100 picture scaled by 2 fills the width of a 400×400 view and is centred
        // vertically, leaving a 100 px band above and below. A 100×200 picture is centred
        // horizontally instead.
        assertEquals(RectF(0f, 100f, 400f, 300f), H.aspectFitDrawRect(200f, 100f, 400f, 400f))
        assertEquals(RectF(100f, 0f, 300f, 400f), H.aspectFitDrawRect(100f, 200f, 400f, 400f))
        // A view of zero width yields an empty rect.
        assertTrue(H.aspectFitDrawRect(100f, 200f, 0f, 400f).isEmpty)
        val draw = RectF(0f, 100f, 400f, 300f)
        val norm = RectF(0.25f, 0.5f, 0.75f, 1f)
        val view = H.viewRect(norm, draw)
        // Left is 0.25 × 400 = 100 and top is 100 + 0.5 × 200 = 200. Right is 300 and bottom is
        // 100 + 200 = 300.
        assertEquals(RectF(100f, 200f, 300f, 300f), view)
        // normRect undoes viewRect, and an empty draw rect yields an empty result.
        assertEquals(norm, H.normRect(view, draw))
        assertTrue(H.normRect(view, RectF()).isEmpty)
    }

    /**
     * Writes a JPEG whose left half is black, then sets only the EXIF orientation tag to rotate
     * 90, leaving the pixels themselves unturned.
     */
    private fun jpegTaggedRotate90(w: Int, h: Int): Uri {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        for (x in 0 until w / 2) for (y in 0 until h) bmp.setPixel(x, y, Color.BLACK)
        val file = File(appContext.cacheDir, "exif-${w}x$h.jpg")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        return Uri.fromFile(file)
    }

    @Test
    fun exifRotationTurnsALandscapePhotoUpright() {
        val upright = OcrService.loadUprightBitmap(appContext, jpegTaggedRotate90(80, 40))!!
        // The 80×40 picture comes back as 40×80.
        assertEquals(40 to 80, upright.width to upright.height)
        // Turned clockwise, the dark left half is now the top half.
        assertTrue(Color.red(upright.getPixel(20, 10)) < 60)
        // The thresholds below 60 and above 200 leave slack for JPEG blurring.
        assertTrue(Color.red(upright.getPixel(20, 70)) > 200)

        // A picture that is already taller than wide keeps its size and its dark left half despite
        // carrying the same tag.
        val portrait = OcrService.loadUprightBitmap(appContext, jpegTaggedRotate90(40, 80))!!
        assertEquals(40 to 80, portrait.width to portrait.height)
        assertTrue(Color.red(portrait.getPixel(10, 40)) < 60)
    }
}
