package app.caltetor.core.design

/** A labelled feature entry together with its click action. */
data class LimitedAccountFeature(val label: String, val onClick: () -> Unit)
