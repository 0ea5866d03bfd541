/*
 * Four heart-rate reception states, which CoreReading carries as nullable.
 */
package app.caltetor.core.pm5

enum class CoreHeartRateState { NOT_SUPPORTED, NOT_RECEIVING, RECEIVING, NOT_AVAILABLE }
