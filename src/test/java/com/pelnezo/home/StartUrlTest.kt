/*
 * Tests StartUrl.pick, which returns a link lying on the start origin and the start URL for
 * anything else, and sameOrigin, which keeps a link only under a given base path.
 */
package com.pelnezo.home

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StartUrlTest {
    @Test
    fun keepsLinksUnderTheStartUrlWithQueryAndFragment() {
        // Upper-case host and the default port 443 are normalized away, while the query with its
        // escaped space survives.
        assertEquals("https://home.example/a/b?x=1&y=%20#top", StartUrl.pick("https://HOME.example:443/a/b?x=1&y=%20#top"))
        assertEquals("https://home.example/", StartUrl.pick("https://home.example"))
        assertEquals("https://home.example/app/x", StartUrl.sameOrigin("https://home.example/app/x", "https://home.example/app/"))
    }

    @Test
    fun anyOtherLinkOpensTheStartUrl() {
        // Each entry breaks one rule: null, empty, http scheme, a host that only begins with the
        // right name, another port, user info, a raw space, an over-long path.
        val rejected = listOf(
            null, "", "http://home.example/a", "https://elsewhere.example/a", "https://home.example.elsewhere.example/",
            "https://home.example:8443/a", "https://user:pw@home.example/a", "https://home.example/a b",
            "https://home.example/" + "a".repeat(4096),
        )
        // The link is the assertion message so a failure names it.
        for (link in rejected) assertEquals(link, "https://home.example/", StartUrl.pick(link))
        assertNull(StartUrl.sameOrigin("https://home.example/other", "https://home.example/app/"))
    }
}
