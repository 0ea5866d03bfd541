/*
 * Turns a 0..100 adherence score into a verdict word and color, then renders it in two forms: a
 * full summary block and a one-line badge. Both composables go through the same path,
 * adherenceVerdict, then verdictLabel for the word and verdictColor for the color, so they always
 * agree on thresholds. The summary also adds optional note text and a flow of per-dimension tiles,
 * each drawn by DimensionTile. Each header row and badge collapses its semantics into one spoken
 * description.
 */
package app.caltetor.core.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.adherence_auto_linked
import app.caltetor.core.design.resources.adherence_close
import app.caltetor.core.design.resources.adherence_distance
import app.caltetor.core.design.resources.adherence_duration
import app.caltetor.core.design.resources.adherence_intervals
import app.caltetor.core.design.resources.adherence_off
import app.caltetor.core.design.resources.adherence_on_plan
import app.caltetor.core.design.resources.adherence_sets
import app.caltetor.core.design.resources.adherence_sport_mismatch
import app.caltetor.core.design.resources.adherence_tss
import app.caltetor.core.design.resources.adherence_title
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Pure mapping from a `0..100` score to the qualitative [AdherenceVerdict].
 *
 * - 90+ is "on plan"
 * - 70..89 is "close"
 * - anything below 70 is "off"
 */
fun adherenceVerdict(score: Int): AdherenceVerdict = when {
    // Branches are checked in order and the first match wins, so 90 gives ON_PLAN and 89 falls
    // through to CLOSE. Nothing clamps the input: 120 still maps to ON_PLAN and -5 maps to OFF.
    score >= 90 -> AdherenceVerdict.ON_PLAN
    score >= 70 -> AdherenceVerdict.CLOSE
    else -> AdherenceVerdict.OFF
}

/**
 * A full adherence block: the composite score headline plus one tile per
 * per-dimension ratio that is present in [scores]. Dimensions with a null
 * ratio are skipped entirely rather than shown as 0 %.
 *
 * The headline combines the score with its verdict word so the meaning is
 * never carried by color alone, and the cluster reads as a single
 * contentDescription.
 */
@Composable
fun AdherenceSummary(
    scores: AdherenceScores,
    modifier: Modifier = Modifier,
) {
    // The verdict is computed once here and reused to color both the percentage and the verdict
    // word, so the two cannot disagree.
    val verdict = adherenceVerdict(scores.score)
    val verdictWord = stringResource(verdictLabel(verdict))
    val title = stringResource(Res.string.adherence_title)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.clearAndSetSemantics {
                // clearAndSetSemantics drops the three child Texts from accessibility and replaces
                // them with this one string, e.g. "<title> 85 %, <close word>" for a score of 85.
                contentDescription = "$title ${scores.score} %, $verdictWord"
            },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = "${scores.score} %",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = verdictColor(verdict),
            )
            Text(
                text = verdictWord,
                style = MaterialTheme.typography.labelMedium,
                color = verdictColor(verdict),
            )
        }
        // The check is against false explicitly, so a null sportMatch adds no mismatch note. When
        // both notes are present, the mismatch note comes first.
        val notes = buildList {
            if (scores.sportMatch == false) add(Res.string.adherence_sport_mismatch)
            if (scores.autoLinked) add(Res.string.adherence_auto_linked)
        }
        if (notes.isNotEmpty()) {
            // This line is reached only when at least one note exists, so no empty Text is laid
            // out. Multiple notes are joined with " · ".
            Text(
                text = notes.map { stringResource(it) }.joinToString(" · "),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Duration, distance and TSS are only graded when no sets were recorded.
        val graded = scores.sets == null
        // Tile order is fixed as sets, duration, distance, TSS, intervals, and null ratios are
        // dropped. For example, with sets = 80 and duration = 50, the duration tile gets graded =
        // false and is drawn in a neutral color, not danger. Sets and intervals are always graded.
        val tiles = listOfNotNull(
            scores.sets?.let { Triple(Res.string.adherence_sets, it, true) },
            scores.duration?.let { Triple(Res.string.adherence_duration, it, graded) },
            scores.distance?.let { Triple(Res.string.adherence_distance, it, graded) },
            scores.tss?.let { Triple(Res.string.adherence_tss, it, graded) },
            scores.intervals?.let { Triple(Res.string.adherence_intervals, it, true) },
        )
        // The FlowRow is left out entirely when every ratio is null.
        if (tiles.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The destructured graded shadows the outer graded val, so each tile uses its own
                // flag from its Triple.
                tiles.forEach { (label, value, graded) ->
                    DimensionTile(label = label, value = value, graded = graded)
                }
            }
        }
    }
}

/**
 * Compact score + verdict badge — the same number+word pair as the header
 * row of [AdherenceSummary], without the per-dimension tiles.
 *
 * Reads as one contentDescription for a11y.
 */
@Composable
fun AdherenceBadge(
    score: Int,
    modifier: Modifier = Modifier,
) {
    val verdict = adherenceVerdict(score)
    val word = stringResource(verdictLabel(verdict))
    val title = stringResource(Res.string.adherence_title)
    val color = verdictColor(verdict)
    // The container is transparent and only the border carries the verdict color, at half alpha.
    // The full-strength color goes to the text.
    Surface(
        modifier = modifier.clearAndSetSemantics {
            contentDescription = "$title $score %, $word"
        },
        shape = RoundedCornerShape(4.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, color.copy(alpha = 0.5f)),
    ) {
        // maxLines = 1 keeps the badge on one line. The visible text uses " · " between number and
        // word, while the spoken description uses the same comma form as the summary header.
        Text(
            text = "$score % · $word",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            color = color,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        )
    }
}

/**
 * Draws one dimension as a bordered tile with the label above its percentage, at least 72 dp wide.
 */
@Composable
private fun DimensionTile(label: StringResource, value: Int, graded: Boolean) {
    Surface(
        modifier = Modifier.widthIn(min = 72.dp),
        shape = RoundedCornerShape(6.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(label),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A graded value runs through the same adherenceVerdict thresholds as the composite
            // score, so 72 maps to CLOSE and gets the warning color. An ungraded value uses
            // onSurfaceVariant whatever its size.
            Text(
                text = "$value %",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = if (graded) verdictColor(adherenceVerdict(value)) else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Returns only the resource key; callers resolve it with stringResource inside composition.
 * Because this when has no else, adding an AdherenceVerdict value will not compile until it is
 * mapped here.
 */
private fun verdictLabel(verdict: AdherenceVerdict): StringResource = when (verdict) {
    AdherenceVerdict.ON_PLAN -> Res.string.adherence_on_plan
    AdherenceVerdict.CLOSE -> Res.string.adherence_close
    AdherenceVerdict.OFF -> Res.string.adherence_off
}

@Composable
private fun verdictColor(verdict: AdherenceVerdict): Color = when (verdict) {
    AdherenceVerdict.ON_PLAN -> CaltetorStatus.colors.success
    AdherenceVerdict.CLOSE -> CaltetorStatus.colors.warning
    AdherenceVerdict.OFF -> CaltetorStatus.colors.danger
}
