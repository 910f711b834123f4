/*
 * Runs the Bridge against a Browser whose Custom Tabs service records what the app validates, asks
 * for and posts. Page messages go in through say, and pass advances the main looper in virtual
 * time to fire delayed retries. The Before step installs a Bridge.Observer that appends each
 * inbound message's type, or its reject reason, to inbound, so tests can check accepts and drops
 * in order. The tests cover the hello handshake and its retries, app_info and open_settings
 * requests, malformed or replayed input, reopening the channel after navigation, relaunch limits
 * and validation retries.
 */
package com.pelnezo.home.bridge

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import androidx.browser.customtabs.CustomTabsCallback
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.Browser
import standin.Device
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app = Device.app
    private val inbound = mutableListOf<String?>()
    private lateinit var browser: Browser
    private lateinit var launcher: ActivityController<*>

    @Before
    fun observe() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Assigned afresh before every test so the recorder belongs to this test's list.
        Bridge.observer = object : Bridge.Observer {
            // An accepted message has a type and no reason; a dropped one has a reason and a null
            // type.
            override fun onInbound(type: String?, reject: String?) { inbound += type ?: reject }
            override fun onOutgoing(message: String, result: Int) {}
        }
    }

    /**
     * Discards the launch itself so drainStarted later returns only what the Bridge starts.
     */
    private fun open(b: Browser = Browser()) {
        browser = b.install(app)
        launcher = Device.start()
        drainStarted()
    }

    /**
     * Pulls queued starts until the queue returns null, emptying it.
     */
    private fun drainStarted() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Uses the newest hello, since a reopened channel posts a fresh one.
     */
    private fun session() = JSONObject(browser.posted.last { JSONObject(it).getString("type") == "hello" }).getString("session")

    /**
     * extra is spliced raw inside the object, so it must begin with a comma; Device.idle runs the
     * queued handling.
     */
    private fun say(type: String, n: Int, extra: String = "", session: String = session()) {
        browser.say("""{"v":1,"type":"$type","session":"$session","n":$n$extra}""")
        Device.idle()
    }

    @Test
    fun helloOnChannelReadyRetriedEvery3sFourTimes() {
        open()
        assertEquals(listOf(Uri.parse("https://home.example")), browser.channelRequests)
        val hello = JSONObject(browser.posted.single())
        assertEquals(1, hello.getInt("v"))
        assertEquals("hello", hello.getString("type"))
        assertEquals("home", hello.getString("app"))
        assertEquals(32, hello.getString("session").length)
        assertEquals(JSONArray(listOf("app_info", "open_settings")).toString(), hello.getJSONArray("capabilities").toString())
        // At 2.9 s no retry has fired yet.
        pass(2_900)
        assertEquals(1, browser.posted.size)
        // 18 s more, to 20.9 s, gives retries at 3, 6, 9 and 12 s and none after: 1 + 4 = 5 posts.
        repeat(6) { pass(3_000) }
        assertEquals(5, browser.posted.size)
    }

    @Test
    fun answersAppInfoAndStopsHello() {
        open()
        // Disabling notifications is what makes notifications_allowed false below.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        say("app_info_request", 1)
        val info = JSONObject(browser.posted.last())
        assertEquals("app_info", info.getString("type"))
        assertEquals(session(), info.getString("session"))
        assertEquals("1.0.0", info.getString("version_name"))
        assertEquals(1, info.getInt("version_code"))
        assertEquals("com.pelnezo.home", info.getString("package"))
        assertEquals(Build.VERSION.RELEASE, info.getString("android_release"))
        assertEquals(35, info.getInt("sdk_int"))
        assertEquals(Build.MODEL, info.getString("model"))
        assertEquals(false, info.getBoolean("notifications_allowed"))
        // 15 s later only hello and app_info exist, so the answer stopped the hello retries.
        pass(15_000)
        assertEquals(2, browser.posted.size)
    }

    @Test
    fun opensNotificationSettingsNotTooSoon() {
        open()
        say("open_settings", 1, ""","which":"app_notifications"""")
        val settings = drainStarted().single()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // No time passes between the requests, so the second is too_soon; "system" is not an
        // accepted which.
        say("open_settings", 2, ""","which":"app_notifications"""")
        say("open_settings", 3, ""","which":"system"""")
        assertEquals(listOf("open_settings", "too_soon", "bad_which"), inbound)
        assertEquals(emptyList<Intent>(), drainStarted())
    }

    @Test
    fun dropsBadMessages() {
        open()
        // Sent raw because say would add its own n; the duplicate "n" key makes it bad_json.
        browser.say("""{"v":1,"type":"app_info_request","session":"${session()}","n":1,"n":2}""")
        // A wrong session with n 1 is dropped without using up n 1, so the next message with n 1
        // is accepted and only the one after is a replay.
        say("app_info_request", 1, session = "0".repeat(32))
        say("app_info_request", 1)
        say("app_info_request", 1)
        assertEquals(listOf("bad_json", "bad_session", "app_info_request", "replay"), inbound)
        assertEquals(listOf("hello", "app_info"), browser.posted.map { JSONObject(it).getString("type") })
        assertEquals(emptyList<Intent>(), drainStarted())
    }

    @Test
    fun requestsNewChannelAfterNavigationDropsUsedOne() {
        open()
        say("app_info_request", 1)
        // Navigation leaves the used channel behind; no new request is made at once.
        browser.event(CustomTabsCallback.NAVIGATION_STARTED)
        browser.event(CustomTabsCallback.NAVIGATION_FINISHED)
        Device.idle()
        assertEquals(1, browser.channelRequests.size)
        // After 600 ms a second channel is requested and a new hello posted.
        pass(600)
        assertEquals(2, browser.channelRequests.size)
        assertEquals("hello", JSONObject(browser.posted.last()).getString("type"))
    }

    @Test
    fun relaunchesOnMessagingErrorAtMostThreeTimes10sApart() {
        open()
        // From now on every post returns a messaging error, so the hello retry at 3 s fails and
        // triggers a relaunch.
        browser.pageGone = true
        pass(3_000)
        var relaunch = relaunched()!!
        assertEquals(launcher.get().componentName, relaunch.component)
        // Each relaunch intent is delivered back and causes one more validation. Ten seconds later
        // the next relaunch comes only for the first two rounds, so three relaunches are made in
        // all.
        repeat(3) { n ->
            launcher.newIntent(relaunch)
            Device.idle()
            assertEquals(n + 2, browser.validations.size)
            assertNull(relaunched())
            pass(10_000)
            if (n < 2) relaunch = relaunched()!! else assertNull(relaunched())
        }
    }

    /**
     * Other starts in the drained batch are thrown away.
     */
    private fun relaunched() = drainStarted().find { it.getBooleanExtra(Bridge.EXTRA_RELAUNCH, false) }

    @Test
    fun retriesRefusedValidationAfter2sThen5s() {
        // Refused validation is retried 2 s later and then 5 s after that, at 7 s in all; no
        // channel is ever requested.
        open(Browser().apply { acceptOrigin = false })
        assertEquals(1, browser.validations.size)
        pass(2_000)
        assertEquals(2, browser.validations.size)
        // 6.9 s in, still two attempts; the third comes at exactly 7 s.
        pass(4_900)
        assertEquals(2, browser.validations.size)
        pass(100)
        assertEquals(3, browser.validations.size)
        assertEquals(emptyList<Uri>(), browser.channelRequests)
    }
}
