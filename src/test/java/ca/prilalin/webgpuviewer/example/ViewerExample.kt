/*
 * Prints what a double tap does instead of asserting it: the page's final scale and position, and
 * the first and last frames' command lines.
 */
package ca.prilalin.webgpuviewer.example

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Press
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Release
import ca.prilalin.webgpuviewer.ViewerHost
import ca.prilalin.webgpuviewer.WebGpuImageViewerState
import ca.prilalin.webgpuviewer.renderer.Image
import ca.prilalin.webgpuviewer.viewer.ImagePage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's example, run with `mvn -q test -Dtest=ViewerExample`: an 800 × 600 picture in the
 * 400 × 300 viewer of [ViewerHost], double-tapped off centre, then what the GPU stand-in recorded.
 */
@RunWith(RobolectricTestRunner::class)
class ViewerExample {
    @Test
    fun doubleTapOffCentre() {
        val picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }
        val state = WebGpuImageViewerState(ImagePage(listOf(Image(picture))))
        ViewerHost(state).use { host ->
            for (at in listOf(0L, 150L)) {
                host.touch(Press, at, 300f, 100f)
                host.touch(Release, at + 50, 300f, 100f)
            }
            // Sixty 16 ms frames give the zoom animation time to finish.
            host.frames(60)
            val page = state.currentPage!!
            // As in GestureTest, this should print scale 1.5 (three times the home 0.5), x ≈
            // −0.333 and y ≈ 0.222.
            println("after a double tap at (300, 100): scale ${page.scale}, x ${page.x}, y ${page.y}")
            // The first frame shows the page fitted at home. The last shows it zoomed, with its
            // corners reaching outside the view and drawn from level 0.
            println("first frame:\n  " + host.submitted.first().joinToString("\n  "))
            println("last frame:\n  " + host.submitted.last().joinToString("\n  "))
        }
    }
}
