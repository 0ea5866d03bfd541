package app.caltetor.core.racecontrol

import app.caltetor.proto.v1.erg.LaneState

/** Orders lanes by lane number. */
private class LaneComparator : Comparator<LaneState> {
    /**
     * Ascending by lane number, so lane 2 comes before lane 5.
     */
    override fun compare(a: LaneState, b: LaneState): Int = a.lane.compareTo(b.lane)
}
