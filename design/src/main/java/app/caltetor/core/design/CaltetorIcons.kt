/*
 * Builds a fixed set of 24dp outline icons as Compose ImageVector values from SVG path strings.
 * Each public val passes a name and its path data to the private heroicon helper, which parses the
 * string with PathParser and adds it as a single stroked path with no fill. Because nothing is
 * filled, open subpaths show as plain strokes and closed ones as outlines. All icons get the same
 * stroke settings, so a change to heroicon changes every icon at once.
 */
package app.caltetor.core.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * The Caltetor icon set: Heroicons outline glyphs, 24px.
 *
 * Each icon is a val, so it is built once when CaltetorIcons is first used and then shared.
 */
object CaltetorIcons {
    /**
     * The first argument is the icon's name and the second its SVG path data. All coordinates lie
     * within 0 to 24.
     */
    val UserGroup: ImageVector = heroicon(
        "UserGroup",
        "M17.9999 18.7191C18.2474 18.7396 18.4978 18.75 18.7506 18.75C19.7989 18.75 20.8054 18.5708 21.741 18.2413C21.7473 18.1617 21.7506 18.0812 21.7506 18C21.7506 16.3431 20.4074 15 18.7506 15C18.123 15 17.5403 15.1927 17.0587 15.5222M17.9999 18.7191C18 18.7294 18 18.7397 18 18.75C18 18.975 17.9876 19.1971 17.9635 19.4156C16.2067 20.4237 14.1707 21 12 21C9.82933 21 7.79327 20.4237 6.03651 19.4156C6.01238 19.1971 6 18.975 6 18.75C6 18.7397 6.00003 18.7295 6.00008 18.7192M17.9999 18.7191C17.994 17.5426 17.6494 16.4461 17.0587 15.5222M17.0587 15.5222C15.9928 13.8552 14.1255 12.75 12 12.75C9.87479 12.75 8.00765 13.8549 6.94169 15.5216M6.94169 15.5216C6.46023 15.1925 5.87796 15 5.25073 15C3.59388 15 2.25073 16.3431 2.25073 18C2.25073 18.0812 2.25396 18.1617 2.26029 18.2413C3.19593 18.5708 4.2024 18.75 5.25073 18.75C5.50307 18.75 5.75299 18.7396 6.00008 18.7192M6.94169 15.5216C6.35071 16.4457 6.00598 17.5424 6.00008 18.7192M15 6.75C15 8.40685 13.6569 9.75 12 9.75C10.3431 9.75 9 8.40685 9 6.75C9 5.09315 10.3431 3.75 12 3.75C13.6569 3.75 15 5.09315 15 6.75ZM21 9.75C21 10.9926 19.9926 12 18.75 12C17.5074 12 16.5 10.9926 16.5 9.75C16.5 8.50736 17.5074 7.5 18.75 7.5C19.9926 7.5 21 8.50736 21 9.75ZM7.5 9.75C7.5 10.9926 6.49264 12 5.25 12C4.00736 12 3 10.9926 3 9.75C3 8.50736 4.00736 7.5 5.25 7.5C6.49264 7.5 7.5 8.50736 7.5 9.75Z",
    )

    /**
     * The path holds two closed subpaths: the almond-shaped outline, and a circle of radius 3
     * centred at (12,12). The circle is drawn as two half arcs from x = 15 to x = 9 and back. Both
     * subpaths are only stroked, so the pupil shows as a ring rather than a filled dot.
     */
    val Eye: ImageVector = heroicon(
        "Eye",
        "M2.036 12.322a1.012 1.012 0 0 1 0-.639C3.423 7.51 7.36 4.5 12 4.5c4.638 0 8.573 3.007 9.963 7.178.07.207.07.431 0 .639C20.577 16.49 16.64 19.5 12 19.5c-4.638 0-8.573-3.007-9.963-7.178ZM15 12a3 3 0 1 1-6 0 3 3 0 0 1 6 0Z",
    )

    /**
     * No subpath here is closed with Z. The slash runs from (3,3) to (21,21) as separate pieces,
     * joined by relative moves such as m3.228 3.228. Since heroicon only strokes, each open piece
     * still draws as a visible line.
     */
    val EyeOff: ImageVector = heroicon(
        "EyeOff",
        "M3.98 8.223A10.477 10.477 0 0 0 1.934 12C3.226 16.338 7.244 19.5 12 19.5c.993 0 1.953-.138 2.863-.395M6.228 6.228A10.451 10.451 0 0 1 12 4.5c4.756 0 8.773 3.162 10.065 7.498a10.522 10.522 0 0 1-4.293 5.774M6.228 6.228 3 3m3.228 3.228 3.65 3.65m7.894 7.894L21 21m-3.228-3.228-3.65-3.65m0 0a3 3 0 1 0-4.243-4.243m4.242 4.242L9.88 9.88",
    )

    /**
     * Mixes absolute and relative commands, which PathParser both accepts. The box runs from
     * (13.5,6) round its 2.25-radius corners to (18,10.5) and stays open at the top right. The
     * arrow then goes from (7.5,16.5) to (21,3), with a head reaching to (15.75,3) and (21,8.25).
     */
    val ExternalLink: ImageVector = heroicon(
        "ExternalLink",
        "M13.5 6H5.25A2.25 2.25 0 0 0 3 8.25v10.5A2.25 2.25 0 0 0 5.25 21h10.5A2.25 2.25 0 0 0 18 18.75V10.5m-10.5 6L21 3m0 0h-5.25M21 3v5.25",
    )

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
