/*
 * Keeps a page's zoom and pan and animates them. Callers set scale directly and move the page
 * through setPos, which redraws through the owning state. The public animateTo works out a target
 * scale and position clamped to the state's bounds, then launches one animation in the state's
 * scope, cancelling any earlier one. homeScale and the bounds depend on the view size that the
 * state reports, so both are only meaningful after the state's init.
 */
package ca.prilalin.webgpuviewer.viewer

import androidx.compose.animation.core.animate
import androidx.compose.ui.geometry.Offset
import ca.prilalin.webgpuviewer.WebGpuImageViewerState
import ca.prilalin.webgpuviewer.renderer.Image
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * A page of one image, or of a LEFT and RIGHT spread. [x] and [y] are offsets in view fractions at
 * scale 1: a content point at view fraction c sits at c = 0.5 + scale · (u + x).
 */
class ImagePage(val images: List<Image?>) {
    /** The state that shows this page, set by its init. */
    internal var state: WebGpuImageViewerState? = null

    /** The page's one image. */
    val image: Image? get() = images.firstOrNull()

    /** The content's size in pixels at scale 1, a spread's images side by side. */
    val width = images.sumOf { it?.width ?: 0 }
    /**
     * The tallest image sets the height, so 400 × 300 beside 400 × 150 gives 800 × 300.
     */
    val height = images.maxOfOrNull { it?.height ?: 0 } ?: 0

    /**
     * Not clamped when set; animateTo brings a scale that is out of range back within it.
     */
    var scale = 1f
    var x = 0f
        /**
         * Outside the package only setPos moves the page, so every move redraws.
         */
        internal set
    var y = 0f
        internal set

    /**
     * Set only by the private animateTo. When animateTo finds nothing to change, it keeps whatever
     * it held before.
     */
    var animationJob: Job? = null

    /** The scale at which the whole page fits the view. */
    val homeScale: Float
        get() = state?.let { min(it.width.toFloat() / width, it.height.toFloat() / height) } ?: 1f
    /**
     * For an 800 × 600 page in a 400 × 300 view: home 0.5, max 4, double tap 1.5.
     */
    val maxScale get() = homeScale * 8f
    val doubleTapScale get() = homeScale * 3f
    /**
     * These are exact float comparisons. An animation ends by assigning the targets themselves, so
     * a finished home() reads true.
     */
    val atHome get() = scale == homeScale && x == 0f && y == 0f

    /** Moves the page and redraws it. */
    fun setPos(x: Float, y: Float) {
        this.x = x
        this.y = y
        // Without a state the position still changes, but nothing is drawn.
        state?.render()
    }

    /**
     * Animates to [doubleTapScale] when given, else to the scale clamped to [homeScale, maxScale],
     * keeping [centroid] (view fractions) still, with the position clamped into the bounds for that
     * scale. Nothing when already there.
     */
    fun animateTo(centroid: Offset, doubleTapScale: Float? = null) {
        val state = state ?: return
        // A double-tap scale that is given is used as it is, without clamping.
        val toScale = doubleTapScale ?: scale.coerceIn(homeScale, maxScale)
        val maxX = state.maxX(width, toScale)
        val maxY = state.maxY(height, toScale)
        // Keeps the centroid still. From c = 0.5 + scale·(u + x), holding c gives Δx = (c −
        // 0.5)·(1/toScale − 1/scale). A tap at 0.75, going from home 0.5 to 1.5, gives 0.25·(2/3 −
        // 2) ≈ −0.333.
        val toX = (x + (centroid.x - 0.5f) * (1f / toScale - 1f / scale)).coerceIn(-maxX, maxX)
        val toY = (y + (centroid.y - 0.5f) * (1f / toScale - 1f / scale)).coerceIn(-maxY, maxY)
        // A page already at its target launches nothing.
        if (toScale != scale || toX != x || toY != y) animateTo(centroid, toScale, toX, toY)
    }

    /** Animates back to [homeScale], centred. */
    fun home() = animateTo(Offset(0.5f, 0.5f), homeScale, 0f, 0f)

    private fun animateTo(anchor: Offset, toScale: Float, toX: Float, toY: Float) {
        // Without init there is no scope, and nothing happens.
        val scope = state?.scope ?: return
        // A new animation replaces any running one, and the old one never reaches its final
        // assignments.
        animationJob?.cancel()
        val fromScale = scale
        val fromX = x
        val fromY = y
        // The anchor stays still as the scale changes; the shift that brings the page into bounds
        // is spread over the animation.
        val shiftX = toX - fromX - (anchor.x - 0.5f) * (1f / toScale - 1f / fromScale)
        val shiftY = toY - fromY - (anchor.y - 0.5f) * (1f / toScale - 1f / fromScale)
        animationJob = scope.launch {
            // Compose's animate runs from 0 to 1 with its default spec and calls back once per
            // frame of the scope's frame clock.
            animate(0f, 1f) { t, _ ->
                scale = fromScale * (1f - t) + toScale * t
                setPos(
                    fromX + (anchor.x - 0.5f) * (1f / scale - 1f / fromScale) + shiftX * t,
                    fromY + (anchor.y - 0.5f) * (1f / scale - 1f / fromScale) + shiftY * t,
                )
            }
            // Assigns the exact targets once the animation ends, so atHome and the bounds hold
            // without float drift.
            scale = toScale
            setPos(toX, toY)
        }
    }
}
