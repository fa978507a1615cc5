/*
 * Links a page to the renderer and the coroutine scope that the viewer hands over in init. The
 * page reaches back through this state to redraw and to launch its animations. render queues one
 * frame through the renderer's callback: the backgrounds first, then each image from its chosen
 * mip level. cleanup cancels both animation jobs and drops the renderer, after which render draws
 * nothing and the size getters report 0.
 */
package ca.prilalin.webgpuviewer

import ca.prilalin.webgpuviewer.draw.Draw
import ca.prilalin.webgpuviewer.draw.texture
import ca.prilalin.webgpuviewer.transition.drawBackground
import ca.prilalin.webgpuviewer.transition.placeImages
import ca.prilalin.webgpuviewer.viewer.ImagePage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.max

/** What a [WebGpuImageViewer] shows: an app creates it with its page. */
class WebGpuImageViewerState(val currentPage: ImagePage?) {
    /**
     * Null before init and after cleanup, and render then returns without drawing.
     */
    private var renderer: WebGpuRenderer? = null

    /** Where the page's animations run, from init. */
    internal var scope: CoroutineScope? = null
        private set

    /**
     * Cancelled in cleanup next to the page's own job.
     */
    var animationJob: Job? = null

    /** The view's size in pixels, 0 until the renderer has a surface. */
    val width get() = renderer?.width ?: 0
    val height get() = renderer?.height ?: 0

    /** How far x may go, in view fractions, for content [width] px wide at [scale]: 0 while it fits. */
    fun maxX(width: Int, scale: Float) = max(0f, 0.5f * (width.toFloat() / this.width - 1f / scale))

    /** How far y may go, in view fractions, for content [height] px high at [scale]: 0 while it fits. */
    fun maxY(height: Int, scale: Float) = max(0f, 0.5f * (height.toFloat() / this.height - 1f / scale))

    /** Keeps the scope and renderer; the page starts at home. */
    fun init(scope: CoroutineScope, renderer: WebGpuRenderer) {
        this.scope = scope
        this.renderer = renderer
        currentPage?.let { page ->
            page.state = this
            // Runs on every init, so a page that is shown again starts fitted and centred.
            page.scale = page.homeScale
            page.x = 0f
            page.y = 0f
        }
    }

    /** Queues a frame: the backgrounds, then each image from the mip level that fits its drawn size. */
    fun render() {
        // With no page the renderer is never called, so no frame is submitted.
        val page = currentPage ?: return
        renderer?.render { encoder, dst ->
            drawBackground(encoder, dst, page, 0f, 0f)
            placeImages(dst, page) { image, (left, top, right, bottom) ->
                val mipmap = image.mipmaps[image.mipLevel(page.scale)]
                // The corners arrive as fractions of dst from placeImages, and texture writes them
                // into this image's own uniform buffer.
                texture(Draw, encoder, dst, mipmap, image.uniforms, left, top, right, bottom)
            }
        }
    }

    /** Cancels the animations; nothing is drawn after it. */
    fun cleanup() {
        animationJob?.cancel()
        currentPage?.animationJob?.cancel()
        // After this, setPos still moves the page but draws nothing.
        renderer = null
    }
}
