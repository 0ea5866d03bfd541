package app.caltetor.core.pm5

/** Machine input wrapping a single PM5 notification. */
data class Pm5Input(val notification: Pm5Notification) : MachineInput
