package com.quanevo

import android.content.Context
import android.media.MediaPlayer

/**
 * Short sounds of the 2048 game from res/raw, played through the app context that init hands in.
 * Each play gets its own player, released when the sound ends.
 */
object GameSoundEffects {
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun playMerge() = play(R.raw.game_2048_merge)

    fun playSlide() = play(R.raw.game_2048_slide)

    fun playVictory() = play(R.raw.game_2048_victory)

    fun playGameOver() = play(R.raw.game_2048_game_over)

    private fun play(resId: Int) {
        val context = appContext ?: return
        try {
            MediaPlayer.create(context, resId)?.apply {
                setOnCompletionListener { it.release() }
                start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
