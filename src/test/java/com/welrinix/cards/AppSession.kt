package com.welrinix.cards

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welrinix.cards.ui.screens.cards.main.Fragment as MainFragment
import com.welrinix.cards.ui.screens.cards.onboarding.Fragment as OnboardingFragment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

/**
 * "Starts the app" for a person: the stand-in server (in this JVM, on -Dstub.server.port), then the
 * launcher activity (StartActivity, which opens the main Activity) under Robolectric. It dumps the
 * first screen, then runs the commands in -Dapp.script (';'-separated), or those typed on standard
 * input when app.script is '-':
 *   dump | click <id> | text <id> <words> | back | wait [ms] | shot [file.png] | toast | quit
 * Not matched by surefire's default includes, so `mvn test` skips it; run it by name:
 *   mvn -q test -Dtest=AppSession -Dapp.script='click button_skip;wait;dump'
 * or through RunApp.main (android-build/run-app.sh, or mvn -q test-compile exec:exec@run-app).
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppSession {
    @Test
    fun run() {
        val activity = AppDriver.launch().get()
        AppDriver.waitUntil(what = "the first screen") {
            AppDriver.fragment<OnboardingFragment>(activity) != null || AppDriver.fragment<MainFragment>(activity) != null
        }
        println("# first screen")
        dump(activity.window.decorView, 0)
        val script = System.getProperty("app.script", "")
        val commands = if (script == "-") generateSequence { print("> "); System.out.flush(); readLine() }
                       else script.split(';').asSequence()
        for (line in commands.map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"), limit = 3)
            println("# $line")
            try { when (words[0]) {
                "dump" -> dump(activity.window.decorView, 0)
                "click" -> AppDriver.click(activity, words[1])
                "text" -> AppDriver.type(activity, words[1], words.getOrElse(2) { "" })
                "back" -> { activity.onBackPressed(); AppDriver.idle() }
                "wait" -> { val end = System.currentTimeMillis() + (words.getOrNull(1)?.toLong() ?: 2000); AppDriver.waitUntil { System.currentTimeMillis() > end } }
                "shot" -> shot(activity, File(words.getOrElse(1) { "target/screenshots/app.png" }))
                "toast" -> println("toast: ${ShadowToast.getTextOfLatestToast()}")
                "quit", "exit" -> break
                else -> println("unknown command: ${words[0]}")
            } } catch (e: Exception) { println("error: $e") }
        }
    }

    /** The views on screen, with their id names and texts; a hidden view is one line, without its children. */
    private fun dump(view: View, depth: Int) {
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val shown = view.isShown
        println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + text + if (shown) "" else " (hidden)")
        if (shown && view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1)
    }

    private fun shot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}

/** A plain main for the same run: JUnit is still what starts Robolectric's sandbox. */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        if (args.isNotEmpty()) System.setProperty("app.script", args.joinToString(" "))
        val result = JUnitCore.runClasses(AppSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
