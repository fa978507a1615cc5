/*
 * Continues a vertical-drag zoom after release: the decaying y velocity is added to the
 * accumulated drag, mapped to an exponential scale, and the position is shifted around the second
 * touch point.
 */
package ca.prilalin.webgpuviewer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Velocity
import kotlin.jvm.internal.Ref
import kotlin.math.pow

suspend fun scaleDecayFling(
    velocity: Velocity,
    secondDown: PointerInputChange,
    state: WebGpuImageViewerSingleState,
    originalScale: Float,
    totalDeltaY: Ref.FloatRef,
    originalX: Float,
    originalY: Float
) {
    Animatable(0.0F).run {
        snapTo(0.0F)
        val velocityY = velocity.y
        animateDecay(velocityY, exponentialDecay()) {
            // Touch offset from view center as a fraction of view size.
            val px = secondDown.position.x / state.width - 0.5F
            val py = secondDown.position.y / state.height - 0.5F
            // A combined drag of half the view height multiplies originalScale by 10; the result
            // stays within homeScale..maxScale.
            state.scale = (originalScale * 10.0F.pow(2 * (totalDeltaY.element + value) / state.height))
                .coerceIn(state.homeScale, state.maxScale)
            val diff = 1 / state.scale - 1 / originalScale
            val x = (originalX + px * diff).orZero()
            val y = (originalY + py * diff).orZero()
            val maxX = state.maxX()
            val maxY = state.maxY()
            state.setPos(x.coerceIn(-maxX, maxX), y.coerceIn(-maxY, maxY))
        }
    }
}
