/*
 * Compile-time string constants, each a distinct name, so every caller spells each key the same
 * way.
 */
package app.caltetor.core.auth

/**
 * All ten values differ; two equal values would name one key.
 */
object SecureKeys {
    const val ACCESS_TOKEN = "access_token"
    const val REFRESH_TOKEN = "refresh_token"
    const val USER_ID = "user_id"
    const val USER_EMAIL = "user_email"
    const val MATRIX_RECOVERY_KEY = "matrix_recovery_key"
    const val MATRIX_ACCESS_TOKEN = "matrix_access_token"
    const val MATRIX_DEVICE_ID = "matrix_device_id"
    const val ACCOUNT_TYPE = "account_type"
    const val PUSH_DEVICE_ID = "push_device_id"
    const val PUSH_TOKEN = "push_token"
}
