// Stand-in for ML Kit's Chinese recognizer options; the recognizer stand-in hands the image to
// tesseract with chi_sim+eng.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor() {

    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions()
    }
}
