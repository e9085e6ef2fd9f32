/*
 * Robolectric tests drive MainActivity only through its method channel. The `call` helper sends a
 * method name, with an optional argument after a colon, to the handler registered on the stub
 * engine's messenger. It returns whatever that handler passed to success before the call returned.
 * `home` pauses and stops the activity and rewrites the shadow ActivityManager's process and task
 * lists, so the replies checked afterwards see a backgrounded app. `Start` plays a scripted
 * sequence of calls.
 */
package com.elbefen.flutter_trip

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.ComponentName
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun runningForeground() {
        val controller = launch()
        // The reply is true straight after setup and false once home has stopped the activity and
        // cached its process.
        assertEquals(true, call(controller.get(), "runningForeground"))
        home(controller)
        assertEquals(false, call(controller.get(), "runningForeground"))
    }

    @Test
    fun rouseApp() {
        val controller = launch()
        assertEquals(false, call(controller.get(), "rouseApp"))
        home(controller)
        assertEquals(true, call(controller.get(), "rouseApp"))
        // The sleep gives the restart time to happen before the test checks that the next started
        // activity is this same activity.
        Thread.sleep(3000)
        assertEquals(controller.get().componentName, shadowOf(controller.get()).nextStartedActivity.component)
    }

    @Test
    fun killBackground() {
        val activity = launch().get()
        // System.exit becomes a SecurityException carrying the status, so the test process
        // survives and can check for status 0; every other permission check is let through.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            assertEquals("exit 0", assertThrows(SecurityException::class.java) { call(activity, "killBackground") }.message)
        } finally {
            // Restored even on failure so later tests are not left with exit blocked.
            System.setSecurityManager(null)
        }
    }

    @Test
    fun rxErrorHandler() {
        launch()
        // The handler is read only after launch, and the `!!` fails if none was installed by then.
        val handler = RxJavaPlugins.getErrorHandler()!!
        // An undeliverable BLE disconnect must be swallowed, while any other undeliverable cause
        // must be rethrown.
        handler.accept(UndeliverableException(BleDisconnectedException("00:11:22:33:44:55")))
        assertThrows(UndeliverableException::class.java) { handler.accept(UndeliverableException(IOException())) }
    }

    /** Not this app's process or task; a task with no top activity ends the search. */
    @Test
    fun otherProcessesAndTasks() {
        val first = launch()
        shadowOf(first.get().getSystemService(ActivityManager::class.java)).setProcesses(listOf(
                RunningAppProcessInfo("other", 1, null).also { it.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND }))
        assertEquals(false, call(first.get(), "runningForeground"))
        home(first, ComponentName("other", "Other"))
        assertEquals(true, call(first.get(), "rouseApp"))
        val second = launch()
        home(second, null, second.get().componentName)
        assertEquals(true, call(second.get(), "rouseApp"))
        Thread.sleep(3000)
        // Neither the other app's task nor the task listed after a null top led to an activity
        // start on the first activity.
        assertNull(shadowOf(first.get()).nextStartedActivity)
    }
}

/** The start (see README). */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val controller = launch()
        // The property holds comma-separated words, such as `home,rouseApp`, and getProperty gives
        // null when it is unset, which throws here.
        for (word in System.getProperty("calls").split(',')) {
            when (word) {
                "home" -> home(controller)
                "bleError" -> RxJavaPlugins.onError(BleDisconnectedException("00:11:22:33:44:55"))
                "error" -> RxJavaPlugins.onError(IOException("not a BleException"))
                else -> println("$word -> " + (call(controller.get(), word) ?: "no reply"))
            }
        }
        Thread.sleep(2000)
        println("started: " + shadowOf(controller.get()).nextStartedActivity)
    }
}

fun launch(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // setup runs create through resume, so onCreate has built the engine before any call.
    return Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
}

/** The Home key: the activity stops, its process leaves the foreground, its task is listed. */
fun home(controller: ActivityController<MainActivity>,
         vararg tops: ComponentName? = arrayOf(controller.get().componentName)) {
    // By default tops holds just this activity's own component, and a null entry lists a task with
    // no top activity.
    val activity = controller.pause().stop().get()
    val activityManager = shadowOf(activity.getSystemService(ActivityManager::class.java))
    activityManager.setProcesses(listOf(RunningAppProcessInfo(activity.applicationInfo.processName, 1, null)
            .also { it.importance = RunningAppProcessInfo.IMPORTANCE_CACHED }))
    // One task is listed for each entry, in the order given.
    activityManager.setTasks(tops.map { top -> ActivityManager.RunningTaskInfo().also { it.topActivity = top } })
}

fun call(activity: MainActivity, call: String): Any? {
    // With limit 2 only the first colon splits, so `m:a:b` gives method `m` and argument `a:b`.
    val words = call.split(':', limit = 2)
    var reply: Any? = null
    activity.flutterEngine!!.dartExecutor.invokeMethod("com.elbefen.flutter_trip/methodChannel",
            words[0], words.getOrNull(1)) { reply = it }
    // This stays null if no handler is registered for the channel or the handler answers later.
    return reply
}
