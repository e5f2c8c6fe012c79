// Stand-in for ML Kit's InputImage, for the text recognizer stand-in that hands the image to
// tesseract.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

/** Holds the bitmap only; the rotation is not applied (OcrService always passes 0). */
class InputImage private constructor(val bitmap: Bitmap) {

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap)
    }
}
