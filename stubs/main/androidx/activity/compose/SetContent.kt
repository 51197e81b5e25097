/*
 * Stand-in for androidx.activity.compose.setContent: composes the content in an offscreen scene
 * of the activity's window size, held by the ComponentActivity stand-in.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val metrics = resources.displayMetrics
    scene?.close()
    scene = ImageComposeScene(metrics.widthPixels, metrics.heightPixels, Density(metrics.density), content = content)
}
