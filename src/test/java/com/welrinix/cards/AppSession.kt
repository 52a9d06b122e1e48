package com.welrinix.cards

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Camera
import android.net.Uri
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import com.welrinix.cards.ui.screens.cards.main.Fragment as MainFragment
import com.welrinix.cards.ui.screens.cards.onboarding.Fragment as OnboardingFragment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

/**
 * "Starts the app" for a person: the stand-in server (in this JVM, on -Dstub.server.port), then the
 * launcher activity (StartActivity, which opens the main Activity) under Robolectric. It dumps the
 * first screen, then runs the commands in -Dapp.script (';'-separated), or those typed on standard
 * input when app.script is '-':
 *   dump | click <id> | tap <text> | hold <text> | text <id> <words> | menu <id> | home | back | photo <jpeg> | pick <image>
 *   | link <url> | wait [ms] | shot [file.png] | toast | quit
 * It does the host's part: it finds views in every window shown (dialogs and sheets, topmost first),
 * starts the app's own Activities when the app starts them and returns, with their results, when they finish.
 * Not matched by surefire's default includes, so `mvn test` skips it; run it by name:
 *   mvn -q test -Dtest=AppSession -Dapp.script='click button_skip;wait;dump'
 * or through RunApp.main (android-build/run-app.sh, or mvn -q test-compile exec:exec@run-app).
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// ScanJobsTest's camera: its shutter hands over the picture of `photo`
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ScanJobsTest.CardCamera::class])
class AppSession {
    private val app get() = RuntimeEnvironment.getApplication()
    /** The app's Activities, the top one last, each with the request that started it for a result. */
    private val stack = mutableListOf<Pair<ActivityController<out Activity>, Intent?>>()
    private val top: Activity get() = stack.last().first.get()
    /** The last request for a result that went outside the app (a picker), with its sender: `pick` answers it. */
    private var outside: Pair<Activity, Intent>? = null
    private val surfaces = mutableSetOf<SurfaceView>()

    @Test
    fun run() {
        // the device's back camera, which the person lets the app use
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = AppDriver.launch().also { stack += it to null }.get()
        shadowOf(app).clearNextStartedActivities() // the launcher's start of the main Activity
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
            val rest = line.substringAfter(' ', "").trim()
            println("# $line")
            try { when (words[0]) {
                "dump" -> windows().forEach {
                    println("## window " + if ((it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) "of ${top.localClassName}" else "over it (dialog, sheet or pop-up)")
                    dump(it, 0)
                }
                "click" -> press(find(words[1]))
                "tap" -> press(showing(rest, "clickable") { it.isClickable })
                "hold" -> showing(rest, "long-clickable") { it.isLongClickable }.let { it.performLongClick(); AppDriver.idle() }
                "text" -> { views(find(words[1])).filterIsInstance<EditText>().first().setText(words.getOrElse(2) { "" }); AppDriver.idle() }
                "menu" -> shadowOf(top).clickMenuItem(id(words[1]))
                "home" -> shadowOf(top).clickMenuItem(android.R.id.home)
                // the back key goes to the topmost window: a dialog or sheet closes, an Activity goes back
                "back" -> windows().first().let { w -> listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { w.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) } }
                "photo" -> { ScanJobsTest.CardCamera.picture = File(rest).readBytes(); press(find("lay_manual_photo")) }
                "pick" -> { val (sender, request) = outside ?: error("nothing asks for a picture"); outside = null
                    shadowOf(sender).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(rest).absoluteFile))) }
                "link" -> Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE)
                    .let { open(it.setComponent(it.resolveActivity(app.packageManager) ?: error("no Activity takes $rest")), null) }
                "wait" -> { val ms = words.getOrNull(1)?.toLong() ?: 2000; val end = System.currentTimeMillis() + ms; AppDriver.waitUntil(ms + 5000) { follow(); System.currentTimeMillis() > end } }
                "shot" -> shot(top, File(words.getOrElse(1) { "target/screenshots/app.png" }))
                "toast" -> println("toast: ${ShadowToast.getTextOfLatestToast()}")
                "quit", "exit" -> break
                else -> println("unknown command: ${words[0]}")
            }; follow() } catch (e: Throwable) { println("error: $e") }
            if (stack.isEmpty()) { println("# the app has closed"); break }
        }
    }

    /** The host's part after each step: the app's started Activities come up, finished ones go, with their results. */
    private fun follow() {
        AppDriver.idle()
        while (stack.isNotEmpty()) {
            val started = shadowOf(app).nextStartedActivityForResult
            if (started != null) {
                shadowOf(app).nextStartedActivity // the same start, in the plain list
                open(started.intent, started.intent.takeIf { started.requestCode >= 0 })
            } else if (top.isFinishing) {
                val (done, request) = stack.removeAt(stack.lastIndex)
                done.pause().stop().destroy()
                if (stack.isEmpty()) return
                if (request != null) shadowOf(top).receiveResult(request, shadowOf(done.get()).resultCode, shadowOf(done.get()).resultIntent)
                stack.last().first.resume()
                println("# back to ${top.localClassName}")
            } else break
            AppDriver.idle()
        }
        // the device makes the surface of a shown SurfaceView (the scan screen's camera preview)
        windowViews().filterIsInstance<SurfaceView>().filter { it.isShown && surfaces.add(it) }
            .forEach { shadowOf(it).fakeSurfaceHolder.let { h -> h.callbacks.toList().forEach { c -> c.surfaceCreated(h) } }; AppDriver.idle() }
    }

    /** Starts [intent] as the system does: the app's own Activities come up (a singleTask one that is there gets it
     *  as a new intent), others are only told; [request] is the Intent when it was started for a result. */
    private fun open(intent: Intent, request: Intent?) {
        val component = intent.component?.takeIf { it.packageName == app.packageName }
        if (component == null) { println("# started outside the app: $intent"); if (request != null) outside = top to request; return }
        val i = stack.indexOfFirst { it.first.get().componentName == component }
        if (i >= 0 && app.packageManager.getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            if (i == stack.lastIndex) { stack[i].first.newIntent(intent); return }
            while (stack.size > i + 1) stack.removeAt(stack.lastIndex).first.pause().stop().destroy()
            stack[i].first.newIntent(intent).resume()
        } else {
            stack.last().first.pause() // covered Activities are paused
            @Suppress("UNCHECKED_CAST")
            stack += Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).setup() to request
        }
        println("# now in ${top.localClassName}")
    }

    /** The windows shown from the top Activity's own window up (its dialogs, sheets and pop-ups), topmost first. */
    private fun windows(): List<View> {
        val all = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList()
        return all.drop(all.indexOf(top.window.decorView).coerceAtLeast(0)).filter { it.isShown }.reversed()
    }

    /** Every view of the shown windows, topmost window first. */
    private fun windowViews() = windows().flatMap { views(it) }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName).takeIf { it != 0 }
        ?: app.resources.getIdentifier(name, "id", "android").takeIf { it != 0 } ?: error("no id $name")

    /** The shown view with that id, in the topmost window that has one. */
    private fun find(name: String): View = id(name).let { id -> shown("#$name") { windowViews().firstOrNull { it.id == id && it.isShown } } }

    /** What [look] finds, once it shows: the app may still be working (up to 10 s). */
    private fun <T : Any> shown(what: String, look: () -> T?): T {
        var found: T? = null
        AppDriver.waitUntil(10000, "$what on screen") { follow(); found = look(); found != null }
        return found!!
    }

    /** The shown view with that [text], or its nearest parent that is [kind] (as [takes] tells). */
    private fun showing(text: String, kind: String, takes: (View) -> Boolean): View =
        shown("\"$text\"") { windowViews().firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == text } }
            .let { v -> generateSequence(v) { it.parent as? View }.firstOrNull(takes) } ?: error("nothing $kind holds \"$text\"")

    private fun press(v: View) { v.performClick(); AppDriver.idle() }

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
