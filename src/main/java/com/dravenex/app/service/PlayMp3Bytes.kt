/*
 * Plays an in-memory MP3 clip through a fresh MediaPlayer and suspends until it completes, errors
 * or fails during setup. The player sits in the service's mediaPlayer field while in use and is
 * always released in finally.
 */
package com.dravenex.app.service

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import kotlinx.coroutines.CompletableDeferred

internal suspend fun TtsService.playMp3Bytes(data: ByteArray, baseRate: Float) {
        val mp = MediaPlayer()
        mediaPlayer = mp
        val finished = CompletableDeferred<Unit>()
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            mp.setDataSource(ByteArrayMediaDataSource(data))
            mp.setOnCompletionListener { finished.complete(Unit) }
            // Returning true marks the error as handled, and both listeners complete the deferred
            // so the await below resumes.
            mp.setOnErrorListener { _, _, _ -> finished.complete(Unit); true }
            mp.prepare()
            // Apply speech-rate multiplier on top of natural speed.
            val speed = (speechRate / baseRate).coerceIn(0.88f, 1.12f)
            // With speechRate 1.5 and baseRate 1.0 the speed clamps to 1.12; if setting it throws,
            // playback still goes ahead.
            try {
                mp.playbackParams = PlaybackParams().setSpeed(speed)
            } catch (_: Exception) {
            }
            if (!cancelled) {
                mp.start()
                finished.await()
            } else {
                mp.release()
                mediaPlayer = null
            }
        } catch (_: Exception) {
            finished.complete(Unit)
        } finally {
            try { mp.release() } catch (_: Exception) {}
            // Clears the field only if it still holds this player, so a newer one stored since is
            // kept.
            if (mediaPlayer === mp) mediaPlayer = null
        }
    }
