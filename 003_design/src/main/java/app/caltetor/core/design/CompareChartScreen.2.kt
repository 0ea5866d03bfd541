package app.caltetor.core.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.chart_load_failed
import app.caltetor.core.design.resources.chart_range_1y
import app.caltetor.core.design.resources.chart_range_3m
import app.caltetor.core.design.resources.chart_range_6m
import app.caltetor.core.design.resources.chart_range_6w
import app.caltetor.core.design.resources.chart_retry
import java.util.concurrent.CancellationException
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

// Cancellation is rethrown; any other failure becomes Load.Failed.
private suspend fun loadSafely(block: suspend () -> ChartData): Load =
  try {
    Load.Ready(block())
  } catch (e: CancellationException) {
    // This clause must stay before the Exception clause. CancellationException is itself an
    // Exception, so otherwise a cancelled load would show as Failed.
    throw e
  } catch (e: Exception) {
    // Only Exception is caught; Errors and other Throwables still propagate.
    Load.Failed
  }

/**
 * With no else branch, every new ChartRange value needs a case here.
 */
private fun rangeName(r: ChartRange): StringResource =
  when (r) {
    ChartRange.SixWeeks -> Res.string.chart_range_6w
    ChartRange.ThreeMonths -> Res.string.chart_range_3m
    ChartRange.SixMonths -> Res.string.chart_range_6m
    ChartRange.OneYear -> Res.string.chart_range_1y
  }

@Composable
private fun Message(text: String) {
  Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun Failed(onRetry: () -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(stringResource(Res.string.chart_load_failed), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
    TextButton(onClick = onRetry) { Text(stringResource(Res.string.chart_retry)) }
  }
}

@Composable
private fun Swatch(color: Color, dashed: Boolean, dots: Boolean) {
  Canvas(Modifier.size(width = 20.dp, height = 12.dp)) {
    val y = size.height / 2f
    // Branch order sets precedence: dots wins when dashed is also true.
    when {
      // A 2.5dp radius at x = 3dp covers 0.5dp to 5.5dp, a dot at the left edge.
      dots -> drawCircle(color, radius = 2.5.dp.toPx(), center = Offset(x = 3.dp.toPx(), y = y))
      dashed -> drawLine(color, Offset(x = 0f, y = y), Offset(x = size.width, y = y), strokeWidth = 2.dp.toPx(), pathEffect = dash())
      else -> drawLine(color, Offset(x = 0f, y = y), Offset(x = size.width, y = y), strokeWidth = 2.dp.toPx())
    }
  }
}

/**
 * Each 10dp cycle is 6dp on and 4dp off, so the 20dp swatch shows two dashes.
 */
private fun DrawScope.dash(): PathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
