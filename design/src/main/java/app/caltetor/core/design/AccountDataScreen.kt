/*
 * Builds the account data page and the single row that leads to it, using string resources for
 * every label. AccountDataScreen puts a top app bar with a back arrow above a column of two rows,
 * and hands each row's click straight to the caller's callback, so the screen keeps no state. The
 * same onBack is passed to SystemBack and to the arrow, so both back paths reach one handler.
 */
package app.caltetor.core.design

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.account_data_title
import app.caltetor.core.design.resources.account_delete
import app.caltetor.core.design.resources.account_delete_hint
import app.caltetor.core.design.resources.account_download_data
import app.caltetor.core.design.resources.account_download_data_hint

import org.jetbrains.compose.resources.stringResource

/**
 * The account data page: a row to download the user's data and a row to delete the account.
 *
 * Stateless: both handlers are supplied by the host.
 */
@Composable
fun AccountDataScreen(
    onBack: () -> Unit,
    onDownloadData: () -> Unit,
    onDeleteAccount: () -> Unit,
    insets: WindowInsets = TopAppBarDefaults.windowInsets,
) {
    // Called before Scaffold with the same onBack as the toolbar arrow below.
    SystemBack(onBack = onBack)
    // The content column applies the Scaffold padding first and then 16dp horizontally, so the
    // rows start below the top bar and stay inset from the sides.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Res.string.account_data_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                windowInsets = insets,
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
        ) {
            // This row passes no destructive argument, so MenuRow's default for that parameter
            // applies.
            MenuRow(
                label = stringResource(Res.string.account_download_data),
                hint = stringResource(Res.string.account_download_data_hint),
                onClick = onDownloadData,
            )
            // Only this row sets destructive = true, which sets it apart from the download row
            // above.
            MenuRow(
                label = stringResource(Res.string.account_delete),
                hint = stringResource(Res.string.account_delete_hint),
                onClick = onDeleteAccount,
                destructive = true,
            )
        }
    }
}

/**
 * A single row, labelled with the account data title, that opens the account data page.
 */
@Composable
fun AccountDataRow(onClick: () -> Unit) {
    // No hint is passed here, unlike the two rows on the page itself, so MenuRow's default hint
    // applies.
    MenuRow(
        label = stringResource(Res.string.account_data_title),
        onClick = onClick,
    )
}
