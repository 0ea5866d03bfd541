package app.caltetor.core.design

// Maps an item index to the key of the athlete at that index.
internal class AthleteItemKeyLookup(
    private val key: (CompareAthleteOption) -> Any,
    private val items: List<CompareAthleteOption>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
