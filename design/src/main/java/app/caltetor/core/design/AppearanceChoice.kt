package app.caltetor.core.design

// The app-wide color preference. System follows the device and is the fallback for an
// unknown or missing id; Light and Dark pin it.
enum class AppearanceChoice(val id: String) {
    System("system"), Light("light"), Dark("dark");
    /**
     * Matching is exact, so a null, unknown or differently cased id yields System.
     */
    companion object { fun from(id: String?) = entries.firstOrNull { it.id == id } ?: System }
}
