package app.caltetor.core.racecontrol

import app.caltetor.core.auth.AuthSession
import app.caltetor.core.network.ApiException
import app.caltetor.core.network.throwOnFailure
import app.caltetor.core.realtime.KtorSocketConnector
import app.caltetor.core.realtime.PhoenixSocket
import app.caltetor.proto.v1.erg.RaceList

import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/** The erg race list from `GET /api/v1/erg/races`. */
suspend fun ergRaces(auth: AuthSession): RaceList {
    val res: HttpResponse = try {
        // Trimming trailing slashes from the base URL avoids a double slash before the path.
        auth.authedClient.get("${auth.baseUrl.trimEnd('/')}/api/v1/erg/races") {
            accept(ContentType("application", "x-protobuf"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw ApiException.Network(e)
    }
    // Check the status before decoding, so an error body is never parsed as a RaceList.
    res.throwOnFailure()
    return RaceList.ADAPTER.decode(res.readRawBytes())
}

/** A Race-Control socket for one race; the socket URL carries the current access token. */
fun ergRaceControl(
    auth: AuthSession,
    scope: CoroutineScope,
    raceId: String,
): ErgRaceControl {
    val socket = PhoenixSocket(
        KtorSocketConnector(auth.authedClient),
        {
            // Yields null when no session or access token is held.
            auth.repository.current()?.accessToken?.let { token ->
                PhoenixSocket.socketUrl(auth.baseUrl, "/api/socket", mapOf("token" to token))
            }
        },
        { auth.repository.refresh() },
        25_000L,
    )
    return ErgRaceControl(socket, scope, raceId)
}
