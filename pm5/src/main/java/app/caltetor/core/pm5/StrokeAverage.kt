/*
 * Keeps a sliding mean of the last size non-null values.
 */
package app.caltetor.core.pm5

import kotlin.collections.ArrayDeque

class StrokeAverage(private val size: Int = 3) {
    private val values = ArrayDeque<Double>()

    fun add(value: Double?): Double? {
        if (value == null) return average()
        values.addLast(value)
        // With size 3, adding 2, 4, 6 and 8 evicts 2, giving 6.0.
        while (values.size > size) values.removeFirst()
        return average()
    }

    fun average(): Double? = if (values.isEmpty()) null else values.sum() / values.size

    fun clear() {
        values.clear()
    }
}
