/*
 * Closed set of account-deletion outcomes; only Demoted and Failed carry data, a list of club
 * names and an integer status.
 */
package app.caltetor.core.auth

sealed interface DeleteAccountResult {
    data object Deleted : DeleteAccountResult

    data class Demoted(val clubs: List<String>) : DeleteAccountResult

    data object InvalidConfirmation : DeleteAccountResult

    data object TooManyAttempts : DeleteAccountResult

    data object Offline : DeleteAccountResult

    data class Failed(val status: Int) : DeleteAccountResult
}
