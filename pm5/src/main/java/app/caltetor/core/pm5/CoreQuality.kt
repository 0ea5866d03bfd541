/*
 * Reading quality grades; only INVALID makes a CoreReading unusable.
 */
package app.caltetor.core.pm5

enum class CoreQuality { INVALID, POOR, FAIR, GOOD, EXCELLENT, NOT_AVAILABLE }
