package app.caltetor.core.pm5

/**
 * Builds the venue's erg chain one erg at a time.
 *
 * Each new erg is offered the next free address by broadcast, its serial is read
 * back at that address, and the next address is offered. Only the serial tells
 * a newly numbered erg apart from one already in the chain.
 */
class ChainNumbering(
    private val io: Pm5Race.Io,
    val firstAddress: Int = 1,
    val maxErgs: Int = MAX_ERGS,
) {
    private val ergs = mutableListOf<VenueMap.Erg>()

    /**
     * A copy, so callers cannot change the chain.
     */
    val numbered: List<VenueMap.Erg> get() = ergs.toList()

    /** Where the next erg you switch on will be numbered. */
    val nextAddress: Int get() = firstAddress + ergs.size

    val full: Boolean get() = ergs.size >= maxErgs

    /**
     * Start over: clears the chain, broadcasts operation 3 and offers the first
     * address.
     */
    suspend fun begin() {
        ergs.clear()
        broadcast(CsafeRace.operation(CsafeRace.Operation.ERGINIT))
        offer(nextAddress)
    }

    /**
     * Returns the erg just numbered, or null if the chain is full, nothing answers
     * at the next address yet, or it answers with a serial already numbered.
     */
    suspend fun poll(): VenueMap.Erg? {
        if (full) return null

        // Read before adding, because nextAddress grows with ergs.size.
        val address = nextAddress
        val serial = serialAt(address) ?: return null
        // An erg already in the chain can answer at this address, and only its serial shows that,
        // so it is not numbered twice.
        if (ergs.any { it.serial == serial }) return null

        // Position counts from 1, so with firstAddress 1 the third erg is position 3 at address 3.
        val erg = VenueMap.Erg(
            ergs.size + 1,
            address,
            serial,
        )
        ergs += erg
        // Once the chain is full, no further address is offered, so no erg is numbered past
        // maxErgs.
        if (!full) offer(nextAddress)
        return erg
    }

    /** Drops the last numbered erg and offers its address again. */
    suspend fun undoLast(): VenueMap.Erg? {
        val last = ergs.removeLastOrNull() ?: return null
        // After the removal nextAddress equals the dropped erg's address.
        offer(nextAddress)
        return last
    }

    suspend fun finish() {
        broadcast(CsafeRace.operation(CsafeRace.Operation.IDLE))
    }

    /**
     * Reads the serial at every address in [map] and checks the result against it.
     */
    suspend fun verify(map: VenueMap): List<VenueMap.LaneCheck> =
        map.check(map.ergs.associate { it.address to serialAt(it.address) })

    suspend fun serialAt(address: Int): String? {
        val bytes = io.exchange(CsafeRace.frame(listOf(CsafeRace.getConfig(CsafeRace.GET_HW_ADDRESS)), address))
            ?: return null
        val response = CsafeRace.parseResponse(bytes) ?: return null
        if (response.frameStatus != Csafe.FrameStatus.OK) return null
        val data = response[CsafeRace.GET_HW_ADDRESS] ?: return null
        return Pm5RaceData.serial(data)
    }

    private suspend fun offer(address: Int) {
        broadcast(
            CsafeRace.startingPhysicalAddress(address),
            CsafeRace.operation(CsafeRace.Operation.PHYADDRINIT),
        )
    }

    private suspend fun broadcast(vararg commands: CsafeRace.Command) {
        // Any reply to a broadcast is ignored.
        io.exchange(CsafeRace.frame(commands.toList(), BROADCAST))
    }

    companion object {
        const val MAX_ERGS = 80

        /** Address for commands meant for every erg on the chain. */
        const val BROADCAST = 255
    }
}
