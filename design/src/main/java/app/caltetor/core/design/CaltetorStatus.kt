package app.caltetor.core.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Convenience access to the status palette: `CaltetorStatus.colors.success`. */
object CaltetorStatus {
    val colors: StatusColors
        /**
         * Read only during composition; outside CaltetorTheme this gives the dark palette.
         */
        @Composable @ReadOnlyComposable get() = LocalStatusColors.current
}
