/*
 * Checks waitForCleanUp in a real Compose pointer pipeline. A 100 × 100 scene at density 1 runs
 * one gesture per press and records each result's position, or null. The three presses cover a
 * small move within the 18 px slop, a move past it, and a hold past the 300 ms timeout.
 */
package ca.prilalin.webgpuviewer

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Move
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Press
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Release
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PointerInputTest {
    @Test
    fun waitForCleanUpGivesTheUpOnlyForALiftWithinSlopAndTime() {
        val results = mutableListOf<Offset?>()
        val scene = ImageComposeScene(100, 100, Density(1f)) {
            Box(Modifier.fillMaxSize().pointerInput(Unit) {
                // awaitEachGesture starts over after each gesture, so the three presses give three
                // results in order.
                awaitEachGesture { results += waitForCleanUp(awaitFirstDown().id, 300, 18f)?.position }
            })
        }
        fun touch(type: PointerEventType, timeMillis: Long, x: Float) =
            scene.sendPointerEvent(type, Offset(x, 50f), timeMillis = timeMillis, type = PointerType.Touch)
        try {
            touch(Press, 0, 50f)
            // 10 px, within the 18 px slop.
            touch(Move, 10, 60f)
            touch(Release, 20, 60f)

            touch(Press, 100, 50f)
            touch(Move, 110, 70f) // 20 px: beyond the slop
            touch(Release, 120, 70f)

            touch(Press, 200, 50f)
            Thread.sleep(1000) // the timeout runs on the clock
            // This lift comes after the wait has already returned null.
            touch(Release, 1300, 50f)

            // Only the first gesture gives an up, at the point where the finger lifted.
            assertEquals(listOf(Offset(60f, 50f), null, null), results)
        } finally {
            scene.close()
        }
    }
}
