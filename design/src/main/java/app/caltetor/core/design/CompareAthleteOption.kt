package app.caltetor.core.design

/**
 * An athlete the chart can be compared with: [id] is what the chart's loader gets, [name] is
 * what the athlete picker lists and the legend shows.
 */
data class CompareAthleteOption(val id: String, val name: String)
