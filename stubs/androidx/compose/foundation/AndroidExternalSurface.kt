// Stand-in for Compose's Android-only AndroidExternalSurface, absent from Compose Multiplatform's
// desktop jars: while composed, it runs the onSurface block with an android.view.Surface and the
// laid-out size in pixels, and cancels it when it leaves the composition or its size changes.
package androidx.compose.foundation

import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope

interface AndroidExternalSurfaceScope {
    fun onSurface(onSurface: suspend CoroutineScope.(surface: Surface, width: Int, height: Int) -> Unit)
}

/**
 * The isOpaque argument is ignored here, whereas Compose's AndroidExternalSurface uses it to set
 * whether the surface is drawn as opaque.
 */
@Composable
fun AndroidExternalSurface(
    modifier: Modifier = Modifier,
    isOpaque: Boolean = true,
    onInit: AndroidExternalSurfaceScope.() -> Unit,
) {
    var size by remember { mutableStateOf(IntSize.Zero) }
    Box(modifier.onSizeChanged { size = it })
    if (size == IntSize.Zero) return
    LaunchedEffect(onInit, size) {
        var block: (suspend CoroutineScope.(Surface, Int, Int) -> Unit)? = null
        object : AndroidExternalSurfaceScope {
            override fun onSurface(onSurface: suspend CoroutineScope.(Surface, Int, Int) -> Unit) {
                block = onSurface
            }
        }.onInit()
        val surface = Surface(SurfaceTexture(0))
        try {
            block?.invoke(this, surface, size.width, size.height)
        } finally {
            surface.release()
        }
    }
}
