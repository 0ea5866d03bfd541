package app.caltetor.core.pm5

/**
 * Common type for input coming from a connected machine.
 */
interface MachineInput
