package com.dravenex.app.service

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ByteArrayMediaDataSourceTest {
    private val source = ByteArrayMediaDataSource(byteArrayOf(1, 2, 3, 4, 5))

    @Test
    fun readAcrossTheEndIsCutShortAtTheOffset() {
        val buffer = ByteArray(6)
        assertEquals(2, source.readAt(3, buffer, 1, 4))
        assertArrayEquals(byteArrayOf(0, 4, 5, 0, 0, 0), buffer)
    }

    @Test
    fun readAtOrPastTheEndIsEndOfStream() {
        val buffer = ByteArray(4)
        assertEquals(-1, source.readAt(5, buffer, 0, 4))
        assertEquals(-1, source.readAt(9, buffer, 0, 4))
        assertArrayEquals(ByteArray(4), buffer)
    }
}
