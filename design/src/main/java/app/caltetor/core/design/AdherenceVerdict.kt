package app.caltetor.core.design

/** Plan-adherence verdict. */
enum class AdherenceVerdict { ON_PLAN, CLOSE, OFF }
