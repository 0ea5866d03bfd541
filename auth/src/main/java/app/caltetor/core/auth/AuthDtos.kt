package app.caltetor.core.auth

// region Local auth DTOs

/** Account type value for limited accounts. */
const val ACCOUNT_TYPE_LIMITED = "limited"
// endregion
