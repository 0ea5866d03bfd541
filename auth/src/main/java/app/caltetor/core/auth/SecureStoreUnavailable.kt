package app.caltetor.core.auth

/**
 * The secure store could not be used because the device has not been unlocked since it was powered on.
 */
class SecureStoreUnavailable(message: String = "secure store not available before first unlock") :
    Exception(message)
