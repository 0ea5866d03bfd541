// Stand-in for a platform passkey authenticator (a device): it holds one registered credential
// (Ada's in stubs/data/users.json) and answers the server's WebAuthn request with a signed
// assertion. Compiled as a test source of auth.
package app.caltetor.stubs

import app.caltetor.core.auth.PasskeyAuthenticator
import app.caltetor.core.auth.PasskeyResult
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

public class StandInPasskeyAuthenticator(
    private val credentialId: String = "cred-ada-1",
    privateKeyPkcs8: String = ADA_PRIVATE_KEY,
) : PasskeyAuthenticator {
    private val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyPkcs8)))
    private var signCount = 0

    override suspend fun authenticate(requestJson: String): PasskeyResult {
        val request = runCatching { Json.parseToJsonElement(requestJson).jsonObject }.getOrNull()
            ?: return PasskeyResult.Failed("unreadable request")
        // An allow list without this credential leaves nothing to sign with.
        val allowed = request["allowCredentials"]?.jsonArray.orEmpty().map { it.jsonObject.getValue("id").jsonPrimitive.content }
        if (allowed.isNotEmpty() && credentialId !in allowed) return PasskeyResult.NoCredential
        // A request without rpId throws here, whereas WebAuthn lets rpId default to the caller's
        // domain.
        val rpId = request.getValue("rpId").jsonPrimitive.content
        val clientData = buildJsonObject {
            put("type", JsonPrimitive("webauthn.get"))
            put("challenge", request.getValue("challenge"))
            // The origin is always https plus rpId, while a real client reports the origin it
            // actually runs in.
            put("origin", JsonPrimitive("https://$rpId"))
        }.toString().encodeToByteArray()
        // rpIdHash, flags (user present and verified), sign count.
        val authenticatorData = ByteBuffer.allocate(37)
            .put(sha256(rpId.encodeToByteArray())).put(0x05).putInt(++signCount).array()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(authenticatorData + sha256(clientData))
            sign()
        }
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return PasskeyResult.Assertion(
            buildJsonObject {
                put("id", JsonPrimitive(credentialId))
                put("rawId", JsonPrimitive(credentialId))
                put("type", JsonPrimitive("public-key"))
                put(
                    "response",
                    buildJsonObject {
                        put("clientDataJSON", JsonPrimitive(b64.encodeToString(clientData)))
                        put("authenticatorData", JsonPrimitive(b64.encodeToString(authenticatorData)))
                        put("signature", JsonPrimitive(b64.encodeToString(signature)))
                    },
                )
            },
        )
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    public companion object {
        /** The private half of the passkey registered for Ada in stubs/data/users.json. */
        public const val ADA_PRIVATE_KEY: String =
            "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCBk6o3VFkqPPEFD7b31ZTIVC0h2TiEEVdrpq0SHs50ffw=="
    }
}
