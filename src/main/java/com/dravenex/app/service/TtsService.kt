package com.dravenex.app.service

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.dravenex.app.data.StudySubject
import com.dravenex.app.data.WordItem
import com.dravenex.app.util.PlatformCompat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads a word aloud: an English word covered by the bundled clips plays them, anything else goes
 * to the system TTS engine.
 */
class TtsService(private val context: Context) {
    @Volatile var speechRate: Float = CLIP_BASE_RATE
    @Volatile var subject: StudySubject = StudySubject.CHINESE

    // Set by playMp3Bytes while a clip plays; stop() stops it.
    @Volatile internal var mediaPlayer: MediaPlayer? = null
    // Set by stop(), cleared by the next speak.
    @Volatile internal var cancelled: Boolean = false

    private val pack = PronunciationPack(context)
    // Completes with true once the engine is ready, false if its init failed.
    private val initResult = CompletableDeferred<Boolean>()
    // One entry per utterance being read, completed by the progress listener.
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
    // The reading in progress; stop() cancels it so speak returns at once.
    @Volatile private var current: Job? = null

    // A null engine lets Android pick its default one.
    private val tts = TextToSpeech(
        context,
        { status -> initResult.complete(status == TextToSpeech.SUCCESS) },
        PlatformCompat.preferredTtsEngine(context),
    )

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {}

            override fun onDone(utteranceId: String?) = finish(utteranceId)

            override fun onError(utteranceId: String?) = finish(utteranceId)

            override fun onStop(utteranceId: String?, interrupted: Boolean) = finish(utteranceId)
        })
    }

    // Called on the engine's thread; an id that isn't pending is ignored.
    private fun finish(utteranceId: String?) {
        pending[utteranceId ?: return]?.complete(Unit)
    }

    /** Returns once the text has been read, or at once when stop() is called. */
    suspend fun speak(text: String) {
        cancelled = false
        coroutineScope {
            current = launch { read(WordItem(word = text).speakText) }
        }
    }

    private suspend fun read(text: String) {
        if (subject == StudySubject.ENGLISH) {
            // One pack key per run of letters and apostrophes: "don't give up" → don't, give, up.
            val tokens = text.lowercase().split(Regex("[^a-z']+")).filter { it.isNotEmpty() }
            // The pack's first load copies its audio out of the APK, so it stays off the main thread.
            val clips = if (tokens.isEmpty()) null else withContext(Dispatchers.IO) { pack.clipsFor(tokens) }
            if (clips != null) {
                for (clip in clips) {
                    currentCoroutineContext().ensureActive()
                    playMp3Bytes(clip, CLIP_BASE_RATE)
                }
                return
            }
        }
        // A failed init leaves the engine unusable, so nothing is read.
        if (!initResult.await()) return
        val locale = if (subject == StudySubject.CHINESE) Locale.CHINA else Locale.US
        tts.setLanguage(locale)
        tts.voices.orEmpty()
            .filter { it.locale.language == locale.language }
            .minWithOrNull(TtsServicePickBestVoiceComparator())
            ?.let { tts.setVoice(it) }
        tts.setSpeechRate(speechRate)
        val utteranceId = UUID.randomUUID().toString()
        val done = CompletableDeferred<Unit>()
        pending[utteranceId] = done
        try {
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle(), utteranceId) == TextToSpeech.SUCCESS) {
                done.await()
            }
        } finally {
            pending.remove(utteranceId)
        }
    }

    fun stop() {
        cancelled = true
        current?.cancel()
        tts.stop()
        try { mediaPlayer?.stop() } catch (_: Exception) {}
    }

    fun shutdown() {
        stop()
        tts.shutdown()
        pack.close()
    }

    companion object {
        // The speech rate at which a bundled clip plays at its natural speed: the English default.
        const val CLIP_BASE_RATE = 0.48f
    }
}
