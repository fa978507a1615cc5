package ca.prilalin.webgpuviewer

import android.view.Surface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

/**
 * Sets up the renderer and state on the given surface and keeps them alive until cancelled,
 * cleaning both up afterwards.
 */
suspend fun surfaceRender(
    scope: CoroutineScope,
    renderer: WebGpuRenderer,
    state: WebGpuImageViewerSingleState,
    surface: Surface,
    width: Int,
    height: Int
) {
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
