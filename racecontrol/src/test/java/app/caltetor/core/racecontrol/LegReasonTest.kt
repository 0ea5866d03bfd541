/*
 * Checks that LegReason.parse reads well-formed leg codes and gives null for any other shape.
 */
package app.caltetor.core.racecontrol

import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.Test

class LegReasonTest {
    @Test
    fun parsesLegCodesAndRefusesOtherShapes() {
        assertEquals(LegReason(2, "SkiErg", "busy"), LegReason.parse("leg:2:skierg:busy"))
        // The reason keeps every part after the machine, colons included.
        assertEquals(LegReason(1, "RowErg", "a:b"), LegReason.parse("leg:1:rower:a:b"))
        for (code in listOf("busy", "leg:1:rower", "leg:+1:rower:busy", "leg:x:rower:busy", "leg:1:canoe:busy")) {
            assertNull(LegReason.parse(code), code)
        }
    }
}
