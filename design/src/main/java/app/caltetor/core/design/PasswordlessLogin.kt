package app.caltetor.core.design

/**
 * The passwordless sign-in options on the Login screen.
 *
 * @param onPasskey starts the passkey sign-in; null hides the passkey options.
 * @param onMagicLink called with the entered email to send a sign-in link.
 * @param magicLinkSent the link has been sent -- Login shows the "check your email" state.
 * @param onMagicLinkDismiss clears that sent state so a different email can be entered.
 * @param consumingLink a tapped magic link is being signed in.
 */
data class PasswordlessLogin(
  val onPasskey: (() -> Unit)?,
  val onMagicLink: (email: String) -> Unit, // sends a sign-in link
  val magicLinkSent: Boolean = false, // "check your email" state
  val onMagicLinkDismiss: () -> Unit = {}, // abandon the email field to retry a corrected one
  val consumingLink: Boolean = false, // a tapped magic link is being signed in
)
