// Stand-in for ML Kit's Latin-script recognizer options (com.google.mlkit:text-recognition):
// names the tesseract language that the stand-in TextRecognizer reads with.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor(val language: String) {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions("eng")
    }
}
