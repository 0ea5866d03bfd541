package app.caltetor.core.design

// Default content type for the athlete items: always null.
internal object AthleteItemNullKey : (Any) -> Any? {
    /**
     * Ignores its argument, so every athlete shares one content type.
     */
    override fun invoke(item: Any): Any? = null
}
