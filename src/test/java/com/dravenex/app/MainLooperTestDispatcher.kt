@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.dravenex.app

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher

/**
 * The compose rule's dispatcher for the screens' coroutines (rememberCoroutineScope). Its default
 * runs a coroutine on whatever thread resumes it, so a screen's coroutine that waited for the store
 * went on on the store's thread and navigated from there. The app's own dispatcher resumes on the
 * main thread: this one does too, running on the spot there (the rule's own test body too) and posting to
 * the main looper elsewhere.
 * (TestDispatcher's constructor is internal to its library, hence the suppression.)
 */
class MainLooperTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()

    override fun isDispatchNeeded(context: CoroutineContext) = !Looper.getMainLooper().isCurrentThread

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (isDispatchNeeded(context)) Handler(Looper.getMainLooper()).post(block) else block.run()
    }
}
