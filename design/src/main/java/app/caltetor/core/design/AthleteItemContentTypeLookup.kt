package app.caltetor.core.design

// Maps an item index to the content type of the athlete at that index.
internal class AthleteItemContentTypeLookup(
    private val contentType: (CompareAthleteOption) -> Any?,
    private val items: List<CompareAthleteOption>,
) : (Int) -> Any? {
    /**
     * A null result from contentType is passed through to the list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
