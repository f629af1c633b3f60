/*
 * Checks the text-to-speech screen against Robolectric's shadow engine. The engine getter looks up
 * the last TextToSpeech instance created, which is the one the activity made during setup. Each
 * test calls that instance's init listener by hand to decide whether the engine started, then uses
 * speak, stop and destroy and reads what the shadow recorded.
 */
package com.quanevo

import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TextToSpeechActivityTest {

    private val controller = Robolectric.buildActivity(TextToSpeechActivity::class.java).setup()
    private val activity = controller.get()
    private val engine get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun speak(text: String) {
        activity.findViewById<EditText>(R.id.et_tts_text).setText(text)
        activity.findViewById<View>(R.id.btn_speak).performClick()
    }

    @Test
    fun theTypedTextIsHandedToTextToSpeechAndStopped() {
        // Success is reported before speaking so that the engine counts as ready.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        speak("  Hello world ")
        // The text is trimmed before it is spoken, and QUEUE_FLUSH makes each request replace
        // anything still queued.
        assertEquals("Hello world", engine.lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.queueMode)
        activity.findViewById<View>(R.id.btn_stop).performClick()
        assertTrue(engine.isStopped)
        // Destroying the activity shuts the engine down.
        controller.destroy()
        assertTrue(engine.isShutdown)
    }

    @Test
    fun emptyTextAndAMissingEngineAreReported() {
        // Blank input is refused with a toast, and nothing reaches the engine.
        speak(" ")
        assertEquals("Please enter some text", ShadowToast.getTextOfLatestToast())
        assertEquals(null, engine.lastSpokenText)
        // An init error is reported with its own toast.
        engine.onInitListener.onInit(TextToSpeech.ERROR)
        assertEquals("Text to speech is not available", ShadowToast.getTextOfLatestToast())
    }
}
