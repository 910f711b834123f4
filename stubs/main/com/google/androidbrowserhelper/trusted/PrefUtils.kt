/*
 * Stand-in, not the library's code: the served androidbrowserhelper 2.0.0 lacks PrefUtils, and
 * LauncherActivity calls only this member of it. It records in SharedPreferences that the
 * notification permission has been asked.
 */
package com.google.androidbrowserhelper.trusted

import android.content.Context

object PrefUtils {
    const val PREFS = "com.google.androidbrowserhelper"
    const val KEY_NOTIFICATION_PERMISSION_REQUESTED = "notification_permission_requested"

    fun setHasRequestedNotificationPermission(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, true).apply()
    }
}
