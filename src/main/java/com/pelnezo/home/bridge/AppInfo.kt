package com.pelnezo.home.bridge

/** App and device details. */
data class AppInfo(
    val versionName: String,
    val versionCode: Int,
    val packageName: String,
    val androidRelease: String,
    val sdkInt: Int,
    val model: String,
    val notificationsAllowed: Boolean,
)
