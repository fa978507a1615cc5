/*
 * Displays an image drawn by a WebGPU renderer on an external Android surface and turns touch
 * input into changes of the current page's scale and position. The surface callback starts the
 * renderer, hands it to the state, renders, and keeps both alive until the surface goes away. The
 * gesture handler sorts each gesture into one of three paths. A single touch sequence becomes a
 * pan, pinch or fling. A quick second tap toggles zoom. A second press that is held and dragged
 * zooms vertically, with optional inertia. Positions are kept in units of the view size divided by
 * scale, and the page centre is 0.5.
 */
package ca.prilalin.webgpuviewer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.foundation.AndroidExternalSurface
import androidx.compose.foundation.AndroidExternalSurfaceScope
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.pow

@Composable
fun WebGpuImageViewer(
    modifier: Modifier = Modifier,
    state: WebGpuImageViewerState,
) {
    // The scope launches the fling and inertia-zoom jobs and is passed to renderer.init and
    // state.init, so those jobs end when this composable leaves composition.
    val scope = rememberCoroutineScope()
    // One Offset animatable is reused by every fling; each fling snaps it back to zero before
    // decaying.
    val fling = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val renderer = remember { WebGpuRenderer() }

    val view = LocalView.current
    // fillMaxSize is chained after the caller's modifier, so the surface always fills the space it
    // is given.
    val imageModifier = modifier.fillMaxSize()
    // The handler is rebuilt only when the state, view, scope or fling animatable changes.
    val pointerInput = remember(state, view, scope, fling) {
        PointerInputEventHandler {
            // Timeout and slop are read once per handler start and shared by every tap check
            // below.
            val doubleTapTimeoutMillis = viewConfiguration.doubleTapTimeoutMillis
            val touchSlop = viewConfiguration.touchSlop
            // The page is read once when the handler starts, so every gesture in this run acts on
            // that page. With no page, no gestures are handled at all.
            val page = state.currentPage ?: return@PointerInputEventHandler

            awaitEachGesture {
                // The Initial pass lets this handler see the press before child handlers do.
                val down = awaitFirstDown(pass = PointerEventPass.Initial)
                page.animateTo(Offset(0.5f, 0.5f))

                // Ask the parents not to intercept this gesture.
                view.parent?.requestDisallowInterceptTouchEvent(true)

                // A non-null result means the first press ended as a tap, and control goes to the
                // double-tap branch. Null sends it to the pan/pinch branch.
                val firstTapUpEvent = waitForCleanUp(down.id, doubleTapTimeoutMillis, touchSlop)
                if (firstTapUpEvent == null) {
                    // Not a double tap.  This could be a pan, fling, pinch, etc.
                    val velocityTracker = VelocityTracker()
                    velocityTracker.addPointerInputChange(down)

                    // Both the inertia-zoom job and the page's fling job are cancelled, so the
                    // finger takes over from any running animation.
                    state.animationJob?.cancel()
                    page.animationJob?.cancel()

                    // This will try to spawn a fling when there is a bit of velocity
                    // built on the last events.
                    var accumulatedPan = Offset(0f, 0f)
                    // The two timestamps tell a drag that stopped before release from a flick. The
                    // fling check at release compares them.
                    var lastMovementTimeStamp = down.uptimeMillis
                    var lastEventTimeStamp = down.uptimeMillis
                    // Stays at the centre unless a multi-pointer event updates it. It is the
                    // target handed to animateTo on release.
                    var centroid = Offset(0.5f, 0.5f)
                    // True until the first event with two or more pressed pointers. After that,
                    // single-pointer events no longer feed the velocity tracker, and pan positions
                    // are not clamped.
                    var canCancel = true
                    while (true) {
                        val event = awaitPointerEvent()

                        // A change consumed by someone else ends the gesture at the release check
                        // below, without moving the page.
                        val canceled = event.changes.any { it.isConsumed }
                        if (!canceled) {
                            // Only the first change supplies timing and velocity, even during a
                            // pinch.
                            val change = event.changes[0]
                            lastEventTimeStamp = change.uptimeMillis
                            if (change.positionChanged()) {
                                lastMovementTimeStamp = change.uptimeMillis
                            }

                            var skipPanning = false
                            val newCentroid = event.calculateCentroid(true)
                            // On the first multi-pointer event, velocity and accumulated pan are
                            // reset and that event's pan is skipped. This stops the jump that
                            // would come from the centroid moving to between the fingers.
                            if (event.changes.size > 1 && event.changes.all(PointerInputChange::pressed)) {
                                if (canCancel) {
                                    velocityTracker.resetTracking()
                                    accumulatedPan = Offset.Zero
                                    skipPanning = true
                                }
                                velocityTracker.addPointerInputChange(change)
                                canCancel = false
                                // The centroid is stored as a fraction of the view, for example
                                // (540, 960) in a 1080×1920 view gives (0.5, 0.5).
                                centroid = Offset(newCentroid.x / state.width, newCentroid.y / state.height)
                            } else if (canCancel) {
                                velocityTracker.addPointerInputChange(change)
                            }

                            if (!skipPanning) {
                                // If one pointer is down, then the zoom will always be 1.
                                val newScale = event.calculateZoom()
                                val newPan = event.calculatePan()
                                accumulatedPan += newPan

                                // Only run through this block if you actually panned or scaled
                                if (newScale != 1f || newPan != Offset.Zero) {
                                    // For example, scale 2 pinched by 1.5 gives 3, and scaleDelta
                                    // = 1/3 − 1/2 = −1/6. A 100 px pan in a 1000 px wide view at
                                    // scale 2 moves x by 0.05.
                                    val newerScale = page.scale * newScale
                                    val scaleDelta =
                                        1f / newerScale - 1f / page.scale // can be + or -
                                    var newerX = page.x + newPan.x / state.width / page.scale
                                    var newerY = page.y + newPan.y / state.height / page.scale
                                    // Shifting by the centroid's distance from the centre times
                                    // scaleDelta keeps the point under the fingers fixed. A
                                    // centroid at 0.8 of the width with scaleDelta −1/6 moves x by
                                    // −0.05.
                                    newerX += (newCentroid.x / state.width - 0.5f) * scaleDelta
                                    newerY += (newCentroid.y / state.height - 0.5f) * scaleDelta

                                    val maxX = state.maxX(page.width, newerScale)
                                    val maxY = state.maxY(page.height, newerScale)

                                    // Comparing the clamped position means a pan pushing against
                                    // an edge changes nothing, and its pointer changes stay
                                    // unconsumed.
                                    val scaleChanged = page.scale != newerScale
                                    val posChanged = newerX.coerceIn(-maxX, maxX) != page.x
                                            || newerY.coerceIn(-maxY, maxY) != page.y
                                    if (scaleChanged || posChanged) {
                                        // Until a second pointer has been down, keep the
                                        // position within bounds.
                                        page.scale = newerScale
                                        // Once a second pointer has been down, the position may
                                        // leave its bounds. The release path below hands the
                                        // result to animateTo.
                                        if (canCancel) {
                                            newerX = newerX.coerceIn(-maxX, maxX)
                                            newerY = newerY.coerceIn(-maxY, maxY)
                                        }
                                        page.setPos(newerX.orZero(), newerY.orZero())

                                        // Only changes that actually moved are consumed, so other
                                        // handlers see this movement as used.
                                        for (element in event.changes) {
                                            if (element.positionChanged()) {
                                                element.consume()
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // This runs on release or on a consumed change. It either starts a fling
                        // or asks the page to animate back toward the stored centroid.
                        if (canceled || !event.changes.any { it.pressed }) {
                            // All pointers are up or the event was consumed elsewhere
                            val maxX = state.maxX(page.width, page.scale)
                            val maxY = state.maxY(page.height, page.scale)
                            // Velocity is in pixels per second. For a fling, the last movement
                            // must be under 100 ms before the last event, and either axis must
                            // exceed 400.
                            val velocity = velocityTracker.calculateVelocity()
                            // Only fling if the last move was recent and fast
                            val fastFlick = lastEventTimeStamp - lastMovementTimeStamp < 100
                                && (abs(velocity.x) > 400f || abs(velocity.y) > 400f)
                            // Only fling within the scale bounds
                            val inScaleBounds = page.scale >= page.homeScale && page.scale <= page.maxScale
                            // Also only fling if the position is within bounds on an axis
                            val inPositionBounds = page.x.coerceIn(-maxX, maxX) == page.x || page.y.coerceIn(-maxY, maxY) == page.y
                            if (inScaleBounds && fastFlick && inPositionBounds) {
                                // The job is stored on the page, so the next press cancels it.
                                page.animationJob = scope.launch {
                                    fling.snapTo(Offset.Zero)
                                    var lastOffset = Offset.Zero
                                    // Each frame applies only the difference from the previous
                                    // value. The pixel delta is converted to page units: 30 px in
                                    // a 1000 px wide view at scale 3 gives 0.01.
                                    fling.animateDecay(Offset(velocity.x, velocity.y), exponentialDecay()) {
                                        val delta = value - lastOffset
                                        lastOffset = value

                                        val x = delta.x / state.width / page.scale
                                        val y = delta.y / state.height / page.scale

                                        page.setPos(
                                            (page.x + x).coerceIn(-maxX, maxX).orZero(),
                                            (page.y + y).coerceIn(-maxY, maxY).orZero(),
                                        )
                                    }
                                }
                                // A started fling skips the animateTo call below.
                                break
                            }
                            page.animateTo(centroid)
                            break
                        }
                    }
                } else {
                    // Double tap so it is a zoom gesture
                    val secondDown = waitForDown(doubleTapTimeoutMillis) ?: return@awaitEachGesture
                    val doubleTapUpEvent = waitForCleanUp(secondDown.id, doubleTapTimeoutMillis, touchSlop)

                    if (doubleTapUpEvent != null) {
                        // A quick second tap zooms to the tapped point when the page is at home,
                        // and returns home otherwise.
                        if (page.atHome) {
                            val centroid = Offset(
                                secondDown.position.x / state.width,
                                secondDown.position.y / state.height,
                            )
                            page.animateTo(centroid, doubleTapScale = page.doubleTapScale)
                        } else {
                            page.home()
                        }
                        return@awaitEachGesture
                    }

                    // The second press is being held, so this is a drag zoom anchored at the
                    // second press point.
                    val velocityTracker = VelocityTracker()
                    velocityTracker.addPointerInputChange(secondDown)

                    val secondPointerId = secondDown.id
                    // Scale and position are taken as a snapshot, so each event recomputes from
                    // these originals plus the total vertical drag dy.
                    val originalScale = page.scale
                    val originalX = page.x
                    val originalY = page.y
                    var dy = 0f

                    // Only the inertia-zoom job is cancelled here.
                    state.animationJob?.cancel()

                    var event = awaitPointerEvent(PointerEventPass.Initial)
                    while (true) {
                        // Only the second press's pointer drives the zoom; other pointers are
                        // ignored.
                        val change = event.changes.firstOrNull { it.id == secondPointerId }
                        // The drag zoom ends on the first event where the second pointer lifted
                        // or was consumed elsewhere; an event where it did not move pans nothing.
                        if (change != null && !change.changedToUp() && !change.isConsumed) {
                            velocityTracker.addPointerInputChange(change)
                            val newPan = if (change.positionChanged()) event.calculatePan() else Offset.Zero
                            dy += newPan.y
                            if (dy != 0f) {
                                val offsetX = secondDown.position.x / state.width - 0.5f
                                val offsetY = secondDown.position.y / state.height - 0.5f
                                // Scale grows by ten times per half view height dragged. With
                                // height 2000, dy = 1000 gives ×10, dy = −1000 gives ×0.1, and dy
                                // = 100 gives about ×1.26. The position is not clamped here.
                                page.scale = originalScale * (10f.pow(2 * dy / state.height))
                                val scaleDelta = 1f / page.scale - 1f / originalScale
                                page.setPos((originalX + offsetX * scaleDelta).orZero(), (originalY + offsetY * scaleDelta).orZero())
                                change.consume()
                            }
                        } else {
                            break
                        }
                        event = awaitPointerEvent(PointerEventPass.Initial)
                    }

                    val velocity = velocityTracker.calculateVelocity()

                    // Keep zooming with inertia while the scale is within bounds
                    if (abs(velocity.y) > 200f && page.scale > page.homeScale && page.scale < page.maxScale) {
                        state.animationJob = scope.launch {
                            // The decay value is extra drag in pixels added to dy. Each frame the
                            // scale is clamped to its bounds and the position to the matching maxX
                            // and maxY.
                            Animatable(0f).apply {
                                snapTo(0f)
                                animateDecay(velocity.y, exponentialDecay()) {
                                    val offsetX = secondDown.position.x / state.width - 0.5f
                                    val offsetY = secondDown.position.y / state.height - 0.5f
                                    val newScale = originalScale * (10f.pow(2 * (dy + value) / state.height))
                                    page.scale = newScale.coerceIn(page.homeScale, page.maxScale)
                                    val scaleDelta = 1f / page.scale - 1f / originalScale
                                    val x = (originalX + offsetX * scaleDelta).orZero()
                                    val y = (originalY + offsetY * scaleDelta).orZero()
                                    val maxX = state.maxX(page.width, page.scale)
                                    val maxY = state.maxY(page.height, page.scale)
                                    page.setPos(x.coerceIn(-maxX, maxX), y.coerceIn(-maxY, maxY))
                                }
                            }
                        }
                    } else {
                        // Without inertia, the page animates toward the second press point given
                        // as fractions of the view.
                        val centroid = Offset(
                            secondDown.position.x / state.width,
                            secondDown.position.y / state.height,
                        )
                        page.animateTo(centroid)
                    }
                }
            }
        }
    }

    // Renderer init runs before state init because the state receives the renderer.
    // awaitCancellation keeps the surface in use until it is destroyed, and then the finally block
    // cleans up the state before the renderer.
    val surfaceContent = remember(renderer, scope, state) {
        val context: AndroidExternalSurfaceScope.() -> Unit = {
            onSurface { surface, width, height ->
                try {
                    renderer.init(scope, surface, width, height)
                    state.init(scope, renderer)
                    state.render()
                    awaitCancellation()
                } finally {
                    state.cleanup()
                    renderer.cleanup()
                }
            }
        }
        context
    }

    // The surface is created non-opaque. The handler is installed with Unit as its key, so a
    // rebuilt handler is the only thing that changes gesture handling.
    AndroidExternalSurface(
        modifier = imageModifier.pointerInput(Unit, pointerInput),
        isOpaque = false,
        onInit = surfaceContent,
    )
}
