// Stand-in for androidx.webgpu.helper (no registry reached here serves it): no native library to
// load, and a window handle that names the Android surface it came from.
package androidx.webgpu.helper

import android.view.Surface

object WebGpuUtils {
    fun initLibrary() {}
}

object Util {
    /**
     * The handle is the surface's identity hash rather than a native window pointer, which is what
     * the library returns.
     */
    fun windowFromSurface(surface: Surface): Long = System.identityHashCode(surface).toLong()
}
