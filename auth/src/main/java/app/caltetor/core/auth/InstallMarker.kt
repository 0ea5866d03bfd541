package app.caltetor.core.auth

/**
 * Install marker: reports whether it has been set and lets it be set.
 */
interface InstallMarker {
    fun present(): Boolean

    /**
     * Marks the install, so present() reports true afterwards.
     */
    fun set()
}
