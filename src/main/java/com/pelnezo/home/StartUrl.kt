/*
 * Turns a link from an intent into a URL that can be opened, or into the start URL when the link
 * fails the checks. LauncherActivity calls pick, which calls sameOrigin.
 */
package com.pelnezo.home

import java.net.URI
import java.net.URISyntaxException

/**
 * Deep-link guard. Pure (string in, string out), so it runs without an Android runtime.
 *
 * An inbound link is kept only when it is https on the start URL's host, on the default port or
 * 443, with no userinfo and a path under the start URL's path. Anything else falls back to the
 * start URL. Query and fragment carry through verbatim.
 */
object StartUrl {
    @Throws(URISyntaxException::class)
    fun originOf(url: String): String {
        val u = URI(url)
        return "https://" + u.host
    }

    /** @param startUrl absolute https start URL whose path bounds the subtree. */
    fun sameOrigin(candidate: String?, startUrl: String = "https://home.example/"): String? {
        // Null, empty and over-4096-character input is rejected before any parsing.
        if (candidate.isNullOrEmpty() || candidate.length > 4096) return null
        // startUrl is parsed without a catch, so a malformed start URL throws instead of returning
        // null.
        val start = URI(startUrl)
        val u = try {
            URI(candidate)
        } catch (e: URISyntaxException) {
            return null
        }

        if (!"https".equals(u.scheme, ignoreCase = true)) return null
        if (u.rawUserInfo != null) return null // user:pass@ obfuscation
        if (u.host == null || !u.host.equals(start.host, ignoreCase = true)) return null
        if (u.port != -1 && u.port != 443) return null

        // Plain prefix match on the raw (still encoded) paths.
        val path = u.rawPath.orEmpty().ifEmpty { "/" }
        val startPath = start.rawPath.orEmpty().ifEmpty { "/" }
        // The match is on characters, not segments: with start path "/app", both "/app/x" and
        // "/apps" pass. An empty path counts as "/".
        if (!path.startsWith(startPath)) return null

        // The host comes from the start URL rather than the candidate, so a case variant such as
        // HOME.EXAMPLE comes out in the start URL's case.
        val out = StringBuilder("https://").append(start.host).append(path)
        u.rawQuery?.let { out.append('?').append(it) }
        u.rawFragment?.let { out.append('#').append(it) }
        return out.toString()
    }

    /** The guarded link, or the start URL when the link is rejected. */
    fun pick(intentData: String?, startUrl: String = "https://home.example/"): String =
        sameOrigin(intentData, startUrl) ?: startUrl
}
