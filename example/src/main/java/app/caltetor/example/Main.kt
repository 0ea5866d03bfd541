/*
 * Starts the desktop example. It builds one AuthSession from the command line, where the first
 * argument overrides the local API address, and keeps the session in a properties file under the
 * user's home. It then opens a Compose window that renders ExampleApp inside CaltetorTheme.
 */
package app.caltetor.example

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import app.caltetor.core.auth.AuthSession
import app.caltetor.core.auth.JvmSecureStore
import app.caltetor.core.design.CaltetorTheme
import app.caltetor.core.network.CaltetorApiConfig
import app.caltetor.core.network.ClientVersion
import java.io.File

/** The API the example talks to when no base URL is given: the stand-in server on this machine. */
private const val DEFAULT_BASE_URL = "http://127.0.0.1:8080"

/**
 * Runs the example: `[base URL] [magic link]`. The session is kept in a properties file under the
 * user's home, so a second start restores it.
 */
fun main(args: Array<String>) {
    // The session is created before application runs, so one session serves the whole process
    // instead of being rebuilt by recomposition.
    val session = AuthSession(
        config = CaltetorApiConfig(args.getOrNull(0) ?: DEFAULT_BASE_URL),
        store = JvmSecureStore(File(System.getProperty("user.home"), ".caltetor/example-session.properties")),
        clientVersion = ClientVersion(appVersion = "1.0"),
    )
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Caltetor example",
            state = rememberWindowState(width = 900.dp, height = 700.dp),
        ) {
            CaltetorTheme {
                // With fewer than two arguments getOrNull gives null, so no magic link is passed.
                ExampleApp(session, magicLink = args.getOrNull(1))
            }
        }
    }
}
