package com.quanevo

import android.content.Context
import android.media.MediaPlayer

/**
 * The 2048 game's background music: a looping tone from res/raw, played through the app context
 * that init hands in. The mute choice is kept in the game's settings prefs.
 */
object GameBgmPlayer {
    private const val PREFS_NAME = "game_2048_settings_prefs"
    private const val KEY_MUTED = "bgm_muted"

    private var appContext: Context? = null
    private var player: MediaPlayer? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun isMuted(): Boolean =
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.getBoolean(KEY_MUTED, false) ?: false

    fun setMute(muted: Boolean) {
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit()?.putBoolean(KEY_MUTED, muted)?.apply()
    }

    fun start() {
        val context = appContext ?: return
        if (isMuted() || player != null) return
        try {
            player = MediaPlayer.create(context, R.raw.game_2048_bgm)?.apply {
                isLooping = true
                setVolume(0.3f, 0.3f)
                start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stop() {
        player?.release()
        player = null
    }
}
