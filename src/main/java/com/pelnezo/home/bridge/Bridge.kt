/*
 * Keeps one Custom Tabs session bound to a browser's service, validates a use-as-origin
 * relationship for a fixed https origin, and then opens a postMessage channel to the page in the
 * tab. Control runs from bind to the service connection and validateRelationship, then through the
 * callback's validation result to requestChannel, then through onMessageChannelReady to sendHello,
 * and finally to handleInbound once the page answers. All mutable state is guarded by this
 * object's monitor, while the timers (validation retries, hello retries, rechannel, held relaunch)
 * run on the main-thread Handler; calls into the browser are made outside the lock. When the
 * channel breaks and cannot be restored in place, relaunch restarts the page through
 * LauncherActivity, bounded by RelaunchGuard. The pending launch in launchAfterValidation is
 * released by a validation result, so bind is expected to run first.
 */
package com.pelnezo.home.bridge

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.app.NotificationManagerCompat

import com.pelnezo.home.LauncherActivity

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the Custom Tabs Service channel, validates the relationship, ferries PostMessages.
 */
object Bridge {

    /** Intent extra marking a launch made by [relaunch] to restore the channel. */
    const val EXTRA_RELAUNCH = "com.pelnezo.home.RELAUNCH"

    private const val TAG = "HomeBridge"

    /** Delays between validation retries; the array length caps the number of retries. */
    private val VALIDATION_RETRY_MS = longArrayOf(2_000, 5_000, 10_000, 20_000)

    /**
     * Counts retransmits after the first hello. With 3000 ms spacing, at most five hellos go out
     * per fresh budget, and the last check falls about 15 s after the first send.
     */
    const val HELLO_MAX_RETRIES = 4

    /** Spacing between hello retransmits. */
    const val HELLO_RETRY_MS = 3_000L

    /** Delay before requesting a new channel after a used one was dropped by a navigation. */
    const val RECHANNEL_DELAY_MS = 600L

    const val RELAUNCH_MIN_INTERVAL_MS = 10_000L

    /**
     * Parsed on each read. It serves as the validated origin, as both source and target of the
     * channel request, and as the reference that sameOrigin checks validation results against.
     */
    val origin: Uri
        get() = Uri.parse("https://home.example")

    /** Notified of every inbound page message (or its rejection) and every outgoing message. */
    interface Observer {
        // Accepted messages give their kind with reject null. Messages the parser rejects give a
        // null type and the parser's reject reason.
        fun onInbound(type: String?, reject: String?)
        // result is postMessage's return value, or RESULT_FAILURE_DISALLOWED when no ready channel
        // existed. Failed sends are reported too.
        fun onOutgoing(message: String, result: Int)
    }

    /** Receives the bound session, or null when binding failed. */
    fun interface SessionCallback {
        fun onSession(session: CustomTabsSession?)
    }

    /**
     * Volatile because handleInbound and sendRaw read it without holding the lock.
     */
    @Volatile
    var observer: Observer? = null

    /**
     * Replaced on every service connection, and cleared on disconnect and on unbind.
     */
    private var session: CustomTabsSession? = null
    /**
     * Kept so unbindLocked can unbind it later. It is null when binding was refused.
     */
    private var connection: CustomTabsServiceConnection? = null
    /**
     * Application context from bind or the test hook. Unbinding, relaunch and message handling
     * need it, and it is never set back to null.
     */
    private var app: Context? = null
    /**
     * bind reuses the existing session only when the same package is passed again.
     */
    private var providerPackage: String? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Latest relationship result for the origin. It is cleared whenever a session is created,
     * dropped or validated again.
     */
    private var validated = false
    /**
     * Set only by onMessageChannelReady and the test hook. It is cleared on navigation away from a
     * used channel, on a messaging error, on disconnect and on unbind.
     */
    private var channelReady = false
    /**
     * True from a channel request until the channel is dropped. It keeps onPageLoaded and the
     * retries from requesting a second channel while one is in flight.
     */
    private var channelRequested = false
    /**
     * Index into VALIDATION_RETRY_MS. Only bind resets it, so retries exhausted in one bind stay
     * exhausted until the next.
     */
    private var validationRetries = 0

    /** True once the page has sent a valid message over the current channel. */
    private var channelUsed = false

    /** A navigation dropped a used channel; request a new one once the page has loaded. */
    private var needRechannel = false

    /** True while the tab is hidden: validation retries are deferred meanwhile. */
    private var tabHidden = false

    /** A validation retry came due while hidden; run it the moment the tab comes back. */
    private var retryDeferred = false

    /** Relaunch the page the next time the tab is shown. */
    private var relaunchOnShow = false

    /** Bounds the relaunch loop when the channel is broken in a way a reload cannot fix. */
    private val relaunches = RelaunchGuard()

    /**
     * Launch held by launchAfterValidation. runPendingLaunch takes it and clears it, so it runs at
     * most once.
     */
    private var pendingLaunch: Runnable? = null

    /**
     * Volatile because handleInbound writes it outside the lock, while helloRetry reads it inside
     * the lock.
     */
    @Volatile
    private var helloAnswered = false
    private var helloRetries = 0

    val isChannelReady: Boolean
        @Synchronized get() = channelReady

    /** Test hook: marks the channel ready and starts a protocol session. */
    @Synchronized
    fun simulateChannelForTest(ctx: Context): String {
        app = ctx.applicationContext
        channelReady = true
        // Returns whatever protocol.newSession produces, for the test to use.
        return protocol.newSession()
    }

    /** Test hook: drops the simulated channel. */
    @Synchronized
    fun resetForTest() {
        // Only the ready flag and the protocol are reset; the session, validation and timers stay
        // as they are.
        channelReady = false
        protocol.reset()
    }

    /**
     * Reset whenever the session or channel is replaced, and restarted by every hello.
     */
    private val protocol = Protocol()

    val isValidated: Boolean
        @Synchronized get() = validated

    /**
     * Binds the Custom Tabs Service of [browserPackage] and requests relationship validation.
     * An existing session for the same package is reused. [onSession] receives the session,
     * or null when binding failed.
     */
    @Synchronized
    fun bind(context: Context, browserPackage: String, onSession: SessionCallback) {
        app = context.applicationContext
        // A fresh bind restarts the retry budget and cancels a retry left over from the previous
        // attempt.
        validationRetries = 0
        tabHidden = false
        retryDeferred = false
        main.removeCallbacks(validationRetry)

        // Reuse the session for the same provider; validate again if no channel is up or requested.
        val existing = session
        if (existing != null && browserPackage == providerPackage) {
            var requested = true
            if (!channelReady && !channelRequested) {
                validated = false
                // Validates again only when no channel is up or requested. The result then comes
                // through callback and continues the usual chain.
                requested = existing.validateRelationship(
                    CustomTabsService.RELATION_USE_AS_ORIGIN, origin, null
                )
                Log.i(TAG, "relaunch: validation requested again -> $requested")
            }
            // requested stays true when a channel is up or in flight, so the caller receives the
            // existing session without a new validation.
            if (requested) {
                main.post { onSession.onSession(existing) }
                return
            }
            Log.w(TAG, "relaunch: session no longer accepted; binding a new session")
        }
        // Any other case unbinds the old connection and clears all channel state before binding
        // anew.
        unbindLocked()

        providerPackage = browserPackage
        // Ensures the caller hears once per bind, even when the service reconnects and
        // onCustomTabsServiceConnected runs again.
        val delivered = AtomicBoolean(false)
        val conn = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(
                name: ComponentName,
                client: CustomTabsClient,
            ) {
                var created: CustomTabsSession? = null
                // The session is created and the state reset under the lock; validateRelationship
                // is then called outside it.
                synchronized(Bridge) {
                    try { client.warmup(0L) } catch (_: RuntimeException) { /* warmup is optional */ }
                    session = client.newSession(callback)
                    created = session
                    validated = false
                    channelReady = false
                    channelRequested = false
                    protocol.reset()
                }
                // created is null when newSession returned null. In that case no validation is
                // requested and the caller receives null.
                created?.let { created ->
                    val ok = created.validateRelationship(
                        CustomTabsService.RELATION_USE_AS_ORIGIN, origin, null
                    )
                    Log.i(TAG, "validation requested -> $ok")
                    if (!ok) scheduleValidationRetry("validate_not_requested")
                }
                // A reconnect only prepares the new session; only the first connection is reported.
                if (delivered.compareAndSet(false, true)) {
                    main.post { onSession.onSession(created) }
                } else {
                    Log.i(TAG, "browser service reconnected: new session prepared")
                }
            }

            // Clears the session but keeps connection, so a reconnect through the same connection
            // builds a fresh session in onCustomTabsServiceConnected.
            override fun onServiceDisconnected(name: ComponentName) {
                Log.w(TAG, "browser service disconnected")
                synchronized(Bridge) {
                    session = null
                    channelReady = false
                    validated = false
                    protocol.reset()
                }
            }
        }
        connection = conn
        val bound = try {
            // app was assigned at the top of bind, so the non-null assertion holds here.
            CustomTabsClient.bindCustomTabsService(app!!, browserPackage, conn)
        } catch (_: SecurityException) { false }
        // A refused or forbidden bind is reported to the caller as a null session, posted on main
        // like the success path.
        if (!bound) {
            connection = null
            main.post { onSession.onSession(null) }
        }
    }

    /**
     * The caller must hold the lock; only bind calls it. Errors from unbindService are swallowed,
     * so teardown always finishes clearing the state.
     */
    private fun unbindLocked() {
        val c = connection
        val a = app
        if (c != null && a != null) {
            try { a.unbindService(c) } catch (_: RuntimeException) { /* already gone */ }
        }
        connection = null
        session = null
        validated = false
        channelReady = false
        channelRequested = false
        protocol.reset()
    }

    /** A page load finished in the tab. */
    private fun onPageLoaded() {
        // needRechannel is consumed on every load, even when the rechannel cannot run, so a stale
        // flag does not carry over to a later load.
        val pendingRechannel = synchronized(this) {
            val pending = needRechannel && validated && session != null
            needRechannel = false
            pending
        }
        if (pendingRechannel) {
            // A used channel was dropped at navigation start: request a new one after a short delay.
            main.removeCallbacks(rechannel)
            // Removing any pending rechannel first keeps only one scheduled at a time.
            main.postDelayed(rechannel, RECHANNEL_DELAY_MS)
            return
        }
        val s: CustomTabsSession?
        synchronized(this) {
            // Requests the channel only when validation is held and no channel is up or in flight,
            // as on the first load after validation.
            s = if (validated && !channelReady && !channelRequested) session else null
        }
        s?.let { requestChannel(it) }
        val healthy = synchronized(this) { channelReady }
        // Any result other than RESULT_SUCCESS marks the channel down and requests it again,
        // including the messaging error that also triggers a relaunch.
        if (healthy) {
            // Re-hello on every page load; if it does not go through, request the channel again.
            if (sendHello(resetRetries = true) != CustomTabsService.RESULT_SUCCESS) rerequestChannel()
        }
    }

    /** Schedules the next validation retry from [VALIDATION_RETRY_MS] unless the channel is up or retries are spent. */
    private fun scheduleValidationRetry(why: String) {
        Log.w(TAG, "channel failure: $why")
        // The delay is chosen on main from the current count, but the count rises only when the
        // retry actually runs, so a deferred or skipped retry keeps its slot. Example: with
        // validationRetries at 2 the retry waits 10000 ms and logs as retry 3. At 4 nothing is
        // scheduled.
        main.post {
            val (delay, next) = synchronized(this) {
                if (channelReady) return@post
                if (validationRetries >= VALIDATION_RETRY_MS.size) {
                    Log.w(TAG, "validation retries exhausted ($why); next try on relaunch")
                    return@post
                }
                VALIDATION_RETRY_MS[validationRetries] to (validationRetries + 1)
            }
            Log.i(TAG, "validation retry $next in $delay ms ($why)")
            // Only one validation retry is ever pending.
            main.removeCallbacks(validationRetry)
            main.postDelayed(validationRetry, delay)
        }
    }

    private val validationRetry = Runnable {
        val (s, requestAgain) = synchronized(this) {
            if (channelReady) return@Runnable
            // Tab hidden: defer the retry without consuming it.
            if (tabHidden) {
                retryDeferred = true
                Log.i(TAG, "validation retry deferred: page hidden")
                return@Runnable
            }
            val cur = session ?: run {
                Log.w(TAG, "validation retry skipped: no session (relaunch binds again)")
                return@Runnable
            }
            // Counted only here, after the hidden and no-session checks have passed.
            validationRetries++
            cur to (validated && !channelRequested)
        }
        // Validation already held but no channel is requested: request the channel instead.
        if (requestAgain) {
            // The count logged here was already raised by this run, so it matches the number in
            // the preceding schedule log.
            Log.i(TAG, "validation retry $validationRetries: requesting channel again")
            if (!requestChannel(s)) scheduleValidationRetry("channel_not_requested")
        } else {
            val ok = s.validateRelationship(
                CustomTabsService.RELATION_USE_AS_ORIGIN, origin, null
            )
            Log.i(TAG, "validation retry $validationRetries: validateRelationship -> $ok")
            if (!ok) scheduleValidationRetry("validate_not_requested")
        }
    }

    /**
     * Runs RECHANNEL_DELAY_MS after a load that followed dropping a used channel. It does nothing
     * if validation was lost or a channel came up meanwhile, and a refused request is only logged,
     * with no retry.
     */
    private val rechannel = Runnable {
        val s = synchronized(this) { if (validated && !channelReady) session else null }
        if (s != null && !requestChannel(s)) Log.w(TAG, "channel failure: rechannel_not_requested")
    }

    private val callback = object : CustomTabsCallback() {
        override fun onRelationshipValidationResult(
            relation: Int,
            requestedOrigin: Uri,
            result: Boolean,
            extras: Bundle?,
        ) {
            // A result is acted on only for the use-as-origin relation and exactly this origin:
            // https on both sides, the same host ignoring case, and the same port as written.
            val exact = sameOrigin(requestedOrigin, origin)
            Log.i(TAG, "validation relation=$relation result=$result exact=$exact")
            if (relation != CustomTabsService.RELATION_USE_AS_ORIGIN || !exact) return
            val (s, postLaunch) = synchronized(this@Bridge) {
                // A positive result that repeats a held validation while a channel is already
                // requested needs no new request, so only the pending launch is released.
                val post = validated && result && channelRequested
                validated = result
                session to post
            }
            if (postLaunch) {
                runPendingLaunch()
                return
            }
            if (!result) {
                runPendingLaunch() // startup must not wait for a channel that cannot come
                scheduleValidationRetry("validation_failed")
                return
            }
            // Validation held: request the channel now.
            if (s != null && !requestChannel(s)) scheduleValidationRetry("channel_not_requested")
            // The pending launch is released whether or not the channel request went through.
            runPendingLaunch()
            return
        }

        override fun onMessageChannelReady(extras: Bundle?) {
            Log.i(TAG, "message channel ready (validation retries used $validationRetries)")
            // The channel is up, so any scheduled validation retry is dropped.
            main.removeCallbacks(validationRetry)
            synchronized(this@Bridge) {
                retryDeferred = false
                channelReady = true
                // A channel came up, so a relaunch held for the tab coming back must not fire.
                relaunchOnShow = false
            }
            // Cancels any relaunch the guard was holding, since the channel now works.
            main.removeCallbacks(heldRelaunch)
            // Start the handshake with a fresh retry budget.
            sendHello(resetRetries = true)
        }

        override fun onPostMessage(message: String, extras: Bundle?) {
            // Callbacks may arrive off the main thread; handle messages on main.
            main.post { handleInbound(message) }
        }

        override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
            Log.i(TAG, "navigation event $navigationEvent")
            when (navigationEvent) {
                CustomTabsCallback.NAVIGATION_STARTED -> {
                    // A navigation drops a used channel; a new one is requested once the page has loaded.
                    synchronized(this@Bridge) {
                        // Only a channel the page has actually used is treated as lost. An unused
                        // channel survives the navigation with its flags untouched.
                        if (channelReady && channelUsed) {
                            channelReady = false
                            channelRequested = false
                            channelUsed = false
                            needRechannel = true
                        }
                    }
                }
                CustomTabsCallback.NAVIGATION_FINISHED -> onPageLoaded()
                CustomTabsCallback.TAB_HIDDEN, CustomTabsCallback.TAB_SHOWN -> {
                    val (runDeferred, doRelaunch) = synchronized(this@Bridge) {
                        // Only TAB_HIDDEN hides the tab; TAB_SHOWN clears the flag.
                        tabHidden = navigationEvent == CustomTabsCallback.TAB_HIDDEN
                        // Run a validation retry that was deferred while hidden.
                        val run = !tabHidden && retryDeferred
                        if (run) retryDeferred = false
                        // A relaunch owed while hidden runs now.
                        val relaunchNow = !tabHidden && relaunchOnShow
                        if (relaunchNow) relaunchOnShow = false
                        run to relaunchNow
                    }
                    // Posted rather than run inline, so the retry runs on main like every other
                    // scheduled retry.
                    if (runDeferred) main.post(validationRetry)
                    if (doRelaunch) main.post { relaunch() }
                }
            }
        }
    }

    private val helloRetry = Runnable {
        // A retransmit is counted only while the channel is up and unanswered. Example: once the
        // fourth retransmit has gone out helloRetries is 4, and the next run sends nothing.
        val retry = synchronized(this) {
            (channelReady && !helloAnswered && helloRetries < HELLO_MAX_RETRIES)
                .also { if (it) helloRetries++ }
        }
        if (retry) {
            Log.i(TAG, "hello not answered; retry $helloRetries")
            sendHello(resetRetries = false)
        }
    }

    /**
     * Starts a new protocol session and sends hello, retried every [HELLO_RETRY_MS] until the
     * page answers or [HELLO_MAX_RETRIES] is reached. [resetRetries] restores the retry budget;
     * the retry itself passes false. If the channel is not connected, the page is relaunched.
     */
    private fun sendHello(resetRetries: Boolean): Int {
        val msg = synchronized(this) {
            if (resetRetries) helloRetries = 0
            // Every send, retries included, clears helloAnswered and starts a new protocol session
            // before the hello is built.
            helloAnswered = false
            protocol.newSession()
            protocol.hello()
        }
        // Sent outside the lock, since sendRaw takes the lock itself and then calls the browser.
        val result = sendRaw(msg)
        Log.i(TAG, "hello sent -> $result")
        // Any older retry is cancelled before the outcome decides whether a new one is scheduled.
        main.removeCallbacks(helloRetry)
        // Only a messaging error counts as a broken channel. Other failures, such as DISALLOWED
        // when no channel is ready, still schedule a retry, which then stops because channelReady
        // is false.
        if (result == CustomTabsService.RESULT_FAILURE_MESSAGING_ERROR) {
            synchronized(this) {
                channelReady = false
                // The broken channel is no longer in flight, so the relaunch's bind validates again.
                channelRequested = false
                // Also relaunch the next time the tab is shown.
                relaunchOnShow = true
            }
            Log.w(TAG, "page channel not connected")
            main.post { relaunch() }
            return result
        }
        main.postDelayed(helloRetry, HELLO_RETRY_MS)
        return result
    }

    /**
     * Restarts the page through [LauncherActivity] while the channel is down, within the
     * limits of [relaunches].
     */
    private fun relaunch() {
        val a = synchronized(this) {
            // Nothing happens once the channel is back, when there is no session, or before any
            // context was set.
            if (channelReady) return
            if (session == null) return
            val cur = app ?: return
            // Bounded so a channel that never holds cannot relaunch forever.
            val decision = relaunches.decide(SystemClock.elapsedRealtime())
            when (decision) {
                is RelaunchGuard.Decision.Now -> cur
                is RelaunchGuard.Decision.Wait -> {
                    Log.w(TAG, "relaunch of her page held for ${decision.ms} ms")
                    main.removeCallbacks(heldRelaunch)
                    // Replaces any earlier held relaunch. The held relaunch re-enters this method,
                    // so the channel and the guard are checked again when it fires.
                    main.postDelayed(heldRelaunch, decision.ms)
                    return
                }
                RelaunchGuard.Decision.Stop -> {
                    // Stop also cancels the relaunch owed on show, so bringing the tab back does
                    // not restart the loop.
                    relaunchOnShow = false
                    Log.w(TAG, "relaunch limit reached (3 in a row, the channel never held); " +
                        "her page stays open without a channel")
                    return
                }
            }
        }
        try {
            // Started outside the lock. NEW_TASK is required because the stored context is the
            // application context, and EXTRA_RELAUNCH marks the launch as a channel restore.
            a.startActivity(
                Intent(a, LauncherActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://home.example/"))
                    .putExtra(EXTRA_RELAUNCH, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            Log.i(TAG, "relaunched her page to restore the channel")
        } catch (e: RuntimeException) {
            Log.w(TAG, "relaunch failed: ${e.javaClass.simpleName}")
        }
    }

    /** Runs a relaunch that the guard held back. */
    private val heldRelaunch = Runnable { relaunch() }

    /** Tells the relaunch guard that the page was opened. */
    fun opened() = relaunches.opened()

    /** Marks the channel down and requests a new one, without relaunching. */
    private fun rerequestChannel() {
        // Clearing channelRequested allows requestChannel to run again. Without a held validation
        // only the flags change.
        val cur = synchronized(this) {
            channelReady = false
            channelRequested = false
            if (validated) session else null
        }
        cur?.let { requestChannel(it) }
    }

    /**
     * Runs [launch] now if validated, otherwise once the validation result arrives or after
     * [timeoutMs] at the latest.
     */
    fun launchAfterValidation(launch: Runnable, timeoutMs: Long) {
        // A later call replaces an earlier pending launch, which then never runs.
        val ready = synchronized(this) {
            validated.also { pendingLaunch = if (it) null else launch }
        }
        // When validation is already held, the launch runs directly on the caller's thread.
        if (ready) { launch.run(); return }
        // Once the timeout fires, runPendingLaunch finds nothing if the validation result already
        // took the launch.
        main.postDelayed({ runPendingLaunch() }, timeoutMs)
    }

    private fun runPendingLaunch() {
        // Taking and clearing under the lock means the validation result and the timeout cannot
        // both run the launch.
        val r = synchronized(this) { pendingLaunch.also { pendingLaunch = null } }
        if (r != null) main.post(r)
    }

    private fun requestChannel(s: CustomTabsSession): Boolean {
        synchronized(this) { channelRequested = true }
        // Falls back to the origin-only overload if the first request is refused.
        var ok = s.requestPostMessageChannel(origin, origin, Bundle())
        Log.i(TAG, "requestPostMessageChannel source=$origin target=$origin -> $ok")
        if (!ok) {
            ok = s.requestPostMessageChannel(origin)
            Log.i(TAG, "requestPostMessageChannel(origin only) -> $ok")
        }
        if (!ok) synchronized(this) { channelRequested = false }
        return ok
    }

    /** Handles a message from the page; rejected messages are only logged and reported. */
    fun handleInbound(message: String) {
        // The parser receives the wall-clock time in milliseconds along with the raw message.
        val r = protocol.parse(message, System.currentTimeMillis())
        val obs = observer
        val inbound = r.message
        if (inbound == null) {
            Log.i(TAG, "ignored page message: ${r.reject}")
            obs?.onInbound(null, r.reject)
            return
        }
        // Marks the channel as used, so the next NAVIGATION_STARTED drops it and asks for a new
        // one after the load.
        synchronized(this) { channelUsed = true }
        // A valid message counts as an answer for the relaunch guard.
        relaunches.answered(SystemClock.elapsedRealtime())
        // With no context, an accepted message still counts as used and answered but triggers no
        // action.
        val context = app ?: return
        when (inbound) {
            is Protocol.Inbound.AppInfoRequest -> {
                // The page answered, so hello retries stop.
                helloAnswered = true
                Log.i(TAG, "page message: app_info_request")
                obs?.onInbound("app_info_request", null)
                // The reply's result goes only to the observer; a failed reply is not retried.
                sendRaw(protocol.appInfo(appInfo(context)))
            }
            is Protocol.Inbound.OpenSettings -> {
                helloAnswered = true
                Log.i(TAG, "page message: open_settings")
                obs?.onInbound("open_settings", null)
                openNotificationSettings(context)
            }
        }
    }

    /**
     * The version fields are fixed values. notificationsEnabled reads the app-level setting at the
     * moment of the call.
     */
    fun appInfo(ctx: Context) = AppInfo(
        versionName = "1.0.0",
        versionCode = 1,
        packageName = ctx.packageName,
        androidRelease = Build.VERSION.RELEASE,
        sdkInt = Build.VERSION.SDK_INT,
        model = Build.MODEL,
        notificationsAllowed = NotificationManagerCompat.from(ctx).areNotificationsEnabled(),
    )

    fun openNotificationSettings(ctx: Context) {
        // NEW_TASK lets this start from the application context that handleInbound passes in.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(intent)
        } catch (_: RuntimeException) {
            // No activity handles the intent: nothing to open.
            Log.w(TAG, "open settings failed")
        }
    }

    /**
     * Without a ready channel and session the browser is not called, and the result is
     * RESULT_FAILURE_DISALLOWED.
     */
    private fun sendRaw(message: String): Int {
        val s = synchronized(this) { if (channelReady) session else null }
        val result = s?.postMessage(message, null) ?: CustomTabsService.RESULT_FAILURE_DISALLOWED
        observer?.onOutgoing(message, result)
        return result
    }

    /**
     * Paths are ignored, and ports are compared exactly as written. Example: a URI with an
     * explicit port 443 against the same host without a port compares ':443' with '' and returns
     * false.
     */
    internal fun sameOrigin(a: Uri?, b: Uri?): Boolean {
        if (a == null || b == null) return false
        val bothHttps = "https".equals(a.scheme, ignoreCase = true) &&
                "https".equals(b.scheme, ignoreCase = true)
        val aPort = if (a.port == -1) "" else ":${a.port}"
        val bPort = if (b.port == -1) "" else ":${b.port}"
        return bothHttps && a.host != null && a.host.equals(b.host, ignoreCase = true) && aPort == bPort
    }
}
