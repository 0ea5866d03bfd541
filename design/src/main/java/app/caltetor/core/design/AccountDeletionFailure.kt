package app.caltetor.core.design

/** Why an account deletion could not complete. */
enum class AccountDeletionFailure { InvalidConfirmation, TooManyAttempts, Offline, ServerError }
