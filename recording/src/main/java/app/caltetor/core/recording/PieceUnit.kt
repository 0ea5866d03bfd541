package app.caltetor.core.recording

/**
 * A piece's unit. OPEN is for a piece with no fixed target.
 */
enum class PieceUnit { TIME, DISTANCE, CALORIES, OPEN }
