/*
 * Collects lbf points from successive force-curve packets, restarting on sequence 0. Once received
 * reaches totalPackets, it returns the whole curve converted by Pm5Parser.toNewtons and resets.
 */
package app.caltetor.core.pm5

/** Reassembles PM5 force-curve packets, including split curves, into newtons. */
class ForceCurveAssembler {
    private val points = mutableListOf<Int>()
    private var received = 0

    fun add(packet: Pm5Notification.ForceCurvePacket): List<Int>? {
        if (received == 0 || packet.sequence == 0) {
            points.clear()
            received = 0
        }
        points += packet.pointsLbf
        received++
        if (packet.totalPackets !in 1..received) return null
        val curve = Pm5Parser.toNewtons(points.toList())
        points.clear()
        received = 0
        return curve
    }
}
