package com.dravenex.app.service

import android.media.MediaDataSource

/**
 * Serves a clip held in memory to MediaPlayer.
 */
class ByteArrayMediaDataSource(private val data: ByteArray) : MediaDataSource() {

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // A read at or past the end is the end of the stream; a read across it is cut short.
        if (position >= data.size) return -1
        val count = minOf(size.toLong(), data.size - position).toInt()
        System.arraycopy(data, position.toInt(), buffer, offset, count)
        return count
    }

    override fun getSize(): Long = data.size.toLong()

    // Nothing to release: the bytes belong to the caller.
    override fun close() {}
}
