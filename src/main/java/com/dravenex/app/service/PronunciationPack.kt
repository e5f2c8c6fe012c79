package com.dravenex.app.service

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Reads the bundled word clips (assets: pronunciations.json + pronunciations.bin)
 * and returns their audio bytes when every word of a phrase is covered.
 * Returns null on any miss.
 */
class PronunciationPack(private val context: Context) {

    // o = byte offset into pronunciations.bin, l = clip length in bytes
    @Serializable private data class Entry(val o: Int, val l: Int)

    private val json = Json { ignoreUnknownKeys = true }
    private val ready = AtomicBoolean(false)
    private var index: Map<String, Entry> = emptyMap()
    private var raf: RandomAccessFile? = null
    private val lock = Any()

    /** Audio bytes for each token in order, or null if any token is missing. */
    fun clipsFor(tokens: List<String>): List<ByteArray>? {
        ensureLoaded()
        // A failed load leaves ready false; each call retries and returns null until it works.
        if (!ready.get()) return null
        val out = ArrayList<ByteArray>(tokens.size)
        // One uncovered token nulls the whole phrase; no partial list.
        for (t in tokens) out.add(clip(t) ?: return null)
        return out
    }

    fun close() {
        synchronized(lock) {
            try { raf?.close() } catch (_: Exception) {}
            raf = null
        }
    }

    private fun ensureLoaded() {
        if (ready.get()) return
        synchronized(lock) {
            // Rechecked under the lock so one thread loads; ready is set only once raf is open.
            if (ready.get()) return
            try {
                val idxText = context.assets.open("pronunciations.json")
                    .bufferedReader(Charsets.UTF_8).use { it.readText() }
                index = json.decodeFromString(
                    MapSerializer(String.serializer(), Entry.serializer()),
                    idxText
                )
                // RandomAccessFile can't read straight out of the APK asset, so
                // copy the bundle into app-private storage once.
                val dest = File(context.filesDir, "pronunciations.bin")
                // A missing copy, or one under 10,000,000 bytes, is rewritten from the asset.
                if (!dest.exists() || dest.length() < 10_000_000L) {
                    context.assets.open("pronunciations.bin").use { input ->
                        FileOutputStream(dest).use { output -> input.copyTo(output) }
                    }
                }
                raf = RandomAccessFile(dest, "r")
                ready.set(true)
            } catch (_: Exception) {
                ready.set(false)
                try { raf?.close() } catch (_: Exception) {}
                raf = null
            }
        }
    }

    /**
     * seek and read share one file position, so they run together under the lock.
     */
    private fun clip(word: String): ByteArray? = synchronized(lock) {
        val e = index[word] ?: return null
        val r = raf ?: return null
        // Bad offset or length, or a range past end of file, is a miss.
        if (e.l <= 0 || e.o < 0) return null
        return try {
            r.seek(e.o.toLong())
            ByteArray(e.l).also { r.readFully(it) }
        } catch (_: Exception) {
            null
        }
    }
}
