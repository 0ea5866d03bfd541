package app.caltetor.core.design

/**
 * Basemap preference. Unknown or missing ids resolve to [Auto].
 */
public enum class MapStyle(public val id: String) {
  Auto("auto"),
  Light("light"),
  Dark("dark");

  public companion object {
    /**
     * Matching is exact: null, unknown or differently cased ids like "Dark" become Auto.
     */
    public fun from(id: String?): MapStyle = entries.firstOrNull { it.id == id } ?: Auto
  }
}
