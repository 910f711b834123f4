/*
 * Decides at launch which page to open and how. The intent's link goes through StartUrl.pick,
 * TwaProviderPicker chooses a provider, and the page opens as a Trusted Web Activity, a Custom Tab
 * or a plain browser view. Each step falls back to the next one when it fails. The launched flag
 * is shared by every path: the launch methods set it, showFallback clears it, it survives
 * recreation through the saved state, and onResume reads it to finish the activity when the user
 * comes back. On first run on Android 13 or later, the notification permission is asked first, and
 * the launch then happens from the permission callback.
 */
package com.pelnezo.home

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsSession
import androidx.browser.trusted.Token
import androidx.browser.trusted.TrustedWebActivityIntentBuilder
import com.google.androidbrowserhelper.trusted.PrefUtils
import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore
import com.google.androidbrowserhelper.trusted.TwaProviderPicker
import com.pelnezo.home.bridge.Bridge

/**
 * Opens the start page in a Trusted Web Activity, a Custom Tab or the browser, depending on the
 * provider found. When nothing can be launched it shows a fallback view with a retry.
 */
class LauncherActivity : Activity() {

    /**
     * True once a launch call has returned without throwing. It is saved in onSaveInstanceState,
     * so a recreated activity finishes instead of launching the page a second time.
     */
    private var launched = false
    /**
     * Set by onNewIntent and cleared by onRestart, so onResume can tell that the return to this
     * activity came with a fresh link that launchPage has already handled.
     */
    private var newIntentSinceRestart = false
    /**
     * Set only in onRestart and consumed in onResume, so the finish check runs only on a return
     * from the stopped state, never on the first resume after onCreate.
     */
    private var restarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        launched = savedInstanceState?.getBoolean(STATE_LAUNCHED, false) ?: false

        // The retry button reruns the whole pick-and-launch path with the current intent, so a
        // provider installed after the fallback appeared can still be used.
        findViewById<View>(R.id.retry).setOnClickListener { launchPage() }

        if (launched) {
            // Restored after the page was already launched; don't launch it again.
            finish()
            return
        }
        // Relaunches are not counted as an open.
        if (!intent.getBooleanExtra(Bridge.EXTRA_RELAUNCH, false)) Bridge.opened()
        // True only when no ask has been recorded yet and the runtime permission is still missing;
        // otherwise the launch goes on at once.
        if (needsNotificationAsk()) {
            // Ask once; the page is launched after the answer, either way.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
            return
        }
        launchPage()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Needed before launchPage, which reads the link from intent; without it the previous link
        // would be opened again.
        setIntent(intent)
        if (!intent.getBooleanExtra(Bridge.EXTRA_RELAUNCH, false)) Bridge.opened()
        newIntentSinceRestart = true
        launchPage()
    }

    override fun onRestart() {
        super.onRestart()
        // Tracks whether a new intent arrives between this restart and the next resume.
        restarted = true
        newIntentSinceRestart = false
    }

    override fun onResume() {
        super.onResume()
        // Back from the launched page: finish, unless a new intent arrived meanwhile or the
        // fallback view is showing.
        if (restarted) {
            restarted = false
            if (!newIntentSinceRestart && launched &&
                findViewById<View>(R.id.fallback).visibility != View.VISIBLE
            ) finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_LAUNCHED, launched)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are ignored. The answer never blocks the launch, because launchPage
        // runs whether or not the permission was granted.
        if (requestCode != REQUEST_NOTIFICATIONS) return
        markNotificationAsked()
        // An empty result array, as when the request is interrupted, counts as not granted.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        Log.i(TAG, "notification permission ${if (granted) "granted" else "not granted"}")
        launchPage()
    }

    private fun needsNotificationAsk(): Boolean {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        if (prefs.getBoolean(KEY_NOTIFICATIONS_ASKED, false)) return false
        // Version 33 is the first with the POST_NOTIFICATIONS runtime permission, so earlier
        // versions go straight to marking the ask as done.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return true
        // Pre-13, or already granted: mark asked so no ask happens later.
        markNotificationAsked()
        return false
    }

    private fun markNotificationAsked() {
        // commit writes synchronously, so the flag is stored before the page launches and a quick
        // restart won't ask again. The same fact is also recorded through PrefUtils for
        // androidbrowserhelper.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_NOTIFICATIONS_ASKED, true).commit()
        PrefUtils.setHasRequestedNotificationPermission(this)
    }

    private fun launchPage() {
        // A link that fails the checks is replaced by the start URL. A null intent or a null data
        // string also yields the start URL.
        val url = StartUrl.pick(intent?.dataString)
        // A fallback left from an earlier failure is hidden; showFallback shows it again if this
        // launch fails too, so onResume can finish after a launch that worked.
        findViewById<View>(R.id.fallback).visibility = View.GONE
        val uri = Uri.parse(url)
        val result = TwaProviderPicker.pickProvider(packageManager)
        val pkg = result.provider

        Log.i(TAG, "provider $pkg mode ${result.launchMode}")

        // No provider means nothing can show the page, so the fallback view with its retry button
        // appears.
        if (pkg == null) {
            showFallback()
            return
        }

        when (result.launchMode) {
            TwaProviderPicker.LaunchMode.CUSTOM_TAB -> launchCustomTab(uri, pkg, null)
            TwaProviderPicker.LaunchMode.TRUSTED_WEB_ACTIVITY -> {
                // Bind for a session; without one, fall back to a Custom Tab.
                Bridge.bind(this, pkg) { session ->
                    if (session == null) {
                        launchCustomTab(uri, pkg, null)
                    } else {
                        // The TWA launch is handed to Bridge together with a wait of
                        // VALIDATION_WAIT_MS, which is 4000 ms.
                        Bridge.launchAfterValidation({ launchTwa(uri, session, pkg) }, VALIDATION_WAIT_MS)
                    }
                }
            }
            // Browser
            else -> {
                try {
                    // setPackage keeps the view in the picked browser. If that package can't
                    // handle it, ActivityNotFoundException leads to the fallback view.
                    startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(pkg))
                    launched = true
                } catch (e: ActivityNotFoundException) {
                    showFallback()
                }
            }
        }
    }

    private fun launchTwa(uri: Uri, session: CustomTabsSession, pkg: String) {
        // Remember the provider's token.
        val token = Token.create(pkg, packageManager)
        // A null token is simply not stored, and the launch still goes ahead.
        if (token != null) SharedPreferencesTokenStore(this).store(token)
        try {
            TrustedWebActivityIntentBuilder(uri)
                .setDefaultColorSchemeParams(colors())
                .build(session)
                .launchTrustedWebActivity(this)
            launched = true
        } catch (e: RuntimeException) {
            Log.w(TAG, "TWA launch failed: ${e.javaClass.simpleName}")
            launchCustomTab(uri, pkg, session)
        }
    }

    private fun launchCustomTab(uri: Uri, pkg: String, session: CustomTabsSession?) {
        try {
            // A bound session is reused when there is one, else a plain builder is used. Both get
            // the same colors.
            val b = if (session == null) CustomTabsIntent.Builder() else CustomTabsIntent.Builder(session)
            b.setDefaultColorSchemeParams(colors())
            val t = b.build()
            // Pin the tab to the chosen provider.
            t.intent.setPackage(pkg)
            t.launchUrl(this, uri)
            launched = true
        } catch (e: ActivityNotFoundException) {
            showFallback()
        }
    }

    private fun colors(): CustomTabColorSchemeParams = colors(this)

    private fun showFallback() {
        // Clearing launched keeps onResume from finishing while the fallback shows, and makes a
        // recreated activity launch again instead of finishing.
        launched = false
        findViewById<View>(R.id.fallback).visibility = View.VISIBLE
    }

    companion object {
        private const val TAG = "HomeLauncher"
        private const val STATE_LAUNCHED = "launched"
        private const val REQUEST_NOTIFICATIONS = 1
        private const val VALIDATION_WAIT_MS = 4000L
        /**
         * Public, unlike the other constants, so the preferences file and its key can be used
         * outside this class.
         */
        const val PREFS = "home_shell"
        const val KEY_NOTIFICATIONS_ASKED = "notifications_asked"

        /** Toolbar, navigation bar and its divider all in the canvas color. */
        fun colors(ctx: Context): CustomTabColorSchemeParams {
            // Read from resources through the given context, and used for both TWA and Custom Tab
            // launches through the private colors() overload.
            val toolbar = ctx.getColor(R.color.canvas)
            return CustomTabColorSchemeParams.Builder()
                .setToolbarColor(toolbar)
                .setNavigationBarColor(toolbar)
                .setNavigationBarDividerColor(toolbar)
                .build()
        }
    }
}
