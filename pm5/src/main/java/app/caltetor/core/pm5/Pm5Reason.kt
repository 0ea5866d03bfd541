package app.caltetor.core.pm5

/**
 * A structured failure reason: an optional [step], a reason [code], and optional
 * [value]/[limit] numbers kept apart from the code string.
 */
data class Pm5Reason(
    val step: String?,
    val code: String,
    val value: Int? = null,
    val limit: Int? = null,
)
