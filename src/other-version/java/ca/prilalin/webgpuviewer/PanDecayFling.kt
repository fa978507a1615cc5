/*
 * Continues a pan after release as an exponentially decaying fling, applying each frame's pixel
 * movement to the state's position.
 */
package ca.prilalin.webgpuviewer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Velocity

suspend fun panDecayFling(
    fling: Animatable<Offset, AnimationVector2D>,
    velocity: Velocity,
    state: WebGpuImageViewerSingleState,
    maxX: Float,
    maxY: Float
) {
    fling.run {
        // Starting from zero makes each frame's delta relative to this fling only.
        snapTo(Offset.Zero)
        var lastOffset = Offset.Zero
        val v = velocity
        animateDecay(Offset(v.x, v.y), exponentialDecay()) {
            val delta = value - lastOffset
            lastOffset = value
            // Pixels become position units: 100 px in a 1000 px wide view at scale 2 moves x by
            // 0.05.
            val dx = delta.x / state.width / state.scale
            val dy = delta.y / state.height / state.scale
            state.setPos(
                (state.x + dx).coerceIn(-maxX, maxX).orZero(),
                (state.y + dy).coerceIn(-maxY, maxY).orZero()
            )
        }
    }
}
