/*
 * Stops the erg race control when the enclosing disposable effect leaves composition.
 */
package app.caltetor.core.racecontrol

import androidx.compose.runtime.DisposableEffectResult

private class StopControlOnDispose(private val control: ErgRaceControl) : DisposableEffectResult {
    override fun dispose() = control.stop()
}
