/*
 * Reads text through the generated Res accessors inside composition and checks what appears on
 * screen. It covers a plain string, a string with two format arguments, and a plural in both its
 * one and its other form.
 */
package app.caltetor.core.design.resources

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import org.junit.Rule
import org.junit.Test

class ResTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun readsPlainFormattedAndPluralTextFromTheStringsFile() {
        rule.setContent {
            Text(stringResource(Res.string.common_close))
            Text(stringResource(Res.string.data_export_sent, "a@b.c", 7))
            // The first number picks the plural form; the second fills the count into the text.
            Text(pluralStringResource(Res.plurals.signout_unsent_body, 1, 1))
            Text(pluralStringResource(Res.plurals.signout_unsent_body, 3, 3))
        }
        rule.onNodeWithText("Close").assertExists()
        rule.onNodeWithText("The export is on its way to a@b.c. The link works for 7 days.").assertExists()
        rule.onNodeWithText("1 change has not been sent yet. Signing out now loses it.").assertExists()
        rule.onNodeWithText("3 changes have not been sent yet. Signing out now loses them.").assertExists()
    }
}
