package app.caltetor.core.realtime

/**
 * A no-op suspend action; invoking it returns at once.
 */
internal val emptySuspendAction: suspend () -> Unit = {}
