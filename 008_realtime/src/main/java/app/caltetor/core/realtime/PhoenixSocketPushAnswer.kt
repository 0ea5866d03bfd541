package app.caltetor.core.realtime

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until completed; closeConnection completes stranded pushes with null.
 */
suspend fun awaitPushAnswer(
    reply: CompletableDeferred<PhoenixReply?>,
): PhoenixReply? = reply.await()
