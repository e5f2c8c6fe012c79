package com.dravenex.app.service

import android.speech.tts.Voice

/**
 * Orders voices best first: offline before network, higher quality, lower latency, then by name
 * so equal voices keep a stable order.
 */
class TtsServicePickBestVoiceComparator : Comparator<Voice> {
    override fun compare(a: Voice, b: Voice): Int = compareValuesBy(
        a,
        b,
        { it.isNetworkConnectionRequired },
        { -it.quality },
        { it.latency },
        { it.name },
    )
}
