package app.caltetor.core.auth

// Result of signing in with a passkey.
sealed interface PasskeyLogin {
    /**
     * Only a completed sign-in carries a user; the other outcomes carry nothing.
     */
    data class SignedIn(val user: UserDto) : PasskeyLogin
    data object Cancelled : PasskeyLogin
    data object NoCredential : PasskeyLogin
}
