/*
 * Each host owns a scene for its test's lifetime, and close releases it. Time is driven by hand:
 * every scene frame advances 16 ms, and touch events carry the times the test gives. GPU work runs
 * on WebGpuRenderer's dispatcher, so reads of the queue's record go through that dispatcher too.
 */
package ca.prilalin.webgpuviewer

import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.scene.ComposeScenePointer
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/**
 * Does an app's part, headless under Robolectric: a 400 × 300 px scene composes the viewer with
 * LocalView provided, a View inside a parent that records requestDisallowInterceptTouchEvent.
 */
class ViewerHost(state: WebGpuImageViewerState) : AutoCloseable {
    /**
     * Each requestDisallowInterceptTouchEvent argument, in order. The override never calls super.
     */
    val disallowCalls = mutableListOf<Boolean>()
    private val app = RuntimeEnvironment.getApplication()
    private val parent = object : FrameLayout(app) {
        override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            disallowCalls += disallowIntercept
        }
    }
    private val view = View(app).also { parent.addView(it) }
    /**
     * Setting this to false removes the viewer from composition on the next frame.
     */
    var shown by mutableStateOf(true)
    private val scene = ImageComposeScene(400, 300, Density(1f)) {
        // LocalView is the view inside the recording parent.
        if (shown) CompositionLocalProvider(LocalView provides view) { WebGpuImageViewer(state = state) }
    }
    private var nanos = 0L

    init {
        // The device is shared by every host, so its record would otherwise still hold frames from
        // earlier hosts.
        runBlocking(WebGpuRenderer.dispatcher) { WebGpuRenderer.device.queue().submitted.clear() }
        frames(2) // lays the viewer out, then starts its surface
    }

    /** Renders scene frames, each followed by the GPU frames that it queued. */
    fun frames(count: Int) = repeat(count) {
        // 16 ms per frame on the scene's clock, which Compose animations read.
        nanos += 16_000_000L
        scene.render(nanos)
        // An empty block on the renderer's dispatcher waits for the GPU work that the frame
        // queued.
        runBlocking(WebGpuRenderer.dispatcher) {}
    }

    /** One touch event at each finger's x, y; all are pressed, but on a release, where all lift. */
    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    fun touch(type: PointerEventType, timeMillis: Long, vararg xy: Float) = scene.sendPointerEvent(
        type,
        (xy.indices step 2).map { i ->
            ComposeScenePointer(PointerId(i / 2L), Offset(xy[i], xy[i + 1]), type != PointerEventType.Release, PointerType.Touch)
        },
        timeMillis = timeMillis,
    )

    /** Each submitted command buffer's lines, once the frames already queued have run. */
    val submitted: List<List<String>>
        get() = runBlocking(WebGpuRenderer.dispatcher) { WebGpuRenderer.device.queue().submitted.toList() }

    /**
     * Closing the scene disposes the viewer it composed.
     */
    override fun close() = scene.close()
}
