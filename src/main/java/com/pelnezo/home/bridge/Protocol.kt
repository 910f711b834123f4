/*
 * Builds outgoing bridge messages and filters incoming ones for one session at a time. newSession
 * creates a random id and restarts the message counter. hello and appInfo stamp that id into every
 * message through base. parse passes raw text through a size limit, StrictJson, org.json, and then
 * version, session, type and counter checks, and returns either an Inbound message or a reject
 * reason. The instance lock guards session, lastN and lastOpenAtMs, and after reset every parse
 * drops with "no_session".
 */
package com.pelnezo.home.bridge

import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Протокол домашнего UI: desktop ↔ Home.
 *
 * Схема содержит только домашние запросы ("покажи информацию о приложении",
 * "открой настройки уведомлений").
 */
class Protocol(private val random: SecureRandom = SecureRandom()) {

    /** Сообщения, которые Home принимает. Всё остальное — drop. */
    sealed class Inbound {
        /**
         * Sender's sequence number: parse accepts a message only if its n is strictly greater than
         * the last accepted one.
         */
        abstract val n: Long

        data class OpenSettings(override val n: Long, val which: String) : Inbound()

        data class AppInfoRequest(override val n: Long) : Inbound()
    }

    /**
     * Exactly one field is non-null: drop sets only reject, and an accepted message sets only
     * message.
     */
    data class Parsed(val message: Inbound?, val reject: String?)

    var session: String? = null
        private set
    private var lastN = 0L

    @Synchronized
    fun newSession(): String {
        val b = ByteArray(16)
        random.nextBytes(b)
        // Each of the 16 bytes becomes two lowercase hex digits, which gives a 32-character id.
        val id = b.joinToString("") { "%02x".format(it) }
        session = id
        // Сессия новая — счётчик с нуля. Иначе сообщения новой сессии
        // отбрасывались бы как replay по счётчику прошлой.
        lastN = 0L
        return id
    }

    /** Сессии нет → всё, что пришло по мосту, отбрасывается. */
    @Synchronized
    fun reset() {
        session = null
        lastN = 0L
    }

    // --- building -----------------------------------------------------------

    /**
     * hello Home. capabilities — только то, что этот протокол реально
     * принимает.
     */
    @Synchronized
    fun hello(): String = base("hello")
        .put("app", APP)
        .put("capabilities", JSONArray(CAPABILITIES))
        .toString()

    /** Ответ на app_info_request. */
    @Synchronized
    fun appInfo(info: AppInfo): String = base("app_info")
        .put("version_name", info.versionName)
        .put("version_code", info.versionCode)
        .put("package", info.packageName)
        .put("android_release", info.androidRelease)
        .put("sdk_int", info.sdkInt)
        .put("model", info.model)
        .put("notifications_allowed", info.notificationsAllowed)
        .toString()

    private fun base(type: String): JSONObject {
        // hello and appInfo both throw here if called before newSession or after reset.
        val s = session ?: throw IllegalStateException("no session")
        return JSONObject().put("v", VERSION).put("type", type).put("session", s)
    }

    // --- receiving ----------------------------------------------------------

    @Synchronized
    fun parse(raw: String?, nowMs: Long): Parsed {
        val sess = session ?: return drop("no_session")
        if (raw == null) return drop("null")
        // The limit counts UTF-8 bytes, not chars: 3000 Cyrillic letters are 6000 bytes and pass,
        // while 5000 are 10000 bytes and exceed 8192.
        if (raw.toByteArray(Charsets.UTF_8).size > MAX_MESSAGE_BYTES) return drop("too_large")

        val checked = StrictJson.check(raw)
        // Принимается только объект. Массив/число/скаляр отбрасываются.
        if (checked == StrictJson.Result.NOT_OBJECT) return drop("not_object")
        if (checked == StrictJson.Result.INVALID) return drop("bad_json")

        // Text reaching here has already passed StrictJson, so it has no duplicate keys and no raw
        // control characters.
        val o = try { JSONObject(raw) } catch (_: JSONException) { return drop("bad_json") }

        // v must be an Int equal to 1, so a quoted "1" is dropped as bad_version.
        if (o.opt("v") !is Int || o.opt("v") != VERSION) return drop("bad_version")
        // Лишние поля верхнего уровня игнорируются.
        if (o.opt("session") != sess) return drop("bad_session")

        val type = o.opt("type") as? String ?: return drop("bad_type")
        // An integer n may come back as Int or Long depending on its size, and any other type,
        // such as a quoted number, is rejected.
        val n = when (val nVal = o.opt("n")) {
            is Int -> nVal.toLong()
            is Long -> nVal
            else -> return drop("bad_n")
        }

        // Replay/dup фильтруем до side effect.
        if (n <= lastN) return drop("replay")
        // lastN advances before the type and which checks run, so a message later dropped as
        // unknown_type, bad_which or too_soon still uses up its n. For example, with lastN = 4, an
        // open_settings with n = 5 rejected as too_soon makes a resend with n = 5 a replay, so the
        // sender must use 6.
        lastN = n

        return when (type) {
            "app_info_request" -> Parsed(Inbound.AppInfoRequest(n), null)
            "open_settings" -> {
                val which = o.opt("which") as? String
                if (which != WHICH_APP_NOTIFICATIONS) return drop("bad_which")
                // Повторное открытие настроек чаще MIN_OPEN_INTERVAL_MS
                // отбрасывается.
                if (nowMs - lastOpenAtMs < MIN_OPEN_INTERVAL_MS) {
                    return drop("too_soon")
                }
                // Neither newSession nor reset clears this value, so the open interval carries
                // across sessions.
                lastOpenAtMs = nowMs
                Parsed(Inbound.OpenSettings(n, which), null)
            }
            else -> drop("unknown_type")
        }
    }

    // Не MIN_VALUE: now-last не переполнится (та же причина, что в RelaunchGuard).
    private var lastOpenAtMs = Long.MIN_VALUE / 2

    private fun drop(why: String) = Parsed(null, why)

    companion object {
        const val APP = "home"
        const val VERSION = 1

        /** Минимальный интервал между двумя открытиями настроек. */
        const val MIN_OPEN_INTERVAL_MS = 1_500L

        /** Единственное допустимое значение `which`. */
        const val WHICH_APP_NOTIFICATIONS = "app_notifications"

        // 8 * 1024 = 8192 bytes of UTF-8.
        const val MAX_MESSAGE_BYTES = 8 * 1024

        /** Home принимает строго то, что ниже. */
        val CAPABILITIES = listOf("app_info", "open_settings")
    }
}
