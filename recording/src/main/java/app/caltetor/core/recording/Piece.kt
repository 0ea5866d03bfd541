package app.caltetor.core.recording

/**
 * One programmed work piece measured in [unit], optionally followed by a [rest].
 * An OPEN piece never ends itself and closes on [IntervalRunner.lap].
 * [step] is carried along; the runner ignores it.
 */
data class Piece(val unit: PieceUnit, val value: Double = 0.0, val rest: PieceRest? = null, val step: String? = null)
