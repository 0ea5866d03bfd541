package app.caltetor.core.pm5

/**
 * Builders and parsers for the Core Body Temperature service control point.
 * Each write is answered with a three-byte response: 0x80, the op code,
 * and a result byte (1 success, 2 not supported, 3 invalid parameter,
 * 4 failed).
 */
internal object CoreTempControl {

    const val HEART_RATE: Int = 0x13

    private const val RESPONSE: Int = 0x80

    enum class Result { SUCCESS, NOT_SUPPORTED, INVALID_PARAMETER, FAILED, UNKNOWN }

    data class Answer(val opCode: Int, val result: Result)

    /**
     * Heart rate write. A null bpm sends the op code alone; otherwise the bpm
     * is clamped to 1..255 and sent after it.
     */
    fun heartRate(bpm: Int?): ByteArray = when {
        /**
         * Clamping before toByte keeps 300 at 255 rather than wrapping to 44.
         */
        bpm == null -> byteArrayOf(HEART_RATE.toByte())
        else -> byteArrayOf(HEART_RATE.toByte(), bpm.coerceIn(1, 0xFF).toByte())
    }

    fun answer(b: ByteArray): Answer? {
        // Shorter buffers or ones not led by 0x80 are not responses, so null lets callers skip
        // them.
        if (b.size < 3 || b[0].toInt() and 0xFF != RESPONSE) return null
        // Result bytes outside 1..4 become UNKNOWN instead of failing the parse.
        val result = when (b[2].toInt() and 0xFF) {
            1 -> Result.SUCCESS
            2 -> Result.NOT_SUPPORTED
            3 -> Result.INVALID_PARAMETER
            4 -> Result.FAILED
            else -> Result.UNKNOWN
        }
        return Answer(opCode = b[1].toInt() and 0xFF, result = result)
    }
}
