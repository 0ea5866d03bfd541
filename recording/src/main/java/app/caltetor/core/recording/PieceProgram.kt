package app.caltetor.core.recording

/** Immutable rundown of a programmed blueprint, consumed in order. */
data class PieceProgram(val pieces: List<Piece>)
