package app.caltetor.core.design

// Click action for one athlete row: hands the athlete to `onPick`.
internal class AthletePickAction(
    private val onPick: (CompareAthleteOption) -> Unit,
    private val athlete: CompareAthleteOption,
) : () -> Unit {
    /**
     * Always passes the athlete given at construction, whatever the list holds later.
     */
    override fun invoke() = onPick(athlete)
}
