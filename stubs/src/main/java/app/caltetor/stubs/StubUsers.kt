// Stand-in for the API server's user accounts: read from stubs/data/users.json, changed in memory only.
package app.caltetor.stubs

import app.caltetor.proto.v1.GuardianContact
import app.caltetor.proto.v1.User
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A club the user belongs to; [keepsAccount] clubs keep a deleted member as a limited account. */
internal class StubClub(val id: String, val name: String, val keepsAccount: Boolean)

/** One account of the stand-in. Mutable parts are guarded by the server's lock. */
internal class StubUser(
    val id: String,
    val email: String,
    val password: String?,
    val firstName: String,
    val lastName: String,
    var accountType: String,
    val clubs: List<StubClub>,
    val clubProfileMissing: List<String>,
    val recoveryKey: String?,
    val minor: Boolean,
    val guardians: List<GuardianContact>,
    /** The registered passkey: credential id and X.509 public key (Base64). */
    val passkeyId: String?,
    val passkeyPublicKey: String?,
) {
    var deleteFailures = 0
    /** The Matrix device id this user last minted a token for; null before messaging is set up. */
    var matrixDevice: String? = null

    val name: String get() = listOf(firstName, lastName).filter { it.isNotEmpty() }.joinToString(" ")

    fun toProto(): User = User(
        id = id,
        email = email,
        first_name = firstName,
        last_name = lastName,
        primary_club_id = clubs.firstOrNull()?.id.orEmpty(),
        account_type = accountType,
        has_password = password != null,
        club_profile_missing = clubProfileMissing,
    )
}

/** The users of [file] by id, in file order. */
internal fun loadUsers(file: File): MutableMap<String, StubUser> =
    Json.parseToJsonElement(file.readText()).jsonObject.getValue("users").jsonArray
        .map { it.jsonObject.toUser() }
        .associateByTo(LinkedHashMap()) { it.id }

private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

private fun JsonObject.list(key: String): List<JsonElement> = this[key]?.jsonArray.orEmpty()

private fun JsonObject.toUser(): StubUser {
    val passkey = this["passkey"]?.jsonObject
    return StubUser(
        id = str("id")!!,
        email = str("email")!!,
        password = str("password"),
        firstName = str("first_name").orEmpty(),
        lastName = str("last_name").orEmpty(),
        accountType = str("account_type") ?: "full",
        clubs = list("clubs").map {
            val club = it.jsonObject
            StubClub(club.str("id")!!, club.str("name")!!, club["keeps_account"]?.jsonPrimitive?.booleanOrNull == true)
        },
        clubProfileMissing = list("club_profile_missing").map { it.jsonPrimitive.content },
        recoveryKey = str("matrix_recovery_key"),
        minor = this["minor"]?.jsonPrimitive?.booleanOrNull == true,
        guardians = list("guardians").map {
            val g = it.jsonObject
            GuardianContact(g.str("name").orEmpty(), g.str("email").orEmpty(), g.str("phone").orEmpty())
        },
        passkeyId = passkey?.str("credential_id"),
        passkeyPublicKey = passkey?.str("public_key"),
    )
}
