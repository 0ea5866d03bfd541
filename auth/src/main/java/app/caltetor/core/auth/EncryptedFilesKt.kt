@file:JvmName("EncryptedFilesKt")

package app.caltetor.core.auth

/**
 * Two lowercase hex digits per byte: 0x0a becomes "0a", -1 becomes "ff".
 */
fun ByteArray.toHex(): String = joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
