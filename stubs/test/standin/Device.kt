/*
 * Plays the Android device for Robolectric runs: starts the activity that the app's manifest names
 * for the launcher's MAIN/LAUNCHER intent, with a link as a VIEW intent when one is given, runs the
 * main looper, and tells what the app then opened.
 */
package standin

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.TrustedWebUtils
import com.pelnezo.home.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object Device {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The launcher's intent for the app, or, for a link, a VIEW intent to the same activity. */
    fun intentFor(link: String?): Intent {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return if (link == null) launcher else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setComponent(launcher.component)
    }

    @Suppress("UNCHECKED_CAST")
    fun start(link: String? = null): ActivityController<Activity> {
        val intent = intentFor(link)
        val activity = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activity, intent).setup().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The last thing the app opened, or that the fallback screen shows. */
    fun opened(activity: Activity): String {
        val i = shadowOf(app).nextStartedActivity
            ?: return if (activity.findViewById<View>(R.id.fallback).visibility == View.VISIBLE)
                "fallback screen shows" else "nothing opened"
        val kind = when {
            i.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false) -> "trusted web activity"
            i.hasExtra(CustomTabsIntent.EXTRA_SESSION) -> "custom tab"
            else -> "plain view"
        }
        return "$kind: ${i.action} ${i.dataString} package=${i.`package`}"
    }
}
