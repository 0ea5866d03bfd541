// Stand-in for the race server's erg races (see StubServer): the races of stubs/data/races.json,
// listed at GET /api/v1/erg/races for the members of each race's club and run on the socket
// channel `erg_race:<id>`: `state` on join and after every change, each `control` push answered
// with a RaceControlResult, `frame` progress while racing. Races change in memory only; the
// rowers are simulated, each lane at its own steady speed.
package app.caltetor.stubs

import app.caltetor.proto.v1.erg.LaneProgress
import app.caltetor.proto.v1.erg.LaneState
import app.caltetor.proto.v1.erg.RaceControl
import app.caltetor.proto.v1.erg.RaceControlResult
import app.caltetor.proto.v1.erg.RaceFrame
import app.caltetor.proto.v1.erg.RaceList
import app.caltetor.proto.v1.erg.RaceState
import app.caltetor.proto.v1.erg.RaceSummary
import io.ktor.server.routing.Route
import io.ktor.server.routing.application
import io.ktor.server.routing.get
import java.io.File
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The actions each step allows, and so the step machine the races follow. */
private val ACTIONS = mapOf(
    "stopped" to setOf("restart"),
    "entries_open" to setOf("close_entries", "stop"),
    "entries_closed" to setOf("open_entries", "warm_up", "stop"),
    "warm_up" to setOf("ready", "stop"),
    "ready" to setOf("warm_up", "false_start", "stop"),
    "false_start" to setOf("kick", "ready", "warm_up", "stop"),
    "racing" to setOf("false_start", "stop"),
)

/** Interval of the `frame` pushes while racing. */
private const val FRAME_MILLIS = 100L

/** One lane entry; [speed] is the simulated rower's pace in m/s. */
private class Lane(val lane: Int, val name: String, val speed: Double) {
    var status = "connected"
    var countdown = false
    var distance = 0.0
    val inRace get() = status != "dropped"
}

private class Race(
    val id: String,
    val club: String,
    val name: String,
    val code: String,
    val distance: Double,
    val countdownMillis: Long,
    val entries: List<Triple<Int, String, Double>>,
) {
    var step = "entries_open"
    var lanes = fresh()
    /** The channels joined on this race. */
    val joins = mutableSetOf<PhoenixJoin>()
    /** The countdown or race clock while one runs. */
    var clock: Job? = null

    fun fresh() = entries.map { (lane, name, speed) -> Lane(lane, name, speed) }

    fun summary() = RaceSummary(id, name, step, code, lanes.size)

    fun state() = RaceState(step, lanes.map { LaneState(it.lane, it.name, it.status, it.countdown) })

    /** Places by distance, the faster lane first on equal distance. */
    fun frame(): RaceFrame {
        val moving = lanes.filter { it.status == "racing" || it.status == "finished" }
            .sortedWith(compareByDescending<Lane> { it.distance }.thenByDescending { it.speed })
        return RaceFrame(moving.mapIndexed { i, it -> LaneProgress(it.lane, i + 1, it.distance) })
    }
}

private fun loadRaces(file: File): Map<String, Race> =
    Json.parseToJsonElement(file.readText()).jsonObject.getValue("races").jsonArray.associate { element ->
        val r = element.jsonObject
        fun str(key: String) = r.getValue(key).jsonPrimitive.content
        val race = Race(
            id = str("id"),
            club = str("club"),
            name = str("name"),
            code = str("code"),
            distance = r.getValue("distance_m").jsonPrimitive.double,
            countdownMillis = (r.getValue("countdown_s").jsonPrimitive.double * 1000).toLong(),
            entries = r.getValue("lanes").jsonArray.map {
                val l = it.jsonObject
                Triple(l.getValue("lane").jsonPrimitive.int, l.getValue("name").jsonPrimitive.content, l.getValue("speed").jsonPrimitive.double)
            },
        )
        race.id to race
    }

/** The races of [server]'s races file and the control of them; [scope] runs countdowns and race clocks. */
private class ErgRaces(private val server: StubServer, private val scope: CoroutineScope) : PhoenixTopicHandler {
    val races = loadRaces(server.racesFile)
    /** Guards the races; pushes go out under it, so every client sees the changes in order. */
    private val mutex = Mutex()

    /** The races that [userId] may run: those of their clubs. */
    suspend fun of(userId: String): List<RaceSummary> {
        val clubs = synchronized(server.lock) { server.users[userId]?.clubs.orEmpty().map { it.id } }
        return mutex.withLock { races.values.filter { it.club in clubs }.map { it.summary() } }
    }

    override suspend fun join(join: PhoenixJoin): String? {
        val race = races[join.topic.removePrefix("erg_race:")] ?: return "not_found"
        if (of(join.user).none { it.id == race.id }) return "unauthorized"
        mutex.withLock { race.joins += join }
        join.scope.coroutineContext[Job]?.invokeOnCompletion { scope.launch { mutex.withLock { race.joins -= join } } }
        // Sent once the join's ok reply has gone out.
        join.scope.launch { mutex.withLock { send(join, "state", race.state().encode()) } }
        return null
    }

    override suspend fun push(join: PhoenixJoin, event: String, data: ByteArray): Pair<String, ByteArray> {
        if (event != "control") return "error" to ByteArray(0)
        val control = runCatching { RaceControl.ADAPTER.decode(data) }.getOrNull()
            ?: return "error" to RaceControlResult(false, "invalid").encode()
        val race = races.getValue(join.topic.removePrefix("erg_race:"))
        val error = mutex.withLock {
            apply(race, control.action, control.scratched_lanes).also { if (it == null) broadcast(race) }
        }
        return "ok" to RaceControlResult(error == null, error.orEmpty()).encode()
    }

    /** Moves [race] by [action] on the chosen [chosen] lanes; null when done, else the refusal's code. */
    private fun apply(race: Race, action: String, chosen: List<Int>): String? {
        if (action !in ACTIONS[race.step].orEmpty()) return "not_allowed"
        val inRace = race.lanes.filter { it.inRace }
        val picked = inRace.filter { it.lane in chosen }
        when (action) {
            "close_entries", "warm_up", "ready" -> if (inRace.isEmpty()) return "no_lanes"
            "kick", "false_start" -> if (picked.isEmpty()) return "no_lanes"
        }
        if (action == "ready" && inRace.any { it.status != "ready" }) return "lanes_not_ready"
        race.clock?.cancel()
        race.clock = null
        inRace.forEach { it.countdown = false }
        when (action) {
            "restart" -> race.lanes = race.fresh()
            "warm_up" -> inRace.forEach { it.status = "ready"; it.distance = 0.0 }
            "ready" -> {
                inRace.forEach { it.countdown = true }
                race.clock = scope.launch { countdown(race) }
            }
            "false_start" -> inRace.forEach {
                it.status = if (it in picked) "false_start" else "ready"
                it.distance = 0.0
            }
            "kick" -> picked.forEach { it.status = "dropped" }
        }
        race.step = when (action) {
            "restart", "open_entries" -> "entries_open"
            "close_entries" -> "entries_closed"
            "stop" -> "stopped"
            "kick" -> race.step
            else -> action
        }
        return null
    }

    /** Counts down from ready, then runs the race until every lane has finished. */
    private suspend fun countdown(race: Race) {
        delay(race.countdownMillis)
        val start = mutex.withLock {
            race.step = "racing"
            race.lanes.filter { it.inRace }.forEach { it.status = "racing"; it.countdown = false }
            broadcast(race)
            TimeSource.Monotonic.markNow()
        }
        while (true) {
            delay(FRAME_MILLIS)
            val done = mutex.withLock {
                val seconds = start.elapsedNow().inWholeMilliseconds / 1000.0
                var changed = false
                for (lane in race.lanes.filter { it.status == "racing" }) {
                    lane.distance = minOf(race.distance, lane.speed * seconds)
                    if (lane.distance >= race.distance) { lane.status = "finished"; changed = true }
                }
                if (race.lanes.none { it.status == "racing" }) race.step = "finished"
                if (changed) broadcast(race) else pushFrame(race)
                race.step == "finished"
            }
            if (done) return
        }
    }

    /**
     * Pushes [race]'s state to every client on it, with its frame, so lanes reset out of the race
     * lose their places and metres; caller holds the mutex.
     */
    private suspend fun broadcast(race: Race) {
        // The frame goes first, so a client that sees the state has its places and metres.
        pushFrame(race)
        val state = race.state().encode()
        race.joins.forEach { send(it, "state", state) }
    }

    /** Pushes [race]'s places and metres to every client on it; caller holds the mutex. */
    private suspend fun pushFrame(race: Race) {
        val frame = race.frame().encode()
        race.joins.forEach { send(it, "frame", frame) }
    }

    private suspend fun send(join: PhoenixJoin, event: String, data: ByteArray) {
        try {
            join.push(event, data)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The client has gone; its join leaves the race when its scope ends.
        }
    }
}

/** Installs the erg-race list of [server] and serves its `erg_race:<id>` socket channels. */
internal fun Route.ergRaceRoutes(server: StubServer) {
    val races = ErgRaces(server, application)
    server.phoenixTopic("erg_race:", races)

    get("/api/v1/erg/races") {
        val id = server.authorize(call) ?: return@get
        call.respondProto(RaceList(races.of(id)))
    }
}
