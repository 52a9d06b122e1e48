package com.welrinix.cards

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.welrinix.cards.ui.screens.cards.Activity
import com.welrinix.cards.ui.screens.fullscreen.StartActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer

/** Starts the app as the launcher does, against the stand-in server, and waits for what it does. */
object AppDriver {

    /** The launcher's StartActivity hands over to the main Activity; that one is returned, resumed. */
    fun launch(): ActivityController<Activity> {
        StubServer.ensureStarted()
        // a launch stands for a new process, but the sandbox (and DataRepository) outlives a test
        com.welrinix.cards.data.repository.DataRepository.hasNavigatedToOnboarding = false
        com.welrinix.cards.data.repository.DataRepository.justSavedCardId = null
        // as on a device, the app's process is named after its package (WorkManager schedules only in that process)
        org.robolectric.RuntimeEnvironment.getApplication().let { it.applicationInfo.processName = it.packageName }
        val start = Robolectric.buildActivity(StartActivity::class.java).setup()
        val next = shadowOf(start.get()).nextStartedActivity
        return Robolectric.buildActivity(Activity::class.java, next).setup()
    }

    /** Runs the main looper while background work (network, Room) goes on, until [done] holds. */
    fun waitUntil(timeoutMs: Long = 15000, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(25)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The fragments on screen, nested ones included. */
    fun fragments(activity: FragmentActivity): List<Fragment> {
        fun walk(list: List<Fragment>): List<Fragment> = list.flatMap { listOf(it) + walk(it.childFragmentManager.fragments) }
        return walk(activity.supportFragmentManager.fragments)
    }

    inline fun <reified T : Fragment> fragment(activity: FragmentActivity): T? =
        fragments(activity).filterIsInstance<T>().firstOrNull { it.isResumed }

    fun view(activity: android.app.Activity, idName: String): View {
        val id = activity.resources.getIdentifier(idName, "id", activity.packageName)
        require(id != 0) { "no id $idName" }
        return activity.findViewById(id) ?: error("no view with id $idName on screen")
    }

    fun click(activity: android.app.Activity, idName: String) { view(activity, idName).performClick(); idle() }

    fun type(activity: android.app.Activity, idName: String, text: String) { (view(activity, idName) as TextView).text = text; idle() }
}

/** Calls the stand-in server over HTTP as the app does (`Device` header, form or JSON bodies), to set up a test. */
object ServerApi {
    fun call(method: String, path: String, token: String?, json: String? = null, form: Map<String, String>? = null): String {
        val conn = java.net.URL("http://localhost:${StubServer.port}/api/v1/u/$path").openConnection() as java.net.HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Device", token ?: "<<null>>")
        val body = json ?: form?.entries?.joinToString("&") { (k, v) -> k + "=" + java.net.URLEncoder.encode(v, "UTF-8") }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", if (json != null) "application/json" else "application/x-www-form-urlencoded")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        check(conn.responseCode in 200..299) { "$method $path: HTTP ${conn.responseCode}" }
        return conn.inputStream.use { String(it.readBytes()) }
    }

    /** A registered device whose user logged in by e-mail code; returns its device token. */
    fun loggedInDevice(email: String): String {
        StubServer.ensureStarted()
        val token = call("POST", "devices", null, "{}")
        call("POST", "user", token, form = mapOf("type" to "0", "key" to email))
        call("POST", "user/confirm", token, form = mapOf("code" to stubserver.ServerState.loginCode(email)!!))
        return token
    }
}
