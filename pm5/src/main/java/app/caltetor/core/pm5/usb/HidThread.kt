package app.caltetor.core.pm5.usb

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

// All PM5 I/O runs on this one single-thread daemon dispatcher, which keeps
// device access serialized.
internal object HidThread {
    /**
     * Lazy, so the thread is started only on first use. It is a daemon, so it never keeps the JVM
     * alive, and the executor is never shut down.
     */
    val dispatcher: CoroutineDispatcher by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "pm5-hid").apply { isDaemon = true }
        }.asCoroutineDispatcher()
    }
}
