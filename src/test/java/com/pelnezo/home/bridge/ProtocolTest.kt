/*
 * Tests Protocol alone: building hello and app_info for the current session, and parse, which
 * yields either a typed message or a reject reason. Across calls it tracks the highest n seen and
 * when settings were last opened.
 */
package com.pelnezo.home.bridge

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProtocolTest {
    /**
     * session is read after newSession, so the non-null assertion relies on newSession setting it.
     */
    private val protocol = Protocol().apply { newSession() }
    private val session = protocol.session!!

    /**
     * v and n are Any so a quoted string can be passed to test type checks.
     */
    private fun msg(type: String = "app_info_request", n: Any = 1, extra: String = "", v: Any = 1, session: String = this.session) =
        """{"v":$v,"type":"$type","session":"$session","n":$n$extra}"""

    private fun settings(n: Int, which: String = "app_notifications") = msg("open_settings", n, ""","which":"$which"""")

    private fun reject(raw: String?, nowMs: Long = 0) = protocol.parse(raw, nowMs).reject

    @Test
    fun buildsHelloAndAppInfoWithTheSession() {
        val hello = JSONObject(protocol.hello())
        assertEquals(session, hello.getString("session"))
        assertEquals("""["app_info","open_settings"]""", hello.getJSONArray("capabilities").toString())
        val info = JSONObject(protocol.appInfo(AppInfo("2.1", 7, "p.k", "15", 35, "Pixel", true)))
        assertEquals(listOf(1, "app_info", session, "2.1", 7, "p.k", "15", 35, "Pixel", true),
            listOf("v", "type", "session", "version_name", "version_code", "package", "android_release", "sdk_int", "model",
                "notifications_allowed").map { info.get(it) })
    }

    @Test
    fun acceptsRequestsWithRisingN() {
        assertEquals(Protocol.Inbound.AppInfoRequest(1), protocol.parse(msg(), 0).message)
        // 5 000 000 000 exceeds Int, so n is parsed as a Long, and it rises above the earlier 1.
        assertEquals(Protocol.Inbound.OpenSettings(5_000_000_000, "app_notifications"), protocol.parse(settings(0).replace("\"n\":0", "\"n\":5000000000"), 0).message)
    }

    @Test
    fun dropsEachBadMessageWithItsReason() {
        assertEquals("null", reject(null))
        // 4100 Cyrillic letters take two bytes each in UTF-8, about 8200 bytes.
        assertEquals("too_large", reject(msg(extra = ""","pad":"${"я".repeat(4100)}"""")))
        assertEquals("not_object", reject("[1]"))
        assertEquals("bad_json", reject(msg(extra = ""","n":2""")))
        assertEquals("bad_version", reject(msg(v = "\"1\"")))
        assertEquals("bad_session", reject(msg(session = "other")))
        assertEquals("bad_type", reject(msg().replace("\"app_info_request\"", "5")))
        assertEquals("bad_n", reject(msg(n = "\"1\"")))
        assertEquals("unknown_type", reject(msg("reboot", 1)))
        // An earlier message in this test already carried n 1, so repeating it counts as a replay.
        assertEquals("replay", reject(msg(n = 1)))
        assertEquals("bad_which", reject(settings(2, "system")))
        // After reset there is no session, so even a fresh n is refused.
        protocol.reset()
        assertEquals("no_session", reject(msg(n = 3)))
    }

    @Test
    fun settingsAreNotReopenedWithin1500Ms() {
        // 11 499 is 1499 ms after 10 000 and refused; 11 500, exactly 1500 ms after, is accepted.
        // n rises 1, 2, 3 so only timing decides.
        assertNull(reject(settings(1), 10_000))
        assertEquals("too_soon", reject(settings(2), 11_499))
        assertNull(reject(settings(3), 11_500))
    }
}
