package app.caltetor.core.design

/**
 * Basemap style ids and label-language resolution.
 */
public object MapTheme {
  public const val LIGHT: String = "light"
  public const val DARK: String = "dark"
  public const val HILLSHADE: String = "hillshade"

  public val LANGUAGES: Set<String> = setOf("de", "en")

  /**
   * The style id to actually request, with the label language suffixed.
   * A language not in [LANGUAGES] falls back to German.
   */
  public fun basemap(base: String, language: String): String {
    // Only the primary subtag counts, case-insensitively: "EN-GB" gives "en".
    val lang = language.lowercase().substringBefore('-')
    val resolved = if (lang in LANGUAGES) lang else DEFAULT_LANGUAGE
    // Example: basemap("dark", "fr") returns "dark-de".
    return "$base-$resolved"
  }

  public const val DEFAULT_LANGUAGE: String = "de"
}
