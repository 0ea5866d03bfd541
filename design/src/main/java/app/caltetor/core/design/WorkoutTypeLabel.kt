/*
 * Turns a workout type string into display text during composition. The composable trims the input
 * and asks the private table for a string resource. It reads that resource when one is found.
 * Otherwise it builds a title-cased label from the slug's own words.
 */
package app.caltetor.core.design

import androidx.compose.runtime.Composable
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.wtype_brick
import app.caltetor.core.design.resources.wtype_circuit
import app.caltetor.core.design.resources.wtype_core
import app.caltetor.core.design.resources.wtype_cross_training
import app.caltetor.core.design.resources.wtype_easy
import app.caltetor.core.design.resources.wtype_fartlek
import app.caltetor.core.design.resources.wtype_hiit
import app.caltetor.core.design.resources.wtype_intervals
import app.caltetor.core.design.resources.wtype_long
import app.caltetor.core.design.resources.wtype_mobility
import app.caltetor.core.design.resources.wtype_other
import app.caltetor.core.design.resources.wtype_pilates
import app.caltetor.core.design.resources.wtype_plyometrics
import app.caltetor.core.design.resources.wtype_race
import app.caltetor.core.design.resources.wtype_recovery
import app.caltetor.core.design.resources.wtype_rest
import app.caltetor.core.design.resources.wtype_sprint
import app.caltetor.core.design.resources.wtype_strength
import app.caltetor.core.design.resources.wtype_stretching
import app.caltetor.core.design.resources.wtype_technique
import app.caltetor.core.design.resources.wtype_tempo
import app.caltetor.core.design.resources.wtype_test
import app.caltetor.core.design.resources.wtype_threshold
import app.caltetor.core.design.resources.wtype_weights
import app.caltetor.core.design.resources.wtype_yoga
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Resolves a free-form workout `type` slug to a localized, human-readable label.
 *
 * Known slugs map to [Res.string] entries. An unknown slug falls back to a
 * capitalised, spaced rendering of the slug itself. null/blank → empty.
 */
@Composable
fun workoutTypeLabel(type: String?): String {
    // Trimming runs before the lookup, so " yoga " matches the yoga entry, and a null type becomes
    // an empty string here.
    val slug = type?.trim().orEmpty()
    // Null or whitespace-only input returns here, skipping both the table lookup and the fallback.
    if (slug.isEmpty()) return ""
    // The return inside let exits the whole function, so a known slug never reaches the fallback.
    workoutTypeResource(slug)?.let { return stringResource(it) }
    // Fallback: underscores and spaces both split words, empty pieces from doubled separators are
    // dropped, and only each word's first character is upper-cased. For example "half_marathon"
    // becomes "Half Marathon" and "power__ride" becomes "Power Ride".
    return slug
        .split('_', ' ')
        .filter { it.isNotEmpty() }
        .joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
}

/**
 * Matching is exact and case-sensitive, so "Strength" gets null here and comes out of the fallback
 * unchanged as "Strength". A new type needs both a branch here and its Res.string entry.
 */
private fun workoutTypeResource(slug: String): StringResource? = when (slug) {
    "strength" -> Res.string.wtype_strength
    "intervals" -> Res.string.wtype_intervals
    "tempo" -> Res.string.wtype_tempo
    "long" -> Res.string.wtype_long
    "recovery" -> Res.string.wtype_recovery
    "rest" -> Res.string.wtype_rest
    "race" -> Res.string.wtype_race
    "test" -> Res.string.wtype_test
    "other" -> Res.string.wtype_other
    "easy" -> Res.string.wtype_easy
    "threshold" -> Res.string.wtype_threshold
    "hiit" -> Res.string.wtype_hiit
    "sprint" -> Res.string.wtype_sprint
    "fartlek" -> Res.string.wtype_fartlek
    "weights" -> Res.string.wtype_weights
    "cross_training" -> Res.string.wtype_cross_training
    "yoga" -> Res.string.wtype_yoga
    "brick" -> Res.string.wtype_brick
    "plyometrics" -> Res.string.wtype_plyometrics
    "pilates" -> Res.string.wtype_pilates
    "technique" -> Res.string.wtype_technique
    "mobility" -> Res.string.wtype_mobility
    "circuit" -> Res.string.wtype_circuit
    "core" -> Res.string.wtype_core
    "stretching" -> Res.string.wtype_stretching
    else -> null
}
