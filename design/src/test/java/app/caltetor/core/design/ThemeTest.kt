/*
 * Composes CaltetorTheme once dark and once light inside the same content. Inside each, it
 * captures the scheme colours, the status colours and the ids that the map styles resolve to.
 * Those snapshots are compared after composition, and two lookups from id strings are checked at
 * the end.
 */
package app.caltetor.core.design

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class ThemeTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * One snapshot per theme, holding values that can only be read inside CaltetorTheme.
     */
    private class Seen(val surface: Color, val tertiary: Color, val status: StatusColors, val auto: String, val dark: String, val light: String)

    @Test
    fun themeFollowsTheAppearanceChoiceWithMatchingStatusColoursAndMapStyle() {
        val seen = mutableMapOf<AppearanceChoice, Seen>()
        rule.setContent {
            for (choice in listOf(AppearanceChoice.from("dark"), AppearanceChoice.from("light"))) {
                CaltetorTheme(useDarkTheme = choice.isDark()) {
                    // Keyed by the choice, so the dark and the light snapshot land in separate
                    // entries.
                    seen[choice] = Seen(
                        MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.tertiary, CaltetorStatus.colors,
                        MapStyle.from("auto").resolveTheme(), MapStyle.Dark.resolveTheme(), MapStyle.Light.resolveTheme(),
                    )
                }
            }
        }
        rule.waitForIdle()
        val dark = seen.getValue(AppearanceChoice.Dark)
        val light = seen.getValue(AppearanceChoice.Light)
        // A dark surface has a luminance below one half and a light surface one above it.
        assertTrue(dark.surface.luminance() < 0.5f && light.surface.luminance() > 0.5f)
        // The caution colour is both the scheme's tertiary and the status warning.
        assertEquals(dark.tertiary, dark.status.warning)
        assertEquals(light.tertiary, light.status.warning)
        assertNotEquals(dark.status, light.status)
        // "auto" resolves to the same id as the explicit style that matches the theme around it.
        assertEquals(dark.dark, dark.auto)
        assertEquals(light.light, light.auto)
        // Ids match exactly; anything else falls back.
        assertEquals(AppearanceChoice.System, AppearanceChoice.from("Dark"))
        assertEquals(MapStyle.Auto, MapStyle.from("Dark"))
    }
}
