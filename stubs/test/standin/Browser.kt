/*
 * Stand-in browser for Robolectric runs: a plain program of this project's own, not any real
 * browser. install puts its package into the package manager, with a view activity for links and,
 * per run, a Custom Tabs service with or without the Trusted Web Activity category, and hands the
 * service's binder to a bind for that package. The service keeps the session, answers validation
 * as the run says, opens a message channel when asked and passes what the app posts to the page.
 * The page says only what the run gives it through say and event.
 */
package standin

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import org.robolectric.Shadows.shadowOf

class Browser(
    /** A package of its own for each browser, as the app's Bridge outlives a test. */
    val pkg: String = "org.example.browser" + ++installed,
    /** Whether a Custom Tabs service is installed, and whether it offers Trusted Web Activities. */
    private val customTabs: Boolean = true,
    private val twa: Boolean = true,
    /** Link schemes the view activity takes; without https, opening the page fails. */
    private val schemes: List<String> = listOf("http", "https"),
) {
    /** What the app posted to the page, in order. */
    val posted = mutableListOf<String>()
    /** Origins the app asked message channels for, in order. */
    val channelRequests = mutableListOf<Uri>()
    /** Origins the app asked to be validated, in order. */
    val validations = mutableListOf<Uri>()

    /** The answer to a validation. */
    var acceptOrigin = true
    /** False: no session is granted, so a bind gives none. */
    var grantsSessions = true
    /** True: the page is gone, and a post answers with a messaging error. */
    var pageGone = false

    private var session: CustomTabsSessionToken? = null
    private var channelOpen = false

    val service = object : CustomTabsService() {
        override fun warmup(flags: Long) = true

        override fun newSession(token: CustomTabsSessionToken): Boolean {
            if (grantsSessions) session = token
            channelOpen = false
            return grantsSessions
        }

        override fun mayLaunchUrl(token: CustomTabsSessionToken, url: Uri?, extras: Bundle?, others: List<Bundle>?) = true
        override fun extraCommand(name: String, args: Bundle?): Bundle? = null
        override fun updateVisuals(token: CustomTabsSessionToken, bundle: Bundle?) = false
        override fun receiveFile(token: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false

        override fun validateRelationship(token: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?): Boolean {
            validations += origin
            token.callback?.onRelationshipValidationResult(relation, origin, acceptOrigin, null)
            return true
        }

        override fun requestPostMessageChannel(token: CustomTabsSessionToken, origin: Uri): Boolean {
            channelRequests += origin
            channelOpen = true
            token.callback?.onMessageChannelReady(null)
            return true
        }

        override fun postMessage(token: CustomTabsSessionToken, message: String, extras: Bundle?): Int = when {
            !channelOpen -> RESULT_FAILURE_DISALLOWED
            pageGone -> RESULT_FAILURE_MESSAGING_ERROR
            else -> RESULT_SUCCESS.also { posted += message }
        }
    }

    fun install(context: Context): Browser {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(pkg.toByteArray()))) }
        })
        val view = ComponentName(pkg, "$pkg.View")
        pm.addActivityIfNotPresent(view)
        pm.addIntentFilterForActivity(view, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            schemes.forEach { addDataScheme(it) }
        })
        if (!customTabs) return this
        val tabs = ComponentName(pkg, "$pkg.CustomTabs")
        pm.addServiceIfNotPresent(tabs)
        pm.addIntentFilterForService(tabs, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).apply {
            if (twa) addCategory(CustomTabsService.TRUSTED_WEB_ACTIVITY_CATEGORY)
        })
        val bind = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(pkg)
        val app = shadowOf(context.applicationContext as Application)
        app.setComponentNameAndServiceForBindServiceForIntent(bind, tabs, service.onBind(bind))
        // As on Android, unbinding does not call onServiceDisconnected.
        app.setUnbindServiceCallsOnServiceDisconnected(false)
        return this
    }

    companion object {
        private var installed = 0
    }

    /** The page sends [message] to the app. */
    fun say(message: String) = session!!.callback!!.onPostMessage(message, null)

    /** The tab reports a navigation or tab event. */
    fun event(navigationEvent: Int) = session!!.callback!!.onNavigationEvent(navigationEvent, null)
}
