package app.caltetor.core.pm5

/** The session verdict. */
enum class Verdict { HIT, UNDER, OVER }
