package app.caltetor.core.racecontrol

/** Default content type for lazy list items: every item has none. */
private object ItemsNullContentType : (Any?) -> Any? {
    /**
     * Null is a valid content type, so all such items count as compatible.
     */
    override fun invoke(item: Any?): Any? = null
}
