/*
 * Gesture helpers that run inside a pointerInput block. Each one awaits pointer events in a loop
 * under withTimeoutOrNull, so a lapsed timeout yields null. Neither helper consumes a change,
 * which leaves the events to the other handlers. A float helper maps values that are not finite to
 * zero.
 */
package ca.prilalin.webgpuviewer

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed

/**
 * Waits for the pointer to lift cleanly and returns its up change. Null when the timeout passes,
 * when it moves more than [touchSlop] from where it went down, when another pointer goes down, or
 * when its change was consumed elsewhere. Nothing is consumed.
 */
suspend fun AwaitPointerEventScope.waitForCleanUp(
    pointerId: PointerId,
    timeoutMillis: Long,
    touchSlop: Float,
): PointerInputChange? = withTimeoutOrNull(timeoutMillis) {
    // Adds up every movement of the tracked pointer since it went down, so several slow drifts
    // count towards the slop just as one big jump does.
    var moved = Offset.Zero
    var up: PointerInputChange? = null
    while (up == null) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == pointerId }
        // Breaking here leaves up null, so the result is null. This happens when the pointer has
        // left the event, when its change was consumed, or when a second finger lands.
        if (change == null || change.isConsumed || event.changes.any { it.id != pointerId && it.changedToDown() }) break
        moved += change.positionChangeIgnoreConsumed()
        // With a slop of 18, a 10 px move stays within it and a 20 px move breaks out. The
        // movement of the lift itself is added before this check, so an up beyond the slop still
        // yields null.
        if (moved.getDistance() > touchSlop) break
        if (change.changedToUp()) up = change
    }
    up
}

/** The next pointer down within the timeout, else null. Nothing is consumed. */
suspend fun AwaitPointerEventScope.waitForDown(timeoutMillis: Long): PointerInputChange? =
    withTimeoutOrNull(timeoutMillis) {
        var down: PointerInputChange? = null
        while (down == null) {
            // Events that hold no new down, such as moves or ups, give null here and the loop
            // keeps waiting. When one event holds several downs, the first of them wins.
            down = awaitPointerEvent().changes.firstOrNull { it.changedToDown() }
        }
        down
    }

/** The value, or 0 where it is NaN or infinite (as positions computed before the view has a size). */
fun Float.orZero() = if (isFinite()) this else 0f
