/*
 * Runs the app under Robolectric on a 360×640 dp xhdpi screen with native graphics, so the main
 * screen can be inspected and drawn to a PNG. The single test starts the local API server through
 * AppHost and builds MainActivity. It waits for a list to fill, prints the texts of both tab bars
 * and the first list's rows, then draws the decor view into a bitmap.
 */
package com.velvorio.commercialunion

import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.SlidingTabLayout
import com.velvorio.commercialunion.api.ConstantApiValues
import com.velvorio.commercialunion.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: `mvn -q test -Dtest=AppLauncher`. Starts the API stand-in, launches MainActivity as
 * the phone would, prints what the main screen shows and saves target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @Test
    fun start() {
        // AppHost.start() points the app at the server; the line then prints the address the app
        // now uses.
        println("API stand-in: " + AppHost.start().let { ConstantApiValues.getAPI_URL() })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This is a lambda, not a value, so each call walks the current view tree. Only lists that
        // are shown and already have rows count.
        val lists = { all(activity.window.decorView).filterIsInstance<RecyclerView>().filter { it.isShown && it.childCount > 0 } }
        AppHost.settle { lists().isNotEmpty() }
        // until always returns false, so this runs the looper for a full second. That lets answers
        // arriving after the first list also reach the screen.
        AppHost.settle(1000) { false }
        // first() throws if the tree has no CommonTabLayout, which ends the run.
        println("tabs: " + AppHost.texts(all(activity.window.decorView).first { it is CommonTabLayout }))
        println("news types: " + AppHost.texts(all(activity.window.decorView).first { it is SlidingTabLayout }))
        lists().firstOrNull()?.let { rv ->
            (0 until rv.childCount).forEach { println("row: " + AppHost.texts(rv.getChildAt(it))) }
        }
        val root = activity.window.decorView
        // setup() has laid out the decor view, so its width and height size the bitmap to the
        // whole window.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and mkdirs creates target/screenshots if
        // it is missing.
        val out = File("target/screenshots/main.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + out.absolutePath)
    }

    /**
     * Pre-order walk: the view itself, then each child's subtree in index order.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
}
