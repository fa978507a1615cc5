// Stand-in for Compose's Android-only LocalView, absent from Compose Multiplatform's desktop jars:
// the Android View that hosts the composition, provided by the host.
package androidx.compose.ui.platform

import android.view.View
import androidx.compose.runtime.staticCompositionLocalOf

val LocalView = staticCompositionLocalOf<View> { error("LocalView is not provided by the host") }
