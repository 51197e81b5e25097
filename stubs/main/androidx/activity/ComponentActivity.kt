/*
 * Stand-in for androidx.activity's ComponentActivity, which no registry here serves. It is a plain
 * Activity whose composition (see compose/SetContent.kt) lives in an offscreen Compose scene of
 * the window's size. Like a touch screen, it draws that scene to a PNG, taps a node found by its
 * text, and types into a text field found by its label.
 */
package androidx.activity

import android.app.Activity
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.skia.EncodedImageFormat

open class ComponentActivity : Activity() {
    var scene: ImageComposeScene? = null
    private var frameNanos = 0L

    /** Draws the scene as it stands after a second has passed, so animations have settled. */
    fun screenshot(): ByteArray {
        frameNanos += 1_000_000_000L
        return scene!!.render(frameNanos).encodeToData(EncodedImageFormat.PNG)!!.bytes
    }

    /** The last node on screen whose text, label or description contains [text]. */
    fun find(text: String): SemanticsNode {
        screenshot()
        return scene!!.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }.lastOrNull { n ->
            val c = n.config
            (c.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)) +
                c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map(::AnnotatedString))
                .any { text in it.text }
        } ?: error("nothing on screen says \"$text\"")
    }

    fun tap(text: String) {
        val at: Offset = find(text).boundsInRoot.center
        scene!!.sendPointerEvent(PointerEventType.Press, at)
        scene!!.sendPointerEvent(PointerEventType.Release, at)
        screenshot()
    }

    fun type(label: String, text: String) {
        find(label).config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        screenshot()
    }
}
