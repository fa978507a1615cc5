/*
 * Reads one touch gesture on the image viewer and turns it into scale and position changes on the
 * shared state, turning touch points into fractions of the view's width and height. A clean tap
 * followed by a second down leads either to a double-tap zoom toggle or to a one-finger vertical
 * drag that zooms. Any other touch runs the pan and pinch loop. Each branch ends by launching a
 * fling into state.animationJob or by animating the state toward a pan target. Throughout, the
 * parent view is told to stop or resume intercepting touches, so the image and a scrolling parent
 * can share drags.
 */
package ca.prilalin.webgpuviewer

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.pow

internal suspend fun AwaitPointerEventScope.awaitWebGpuImageViewerSingleGesture(
    state: WebGpuImageViewerSingleState,
    view: View,
    doubleTapTimeout: Long,
    touchSlop: Float,
    scope: CoroutineScope,
    fling: Animatable<Offset, AnimationVector2D>,
) {
    // The Initial pass lets this handler see the down before child handlers do.
    val down = awaitFirstDown(pass = PointerEventPass.Initial)

    state.animateTo(Offset(0.5f, 0.5f))

    // While the image is zoomed past its minimum, the parent is blocked from intercepting from the
    // very first touch, so it cannot take over a pan.
    if (state.scale > state.minScale) {
        view.parent?.requestDisallowInterceptTouchEvent(true)
    }

    val upOrCancel = waitForCleanUp(down.id, doubleTapTimeout, touchSlop)
    // A non-null result from the first wait leads into the second-tap handling; a null result
    // falls through to the pan and pinch loop.
    if (upOrCancel != null) {
        // Second tap: either a double tap or a one-finger drag that zooms
        val secondDown = waitForDown(doubleTapTimeout) ?: return
        val result = waitForCleanUp(secondDown.id, doubleTapTimeout, touchSlop)
        if (result != null) {
            // The double tap toggles: from home it zooms to doubleTapScale aimed at the tapped
            // point, otherwise it returns home.
            if (state.atHome) {
                val target = Offset(
                    x = secondDown.position.x / state.width,
                    y = secondDown.position.y / state.height,
                )
                state.animateTo(
                    targetScale = state.doubleTapScale,
                    targetPan = target,
                )
            } else {
                state.home()
            }
        } else {
            val velocityTracker = VelocityTracker()
            velocityTracker.addPointerInputChange(secondDown)
            val dragPointer = secondDown.id
            // The start scale and position are captured once, so every later event is computed
            // from them and rounding does not build up across events.
            val gestureStartScale = state.scale
            val gestureStartX = state.x
            val gestureStartY = state.y
            var cumulativePull = 0f
            // Any running animation is cancelled so it does not fight the drag's direct writes to
            // scale and position.
            state.animationJob?.cancel()
            do {
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                val dragEvent = event.changes.firstOrNull { it.id == dragPointer }
                // The drag ends on any event where the drag pointer lifted or was consumed
                // elsewhere. An event where it did not move pulls nothing.
                if (dragEvent == null || dragEvent.changedToUp() || dragEvent.isConsumed) {
                    val velocity = velocityTracker.calculateVelocity()

                    // A fast vertical release flings only while the scale is strictly between
                    // homeScale and maxScale. Otherwise the pan is animated toward the second tap
                    // point.
                    if (
                        abs(velocity.y) > 200f &&
                        state.scale > state.homeScale &&
                        state.scale < state.maxScale
                    ) {
                        state.animationJob = scope.launch {
                            animateDragFling(
                                velocity = velocity,
                                down = secondDown,
                                state = state,
                                startScale = gestureStartScale,
                                pullDistance = cumulativePull,
                                startX = gestureStartX,
                                startY = gestureStartY,
                            )
                        }
                    } else {
                        state.animateTo(
                            targetPan = Offset(
                                x = secondDown.position.x / state.width,
                                y = secondDown.position.y / state.height,
                            ),
                        )
                    }

                    return
                }

                velocityTracker.addPointerInputChange(dragEvent)
                val dragDelta = if (dragEvent.positionChanged()) event.calculatePan() else Offset.Zero
                cumulativePull += dragDelta.y
                // While the total pull is zero, nothing is written and the event is not consumed.
                if (cumulativePull != 0f) {
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    val anchorX = (secondDown.position.x / state.width) - 0.5f
                    val anchorY = (secondDown.position.y / state.height) - 0.5f
                    // Vertical drag distance scales exponentially, anchored at the second tap
                    val nextScale = gestureStartScale * (10f.pow((2f * cumulativePull / state.height)))
                    state.scale = nextScale
                    // This is the change in visible fraction. For example, going from scale 1 to 2
                    // gives 0.5 − 1 = −0.5; with an anchor of 0.25 right of centre, x moves by
                    // −0.125, which keeps the tapped point still.
                    val scaleRatioChange = 1 / state.scale - 1 / gestureStartScale

                    state.setPos(
                        x = (gestureStartX + anchorX * scaleRatioChange).orZero(),
                        y = (gestureStartY + anchorY * scaleRatioChange).orZero(),
                    )

                    dragEvent.consume()
                }
            } while (true)
        }

        return
    }

    var lastMoveTime = down.uptimeMillis
    var lastEventTime = down.uptimeMillis
    var translationAccumulator = Offset.Zero
    var lastScaleOrigin = Offset(0.5f, 0.5f)
    var canDrag = true

    val gestureVelocityTracker = VelocityTracker()
    gestureVelocityTracker.addPointerInputChange(down)
    view.parent?.requestDisallowInterceptTouchEvent(true)
    state.animationJob?.cancel()

    do {
        val event = awaitPointerEvent()
        // A change consumed elsewhere cancels the loop. The fling or settle step after the loop
        // still runs.
        val canceled = event.changes.any { it.isConsumed }
        if (!canceled) {
            val mainChange = event.changes[0]
            lastEventTime = mainChange.uptimeMillis
            if (mainChange.positionChanged()) lastMoveTime = mainChange.uptimeMillis
            val origin = event.calculateCentroid(useCurrent = true)
            view.parent?.requestDisallowInterceptTouchEvent(true)

            // The first multi-finger event resets velocity tracking and turns off canDrag for the
            // rest of the gesture. From then on, only pinch motion feeds the velocity, and
            // lastScaleOrigin follows the centroid.
            if (event.changes.size > 1 && event.changes.all { it.pressed }) {
                view.parent?.requestDisallowInterceptTouchEvent(true)
                if (canDrag) {
                    gestureVelocityTracker.resetTracking()
                    translationAccumulator = Offset.Zero
                }
                gestureVelocityTracker.addPointerInputChange(mainChange)
                canDrag = false
                lastScaleOrigin = Offset(
                    x = origin.x / state.width,
                    y = origin.y / state.height,
                )
            } else if (canDrag) {
                gestureVelocityTracker.addPointerInputChange(mainChange)
            }

            val zoom = event.calculateZoom()

            val pan = event.calculatePan()
            translationAccumulator += pan

            if (zoom != 1f || pan != Offset.Zero) {
                val nextScale = state.scale * zoom
                val nextDiff = (1 / nextScale - 1 / state.scale)

                // Pan is divided by the scale, so at scale 2 a finger move across the full width
                // shifts x by 0.5.
                var newX = state.x + (pan.x / state.width) / state.scale
                var newY = state.y + (pan.y / state.height) / state.scale

                // This keeps the centroid fixed under zoom. From scale 1 to 2 with the centroid at
                // three quarters of the width, nextDiff is −0.5, so x shifts by 0.25 × −0.5 =
                // −0.125.
                newX += (origin.x / state.width - 0.5f) * nextDiff
                newY += (origin.y / state.height - 0.5f) * nextDiff
                val maxX = state.maxX(nextScale)
                val maxY = state.maxY(nextScale)

                // A pan that hits the edge of a scrollable parent is left to the parent
                if (
                    state.scale == nextScale &&
                    (scrollable(view, true) || scrollable(view, false)) &&
                    !(
                        (scrollable(view, true) && newX.coerceIn(-maxX, maxX) != state.x) ||
                        (scrollable(view, false) && newY.coerceIn(-maxY, maxY) != state.y)
                    )
                ) {
                    // Before any pinch, giving the parent back its interception lets it scroll
                    // once the image is at its edge.
                    if (canDrag) {
                        view.parent?.requestDisallowInterceptTouchEvent(false)
                    }
                } else {
                    state.scale = nextScale

                    // Only one-finger drags are clamped. A pinch may push past the bounds until
                    // the settle or fling after release.
                    if (canDrag) {
                        newX = newX.coerceIn(-maxX, maxX)
                        newY = newY.coerceIn(-maxY, maxY)
                    }

                    state.setPos(
                        x = newX.orZero(),
                        y = newY.orZero(),
                    )

                    view.parent?.requestDisallowInterceptTouchEvent(true)

                    // Moved changes are consumed so other handlers treat them as already used.
                    for (changeEvent in event.changes) {
                        if (changeEvent.positionChanged()) {
                            changeEvent.consume()
                        }
                    }
                }
            }
        }

        // The loop also ends once every pointer has lifted.
        if (canceled || !event.changes.any { it.pressed }) {
            break
        }
    } while (true)

    val maxX = state.maxX()
    val maxY = state.maxY()

    val velocity = gestureVelocityTracker.calculateVelocity()
    val nearestX = state.x.coerceIn(-maxX, maxX)
    val nearestY = state.y.coerceIn(-maxY, maxY)
    // A fling needs the scale within [homeScale, maxScale], a move within 100 ms of the last
    // event, a speed above 400 on either axis, and at least one axis already inside its bounds.
    // For example, a last event at 1000 and a last move at 950 gives 50, which passes.
    val canFling =
        (state.scale >= state.homeScale && state.scale <= state.maxScale) &&
            (lastEventTime - lastMoveTime) < 100 &&
            (abs(velocity.x) > 400f || abs(velocity.y) > 400f) &&
            (nearestX == state.x || nearestY == state.y)

    if (canFling) {
        state.animationJob = scope.launch {
            animateFling(
                fling = fling,
                velocity = velocity,
                state = state,
                maxX = maxX,
                maxY = maxY,
            )
        }
    } else {
        // Without a fling, the pan settles toward the last pinch centroid, or toward (0.5, 0.5) if
        // no pinch happened.
        state.animateTo(targetPan = lastScaleOrigin)
    }
}
