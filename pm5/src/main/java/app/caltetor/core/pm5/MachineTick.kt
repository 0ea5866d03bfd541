/*
 * A singleton MachineInput carrying no data of its own.
 */
package app.caltetor.core.pm5

data object MachineTick : MachineInput
