/*
 * Compose UI tests for the sync bars and two lifecycle and navigation helpers. OnForegroundReturn
 * is driven through a LifecycleRegistry supplied as the local lifecycle owner, and SystemBack
 * through a DirectNavigationEventInput added to the composition's navigation event dispatcher, so
 * back gestures can be sent without an activity.
 */
package app.caltetor.core.design

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigationevent.DirectNavigationEventInput
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

class BarsTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun rejectedBarDismissesOnTapAndPendingBarShowsItsText() {
        var dismissed = 0
        rule.setContent {
            PendingSyncBar("2 workouts waiting")
            RejectedSyncBar("Rejected by the server", onDismiss = { dismissed++ })
        }
        rule.onNodeWithText("2 workouts waiting").assertExists()
        // Tapping the rejected bar calls onDismiss exactly once.
        rule.onNodeWithText("Rejected by the server").performClick()
        rule.runOnIdle { assertEquals(1, dismissed) }
    }

    @Test
    fun foregroundReturnSkipsTheFirstResume() {
        val owner = object : LifecycleOwner {
            // createUnsafe skips the main-thread checks, so the test can move the registry's state
            // inside runOnIdle.
            val registry = LifecycleRegistry.createUnsafe(this)
            override val lifecycle: Lifecycle get() = registry
        }
        var returns = 0
        rule.setContent {
            CompositionLocalProvider(LocalLifecycleOwner provides owner) { OnForegroundReturn { returns++ } }
        }
        // Resumed, started, resumed again: the first resume is the initial one and is skipped, so
        // only the return from STARTED counts, giving 1.
        for (state in listOf(Lifecycle.State.RESUMED, Lifecycle.State.STARTED, Lifecycle.State.RESUMED)) {
            rule.runOnIdle { owner.registry.currentState = state }
        }
        rule.runOnIdle { assertEquals(1, returns) }
    }

    @Test
    fun systemBackRunsTheHandlerOnlyWhileEnabled() {
        val backs = mutableListOf<String>()
        // Added while in composition and removed on dispose, so backCompleted reaches the
        // dispatcher as a real back gesture would.
        val input = DirectNavigationEventInput()
        rule.setContent {
            val dispatcher = LocalNavigationEventDispatcherOwner.current!!.navigationEventDispatcher
            DisposableEffect(dispatcher) {
                dispatcher.addInput(input)
                onDispose { dispatcher.removeInput(input) }
            }
            SystemBack { backs += "screen" }
            // Disabled, so it takes no back event even though it is composed after the enabled
            // handler.
            SystemBack(enabled = false) { backs += "overlay" }
        }
        rule.runOnIdle { input.backCompleted() }
        rule.runOnIdle { assertEquals(listOf("screen"), backs) }
    }
}
