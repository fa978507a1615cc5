/*
 * Checks what the viewer submits to the GPU, using the command lines that ViewerHost reads back
 * from the device queue. A frame is a clear, then one fill per image, then one image draw per
 * image. The helpers build these lines for the expected frames. The tests also check the
 * placement, bounds and mip-level arithmetic directly, and that the GPU error callbacks throw.
 */
package ca.prilalin.webgpuviewer

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.webgpu.DeviceLostException
import androidx.webgpu.GPUTexture
import androidx.webgpu.WebGpuRuntimeException
import ca.prilalin.webgpuviewer.renderer.Image
import ca.prilalin.webgpuviewer.viewer.ImagePage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Every pixel has one colour, so the top-left pixel gives the image's background colour.
 */
fun bitmap(width: Int, height: Int, color: Int): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

/**
 * A frame's first line: a pass that clears the view.
 */
const val CLEAR = "pass clear GPUColor(r=0.0, g=0.0, b=0.0, a=0.0)"

/**
 * The five lines of one rect call: a loading pass, its scissor, the fill pipeline, the colour and
 * the triangle.
 */
fun fill(scissor: String, color: String) = listOf("pass load", "scissor $scissor", "pipeline fill", "blend GPUColor($color)", "draw 3")

/**
 * The five lines of one texture call. corners is the pixel rectangle written to the uniform
 * buffer, and texture is the size of the drawn mip level.
 */
fun image(scissor: String, corners: String, texture: String) =
    listOf("pass load", "scissor $scissor", "pipeline image", "bind 0: buffer $corners, texture $texture", "draw 3")

@RunWith(RobolectricTestRunner::class)
class ShowPageTest {
    private val green = "r=0.0, g=1.0, b=0.0, a=1.0"

    @Test
    fun onePageIsDrawnFittedEachFrameUntilTheViewerLeaves() {
        val page = ImagePage(listOf(Image(bitmap(800, 600, Color.GREEN))))
        ViewerHost(WebGpuImageViewerState(page)).use { host ->
            // Fitted at half size, so drawn from the 400 × 300 mip level.
            val fitted = listOf(CLEAR) + fill("0 0 400 300", green) + image("0 0 400 300", "0.0 0.0 400.0 300.0", "400x300")
            assertEquals(listOf(fitted), host.submitted)

            page.scale = 1f
            page.setPos(0.25f, 0f)
            // At scale 1 with x 0.25, the corners span −100 to 700 and −150 to 450 pixels. The
            // scissor is clamped to the view, and the image is drawn from the full 800 × 600
            // level.
            val moved = listOf(CLEAR) + fill("0 0 400 300", green) + image("0 0 400 300", "-100.0 -150.0 700.0 450.0", "800x600")
            assertEquals(moved, host.submitted.last())

            // Takes the viewer out of composition on the next frame.
            host.shown = false
            host.frames(1)
            page.setPos(0f, 0f)
            // Only the first and the moved frames remain: after the viewer leaves, setPos submits
            // nothing.
            assertEquals(2, host.submitted.size)
        }
    }

    @Test
    fun spreadDrawsLeftAndRightSideBySide() {
        val left = Image(bitmap(400, 300, Color.RED), Image.Position.LEFT)
        val right = Image(bitmap(400, 150, Color.BLUE), Image.Position.RIGHT)
        ViewerHost(WebGpuImageViewerState(ImagePage(listOf(left, right)))).use { host ->
            // 800 × 300 fits at 0.5: each half of the view, from the mip levels of half size.
            val frame = listOf(CLEAR) +
                fill("0 0 200 300", "r=1.0, g=0.0, b=0.0, a=1.0") + fill("200 0 200 300", "r=0.0, g=0.0, b=1.0, a=1.0") +
                image("0 75 200 150", "0.0 75.0 200.0 225.0", "200x150") + image("200 113 200 75", "200.0 112.5 400.0 187.5", "200x75")
            // At half size the right image is 75 px high and centred at 150, from 112.5 to 187.5,
            // so its scissor rounds to top 113 and height 75. Each fill uses its own image's
            // top-left colour.
            assertEquals(listOf(frame), host.submitted)
        }
    }

    @Test
    fun noPageDrawsNothingAndHandlesNoGesture() {
        ViewerHost(WebGpuImageViewerState(null)).use { host ->
            host.touch(PointerEventType.Press, 0, 200f, 150f)
            host.touch(PointerEventType.Release, 50, 200f, 150f)
            host.frames(1)
            // With no page, render returns before reaching the renderer, and the gestures ask
            // nothing of the parent.
            assertEquals(emptyList<List<String>>(), host.submitted)
            assertEquals(emptyList<Boolean>(), host.disallowCalls)
        }
    }

    @Test
    fun placementBoundsAndMipLevelFollowTheUnits() {
        val image = Image(bitmap(800, 600, Color.GREEN))
        // At scale 1 the image keeps its pixel size: twice the 400 × 300 target, shifted by x.
        assertEquals(Rect(-0.25f, -0.5f, 1.75f, 1.5f), image.placement(GPUTexture(400, 300), 0.25f, 0f, 1f))
        // Scale 0.25 shrinks both half sizes to 0.25, and y −0.5 moves the centre to 0.5 − 0.125 =
        // 0.375.
        assertEquals(Rect(0.25f, 0.125f, 0.75f, 0.625f), image.placement(GPUTexture(400, 300), 0f, -0.5f, 0.25f))

        val state = WebGpuImageViewerState(ImagePage(listOf(image)))
        // The bounds read the view size, so they need the host's renderer.
        ViewerHost(state).use {
            assertEquals(0f, state.maxX(800, 0.5f), 0f) // fits
            assertEquals(0.5f, state.maxX(800, 1f), 0f)
            // 0.5 × (600 / 300 − 1/2) = 0.75.
            assertEquals(0.75f, state.maxY(600, 2f), 0f)
        }

        // The level closest to the drawn size: 800 → 400 → … → 1 px wide is 10 levels.
        assertEquals(listOf(0, 0, 1, 2, 9), listOf(4f, 1f, 0.5f, 0.3f, 0.001f).map(image::mipLevel))
        // For the level checks above: log2(1/0.3) ≈ 1.74 rounds to 2, scale 4 gives −2, clamped to
        // 0, and 0.001 gives about 10, clamped to the last index 9.
        assertEquals(10, image.mipmaps.size)
    }

    @Test
    fun gpuErrorsAreRaisedAsExceptions() {
        val device = WebGpuRenderer.device
        // Uncaptured GPU errors and device loss surface as exceptions, and the loss carries the
        // device that was lost.
        assertThrows(WebGpuRuntimeException::class.java) { defaultUncapturedErrorCallback.onUncapturedError(device, 2, "bad") }
        val lost = assertThrows(DeviceLostException::class.java) { defaultDeviceLostCallback.onDeviceLost(device, 1, "gone") }
        assertTrue(lost.device === device)
    }
}
