package app.caltetor.core.network

/**
 * Injectable API origin.
 */
data class CaltetorApiConfig(val baseUrl: String)
