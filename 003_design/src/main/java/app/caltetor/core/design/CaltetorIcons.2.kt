package app.caltetor.core.design

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * The Caltetor icon set: Heroicons outline glyphs, 24px.
 */
object CaltetorIcons {
    /**
     * Heroicons "shield-check", outline 24px.
     */
    val ShieldCheckOutline: ImageVector = heroicon(
        name = "ShieldCheck",
        pathData = "M9 12.75 11.25 15 15 9.75m-3-7.036A11.959 11.959 0 0 1 3.598 6 11.99 11.99 0 0 0 3 9.749c0 5.592 3.824 10.29 9 11.623 5.176-1.332 9-6.03 9-11.622 0-1.31-.21-2.571-.598-3.751h-.152c-3.196 0-6.1-1.248-8.25-3.285Z"
    )

    /**
     * Heroicons "trophy", outline 24px.
     */
    val TrophyOutline: ImageVector = heroicon(
        name = "Trophy",
        pathData = "M16.5 18.75h-9m9 0a3 3 0 0 1 3 3h-15a3 3 0 0 1 3-3m9 0v-2.24a3 3 0 0 1 1.028-2.26 6.023 6.023 0 0 0 1.806-4.396V9.25a3 3 0 0 0-3-3h-9a3 3 0 0 0-3 3v1.846a6.023 6.023 0 0 0 1.806 4.396 3 3 0 0 1 1.028 2.26v2.24m9 0h-9m-3.75-12h9l-.75 5.25H7.5l-.75-5.25Z"
    )

}

// A 24dp outline icon: the path is stroked in white, 1.5 wide, with round caps and joins.
private fun heroicon(name: String, pathData: String): ImageVector = ImageVector.Builder(
    name = name,
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).addPath(
    pathData = PathParser().parsePathString(pathData).toNodes(),
    stroke = SolidColor(Color.White),
    strokeLineWidth = 1.5f,
    strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round,
).build()
