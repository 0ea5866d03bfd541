package app.caltetor.core.network

/** The app version and wire protocol of this client. */
data class ClientVersion(
    val appVersion: String,
    val protocol: Int = APP_PROTOCOL,
) {
    companion object {
        /**
         * Default protocol, so a ClientVersion built without one carries 3.
         */
        const val APP_PROTOCOL = 3
        const val APP_VERSION_HEADER = "X-Caltetor-App-Version"
        const val PROTOCOL_HEADER = "X-Caltetor-Protocol"
    }
}
