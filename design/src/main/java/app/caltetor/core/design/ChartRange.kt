package app.caltetor.core.design

/** Selectable chart ranges, each spanning [days] days. */
enum class ChartRange(val days: Int) {
    /**
     * 42 is six 7-day weeks; 91 is thirteen.
     */
    SixWeeks(42), ThreeMonths(91), SixMonths(182), OneYear(365)
}
