/*
 * Drives the viewer's gestures through ViewerHost with timed touch events. It checks the page's
 * scale and position after the animations have had their frames. The expected numbers follow
 * ImagePage's rule c = 0.5 + scale·(u + x). A view point held still through a zoom from s to s′
 * shifts x by (c − 0.5)·(1/s′ − 1/s). For example, (300, 100) is the view fraction (0.75, 1/3),
 * which gives the 0.25 and −1/6 factors.
 */
package ca.prilalin.webgpuviewer

import android.graphics.Color
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Move
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Press
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Release
import ca.prilalin.webgpuviewer.renderer.Image
import ca.prilalin.webgpuviewer.viewer.ImagePage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.pow

// An 800 × 600 page in the 400 × 300 view: home scale 0.5, max 4, double tap 1.5.
@RunWith(RobolectricTestRunner::class)
class GestureTest {
    private val page = ImagePage(listOf(Image(bitmap(800, 600, Color.GREEN))))
    /**
     * Creating the host composes the viewer and renders its first frames, which puts the page at
     * home.
     */
    private val host = ViewerHost(WebGpuImageViewerState(page))

    @After
    fun close() = host.close()

    private fun ViewerHost.tap(x: Float, y: Float, at: Long) {
        touch(Press, at, x, y)
        touch(Release, at + 50, x, y)
    }

    @Test
    fun dragPansWithinBoundsAndAFlickFlingsOn() {
        // Set without a redraw, so the first drag starts from scale 1, centred.
        page.scale = 1f // bounds ±0.5
        // The first move spends the touch slop; the next pans 30 px, 30 / 400 of the view.
        host.touch(Press, 0, 200f, 150f)
        host.touch(Move, 50, 230f, 150f)
        host.touch(Move, 100, 260f, 150f)
        // 30 px of a 400 px view at scale 1 is 30 / 400 = 0.075.
        assertEquals(0.075f, page.x, 1e-6f)
        host.touch(Move, 150, 700f, 150f)
        // This move pushes far past the bound. After the release's frames, x must rest exactly at
        // the bound.
        host.touch(Release, 400, 700f, 150f)
        host.frames(60)
        assertEquals(0.5f, page.x, 0f)
        // The drag asked the parent once to stop intercepting.
        assertEquals(listOf(true), host.disallowCalls)

        host.touch(Press, 1000, 300f, 150f)
        // Four moves 40 px apart at 10 ms intervals, a fast flick leftward.
        for (i in 1..4) host.touch(Move, 1000L + 10 * i, 300f - 40 * i, 150f)
        host.touch(Release, 1045, 140f, 150f)
        // 0.5 less 120 / 400: the 120 px after the first move.
        assertEquals(0.2f, page.x, 1e-6f)
        host.frames(120)
        // The fling carries on past where the finger stopped and ends at the left bound.
        assertEquals(-0.5f, page.x, 0f)
        assertEquals(0f, page.y, 1e-6f)
        // At x −0.5 and scale 1, the image's left edge sits at 0.5 − 0.5 − 1 = −1 of the view,
        // which is −400 px in the bound uniform.
        assertTrue(host.submitted.last().any { it.startsWith("bind 0: buffer -400.0 ") })
    }

    @Test
    fun pinchZoomsAroundTheCentroidAndSettlesIntoBounds() {
        // Fingers 100 px apart around (300, 100) spread to 300 px: ×1.5 (the first move only sets the centroid).
        host.touch(Press, 0, 250f, 100f)
        // A second finger joins, 100 px from the first.
        host.touch(Press, 10, 250f, 100f, 350f, 100f)
        host.touch(Move, 20, 200f, 100f, 400f, 100f)
        host.touch(Move, 30, 150f, 100f, 450f, 100f)
        host.touch(Release, 300, 150f, 100f, 450f, 100f)
        host.frames(60)
        assertEquals(0.75f, page.scale, 1e-6f)
        // From home 0.5 at x 0, holding (0.75, 1/3) gives x = 0.25·(1/0.75 − 2) ≈ −0.167. That
        // already lies within the bound of ±0.333 at 0.75, so no clamping shift is added.
        assertEquals(0.25f * (1 / 0.75f - 2), page.x, 1e-6f)
        assertEquals(-1 / 6f * (1 / 0.75f - 2), page.y, 1e-6f)

        // Pinched in to a third, below home: released, it settles back home.
        host.touch(Press, 1000, 100f, 100f)
        host.touch(Press, 1010, 100f, 100f, 390f, 100f)
        host.touch(Move, 1020, 110f, 100f, 380f, 100f)
        host.touch(Move, 1030, 200f, 100f, 290f, 100f)
        // The span shrinks from 270 to 90 px after the first move. A third of 0.75 is 0.25, below
        // home, and it stays there while the fingers are down.
        assertEquals(0.25f, page.scale, 1e-6f)
        host.touch(Release, 1300, 200f, 100f, 290f, 100f)
        host.frames(60)
        // Released below home, the scale clamps back to 0.5. At that scale the page fits the view,
        // the bounds are 0, and x and y return to 0.
        assertTrue(page.atHome)
    }

    @Test
    fun doubleTapZoomsAroundTheTapThenReturnsHome() {
        host.tap(300f, 100f, 0)
        // The second tap comes 150 ms after the first, at the same point.
        host.tap(300f, 100f, 150)
        host.frames(60)
        // The tapped point (0.75, 1/3 of the view) stays where it was.
        assertEquals(1.5f, page.scale, 0f)
        // 0.25·(2/3 − 2) ≈ −0.333, inside the bound of ±0.667 at scale 1.5.
        assertEquals(0.25f * (1 / 1.5f - 2), page.x, 1e-6f)
        assertEquals(-1 / 6f * (1 / 1.5f - 2), page.y, 1e-6f)

        host.tap(100f, 200f, 1000)
        host.tap(100f, 200f, 1150)
        // A double tap while zoomed in goes home, even though it lands elsewhere.
        host.frames(60)
        assertTrue(page.atHome)
    }

    @Test
    fun doubleTapAndDragDownZoomsAroundTheSecondTap() {
        host.tap(300f, 100f, 0)
        host.touch(Press, 150, 300f, 100f)
        host.touch(Move, 250, 300f, 130f) // spends the touch slop
        host.touch(Move, 350, 300f, 145f)
        // The drag goes on following the finger that started it.
        host.touch(Press, 400, 300f, 145f, 100f, 250f) // another finger lands: the drag goes on
        host.touch(Move, 450, 300f, 160f, 100f, 265f)
        host.touch(Release, 650, 300f, 160f, 100f, 265f)
        host.frames(60)
        // Only 30 px count, the two 15 px moves after the slop. That gives 0.5 × 10^0.2 ≈ 0.79.
        val scale = 0.5f * 10f.pow(2 * 30f / 300)
        assertEquals(scale, page.scale, 1e-6f)
        // The anchor is the second tap at (0.75, 1/3), so the expected position has the same form
        // as for a pinch.
        assertEquals(0.25f * (1 / scale - 2), page.x, 1e-6f)
        assertEquals(-1 / 6f * (1 / scale - 2), page.y, 1e-6f)
    }

    @Test
    fun animateToClampsScaleAndPosition() {
        page.animateTo(Offset(0.5f, 0.5f))
        // Home and centred, so animateTo finds nothing to change.
        assertNull("already in bounds", page.animationJob)

        page.scale = 5f
        // Out of bounds on purpose; setPos redraws but does not clamp.
        page.setPos(2f, -2f)
        page.animateTo(Offset(0.5f, 0.5f))
        host.frames(60)
        // 5 clamps to the maximum 4, and the position is then clamped for scale 4. With the
        // centroid at the centre, no anchor shift is added.
        assertEquals(4f, page.scale, 0f)
        assertEquals(0.875f, page.x, 0f) // 0.5 × (800 / 400 − 1 / 4)
        assertEquals(-0.875f, page.y, 0f)
    }
}
