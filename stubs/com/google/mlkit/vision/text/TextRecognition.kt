// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition): its engine is native
// code for phones, which can't run on the JVM host. The recognizer hands the image to Debian's
// tesseract-ocr (the `tesseract` command) and returns what it reads. tesseract runs on one thread
// (OMP_THREAD_LIMIT=1): with its default threading one image took minutes on a busy machine.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer(options.language)
}

class Text(val text: String)

class TextRecognizer internal constructor(private val language: String) : java.io.Closeable {

    /** Recognizes on a thread of its own; the task's listeners run on the main thread. */
    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        Thread {
            try { source.setResult(Text(read(image.bitmap))) } catch (e: Exception) { source.setException(e) }
        }.start()
        return source.task
    }

    private fun read(bitmap: Bitmap): String {
        val file = File.createTempFile("ocr_", ".png")
        try {
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val builder = ProcessBuilder("tesseract", file.path, "stdout", "-l", language)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
            builder.environment()["OMP_THREAD_LIMIT"] = "1"
            val process = builder.start()
            val text = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IOException("tesseract could not read the image")
            return text.trim()
        } finally {
            file.delete()
        }
    }

    override fun close() {}
}
