package app.caltetor.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.gmt_age_band
import app.caltetor.core.design.resources.gmt_derived
import app.caltetor.core.design.resources.gmt_from_2000
import app.caltetor.core.design.resources.gmt_masters
import app.caltetor.core.design.resources.gmt_senior_reference
import app.caltetor.core.design.resources.gmt_u19
import app.caltetor.core.design.resources.gmt_u23
import app.caltetor.core.design.resources.gmt_value_description
import app.caltetor.core.domain.GoldMedal
import org.jetbrains.compose.resources.stringResource

/**
 * Maps a band index (see [GoldMedal.band]) to a rail colour for a dark or light
 * surface, or null when the band has no colour.
 */
fun gmtBandColor(band: Int, dark: Boolean): Color? = when (band) {
    1 -> if (dark) Color(0xFF9CA3AF) else Color(0xFF6B7280)
    2 -> if (dark) Color(0xFF60A5FA) else Color(0xFF2563EB)
    3 -> if (dark) Color(0xFF34D399) else Color(0xFF059669)
    4 -> if (dark) Color(0xFFFB923C) else Color(0xFFEA580C)
    5 -> if (dark) Color(0xFFF87171) else Color(0xFFDC2626)
    6 -> if (dark) Color(0xFFE879F9) else Color(0xFFC026D3)
    else -> null                                              // no rail
}

/** "12 and Under" reads as "≤ 12"; hyphenated bands render with an en dash. */
fun gmtAgeBandLabel(band: String): String =
    if (band == "12 and Under") "≤ 12" else band.replace('-', '–')

/**
 * Joins the age qualifier (age band or category), the marker qualifier and the
 * "from 2000" qualifier with a middle dot. Null when there is nothing to say.
 */
@Composable
fun gmtQualifier(
    marker: String?,
    category: String?,
    averageAge: Int?,
    ageBand: String? = null,
    from2000: Boolean = false,
): String? {
    val parts = listOfNotNull(
        when {
            // A non-empty age band takes precedence over the category. An empty string is treated
            // as absent, so the u23 and junior labels still apply.
            ageBand != null && ageBand.isNotEmpty() ->
                stringResource(Res.string.gmt_age_band, gmtAgeBandLabel(ageBand))
            category == "u23" -> stringResource(Res.string.gmt_u23)
            category == "junior" -> stringResource(Res.string.gmt_u19)
            else -> null
        },
        when {
            marker == "senior_reference" -> stringResource(Res.string.gmt_senior_reference)
            // A masters marker without an average age produces no qualifier at all, not a label
            // missing its number.
            marker == "masters" -> averageAge?.let { stringResource(Res.string.gmt_masters, it) }
            marker == "derived" -> stringResource(Res.string.gmt_derived)
            else -> null
        },
        if (from2000) stringResource(Res.string.gmt_from_2000) else null,
    )
    // Returning null rather than an empty string lets callers drop the qualifier with
    // listOfNotNull, leaving no stray separator.
    return if (parts.isEmpty()) null else parts.joinToString(" · ")
}

/**
 * Renders one GMT value: a thin colour rail for the band (when it has a colour),
 * the formatted value, and the band range plus any qualifiers next to it. The
 * description and qualifier together form the accessibility description.
 */
@Composable
fun GmtValue(
    percent: Double,
    marker: String? = null,
    category: String? = null,
    averageAge: Int? = null,
    ageBand: String? = null,
    from2000: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val band = GoldMedal.band(percent)
    // Dark mode is inferred from the surface colour of the active theme, not the system setting,
    // so the rail follows whatever scheme encloses this value.
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val color = gmtBandColor(band, dark)
    val value = GoldMedal.format(percent)
    val range = GoldMedal.bandLabel(band)
    val qualifier = gmtQualifier(marker, category, averageAge, ageBand, from2000)

    val description =
        stringResource(Res.string.gmt_value_description, value, range)
    Row(
        modifier = modifier.clearAndSetSemantics {
            contentDescription = listOfNotNull(description, qualifier).joinToString(", ")
        },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Bands without a colour get no rail at all, so spacedBy adds no empty gap before the
        // value.
        if (color != null) {
            Box(
                Modifier
                    .width(3.dp)
                    .height(16.dp)
                    .background(color, RoundedCornerShape(2.dp)),
            )
        }
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            listOfNotNull(range, qualifier).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
