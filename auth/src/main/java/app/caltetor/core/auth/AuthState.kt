package app.caltetor.core.auth

/** The signed-in account as the UI sees it (just its id). */
sealed interface AuthState {
    data object LoggedOut : AuthState
    /**
     * As a data class, two LoggedIn states are equal exactly when userId matches.
     */
    data class LoggedIn(val userId: String) : AuthState
}
