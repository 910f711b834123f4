/*
 * Checks how LauncherActivity opens the start page depending on what the installed Browser offers:
 * a Trusted Web Activity, then a Custom Tab, then a plain VIEW intent, and otherwise its own
 * fallback screen. Each test installs a Browser into the Robolectric package manager, starts the
 * activity with Device.start and reads the launched intent through started(). Further tests cover
 * deep links, a one-time notification permission request and finishing instead of launching a
 * second time.
 */
package com.pelnezo.home

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.TrustedWebUtils
import androidx.browser.trusted.Token
import com.google.androidbrowserhelper.trusted.PrefUtils
import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Browser
import standin.Device

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    private val app = Device.app

    /**
     * Takes the next recorded activity start off the shadow application's queue, so successive
     * calls see successive launches.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /**
     * With the permission already granted the launcher goes straight to the page; the notification
     * test denies it again to force the request.
     */
    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun opensTrustedWebActivityAndStoresToken() {
        // Browser defaults offer Custom Tabs with the Trusted Web Activity category and grant
        // sessions, so this is the full TWA path.
        val b = Browser().install(app)
        Device.start()
        val i = started()
        assertTrue(i.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false))
        assertEquals("https://home.example/", i.dataString)
        assertEquals(b.pkg, i.`package`)
        // The origin sent for validation has no trailing slash, while the launched data above
        // does.
        assertEquals(listOf(Uri.parse("https://home.example")), b.validations)
        // Serialized bytes are compared because the stored token must match one built from the
        // same package and signature.
        assertArrayEquals(Token.create(b.pkg, app.packageManager)!!.serialize(), SharedPreferencesTokenStore(app).load()!!.serialize())
    }

    @Test
    fun opensCustomTabWithoutTwaOrWithoutSession() {
        // Two routes to a Custom Tab: a service without the TWA category, then a TWA-capable
        // service that refuses sessions; the second install adds another package and the launch is
        // expected to go to it.
        val a = Browser(twa = false).install(app)
        Device.start()
        assertCustomTab(started(), a.pkg)
        val b = Browser().apply { grantsSessions = false }.install(app)
        Device.start()
        assertCustomTab(started(), b.pkg)
    }

    /**
     * A Custom Tab carries EXTRA_SESSION without the TWA extra. The toolbar colour defaults to 0
     * when missing, so a missing extra fails unless canvas is 0.
     */
    private fun assertCustomTab(i: Intent, pkg: String) {
        assertTrue(i.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertFalse(i.hasExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY))
        assertEquals(pkg, i.`package`)
        assertEquals(app.getColor(R.color.canvas), i.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
    }

    @Test
    fun opensPlainBrowserWithoutCustomTabs() {
        // Only the view activity is registered, so there is no service to bind.
        val b = Browser(customTabs = false).install(app)
        Device.start()
        val i = started()
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://home.example/", i.dataString)
        assertEquals(b.pkg, i.`package`)
        assertFalse(i.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test
    fun showsFallbackAndRetries() {
        // No browser is installed, so nothing can take the link and the fallback must show.
        val activity = Device.start().get()
        val fallback = activity.findViewById<View>(R.id.fallback)
        assertEquals(View.VISIBLE, fallback.visibility)
        assertTrue(fallback.isShown)
        val retry = activity.findViewById<Button>(R.id.retry)
        assertEquals(app.getString(R.string.try_again), retry.text.toString())
        // Reads the text of every direct child of the fallback; the cast holds only while each
        // child is a TextView, which includes the Button.
        val texts = (0 until (fallback as ViewGroup).childCount).map { (fallback.getChildAt(it) as TextView).text.toString() }
        assertTrue(app.getString(R.string.no_browser) in texts)
        assertNull(shadowOf(app).nextStartedActivity)

        // The browser arrives after the fallback shows; retry must launch it from the same
        // activity without a restart.
        val b = Browser(customTabs = false).install(app)
        retry.performClick()
        assertEquals(b.pkg, started().`package`)
    }

    @Test
    fun showsFallbackWhenTheBrowserCannotOpenThePage() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // matches, so a browser taking only http cannot open the https page.
        shadowOf(app).checkActivities(true)
        Browser(customTabs = false, schemes = listOf("http")).install(app)
        val activity = Device.start().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fallback).visibility)
    }

    @Test
    fun deepLinksKeepTheirPathOnlyUnderTheStartUrl() {
        Browser(customTabs = false).install(app)
        // A link on the start origin keeps path, query and fragment unchanged.
        val c = Device.start("https://home.example/notes/7?tab=a#top")
        assertEquals("https://home.example/notes/7?tab=a#top", started().dataString)
        // A link on another host, delivered to the running activity, opens the plain start URL
        // instead.
        c.newIntent(Device.intentFor("https://elsewhere.example/notes/7"))
        assertEquals("https://home.example/", started().dataString)
        c.newIntent(Device.intentFor("https://home.example/inbox"))
        assertEquals("https://home.example/inbox", started().dataString)
    }

    @Test
    fun asksForNotificationsOnceThenLaunches() {
        // Denied, so the first start must ask before launching.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Browser(customTabs = false).install(app)
        val activity = Device.start().get()
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.requestedPermissions.toList())
        // The one start recorded here is the permission request, not the page.
        assertNotEquals(Intent.ACTION_VIEW, started().action)
        assertNull(shadowOf(app).nextStartedActivity)

        // Even a denial launches the page; only the asking has to happen first.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("https://home.example/", started().dataString)
        assertTrue(app.getSharedPreferences(LauncherActivity.PREFS, 0).getBoolean(LauncherActivity.KEY_NOTIFICATIONS_ASKED, false))
        assertTrue(app.getSharedPreferences(PrefUtils.PREFS, 0).getBoolean(PrefUtils.KEY_NOTIFICATION_PERMISSION_REQUESTED, false))

        // Permission is still denied, yet the saved flags make this start launch at once without
        // asking.
        Device.start()
        assertEquals("https://home.example/", started().dataString)
    }

    @Test
    fun finishesInsteadOfLaunchingTwice() {
        Browser(customTabs = false).install(app)
        val c = Device.start()
        started()
        // Bringing the same instance back to the foreground after its launch makes it finish
        // rather than open the page again.
        c.pause().stop().restart().resume()
        assertTrue(c.get().isFinishing)

        val d = Device.start()
        started()
        // A recreated instance, built with saved state, also finishes, and nothing new is started.
        d.recreate()
        assertTrue(d.get().isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
