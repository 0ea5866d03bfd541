package app.caltetor.core.pm5

/**
 * Outcome of building a PM5 program: either the program itself or the
 * reasons it was rejected.
 */
public sealed interface Pm5Result {
    /** The workout could be programmed; [program] is the result. */
    public data class Ok(val program: Pm5Program) : Pm5Result

    /** The workout could not be programmed; [reasons] says why. */
    public data class Rejected(val reasons: List<Pm5Reason>) : Pm5Result
}
