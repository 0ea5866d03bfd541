package app.caltetor.core.realtime

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/**
 * Re-joins [channel] after [wait] milliseconds, once, but only if [joinLive] is still the
 * live connection and the channel is still registered, not left and not joined.
 */
internal suspend fun PhoenixSocket.rejoinAfter(wait: Long, joinLive: Live, channel: PhoenixChannel) {
    // A reconnect, leave or successful join during this wait makes the check below skip sending.
    delay(wait)
    mutex.withLock {
        if (live === joinLive && !channel.left && channels[channel.topic] === channel && !channel.joined.value) {
            sendJoin(joinLive, channel)
        }
    }
}
