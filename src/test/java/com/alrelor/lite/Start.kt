/*
 * Renders the launch screen under Robolectric. The native graphics mode makes drawing the decor
 * view produce real pixels. The wait loop matches the test helper's, except that it never fails:
 * after 500 rounds it goes on and prints whatever is on screen. show() walks the content view
 * depth-first and prints one line per view.
 */
package com.alrelor.lite

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

// The start: opens the launcher activity that the manifest declares, as a phone would, waits for
// the login panel, prints the screen and writes target/screen.png. Not in the default test run.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! throws when the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().get()
        val panel = activity.findViewById<View>(R.id.snackbar)
        for (i in 1..500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (panel.visibility == View.VISIBLE) break
            Thread.sleep(10)
        }
        println("${app.javaClass.simpleName} started ${activity.javaClass.simpleName}")
        // The listing starts at the content view and leaves out the window's frame views, while
        // the screenshot draws the whole decor view.
        show(activity.window.decorView.findViewById(android.R.id.content), "")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, and the target folder must
        // already exist for the write to succeed.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
    }

    private fun show(view: View, indent: String) {
        // Views without an id have View.NO_ID, which is -1, and are printed as "-".
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else "-"
        val text = if (view is TextView) " text=\"${view.text}\"" else ""
        val visible = if (view.visibility == View.VISIBLE) "" else " hidden"
        println("$indent${view.javaClass.simpleName} id=$id$text enabled=${view.isEnabled}$visible")
        // Each level of nesting adds two spaces of indent.
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
