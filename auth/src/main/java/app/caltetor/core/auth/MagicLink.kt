package app.caltetor.core.auth

import io.ktor.http.Url

object MagicLink {
    private const val PATH_PREFIX = "/users/magic-login/"

    /**
     * The magic-link token extracted from [url], or null when the URL is not a
     * magic link. Accepts an HTTP(S) link (`https://<host>/users/magic-login/<token>`)
     * and a custom-scheme link (`<scheme>://magic-login?token=<token>`).
     */
    fun tokenFrom(url: String?): String? {
        if (url.isNullOrBlank()) return null
        // A malformed URL yields null instead of throwing.
        val parsed = runCatching { Url(url) }.getOrNull() ?: return null
        val token = when (parsed.protocol.name) {
            "http", "https" -> httpsToken(parsed)
            else -> schemeToken(parsed)
        }
        // A blank token, such as "?token=", also yields null.
        return token?.takeIf { it.isNotBlank() }
    }

    private fun httpsToken(url: Url): String? {
        val path = url.encodedPath
        if (!path.startsWith(PATH_PREFIX)) return null
        val token = path.removePrefix(PATH_PREFIX).trimEnd('/')
        // Only one segment after the prefix counts, so "/users/magic-login/a/b" yields null.
        return if (token.isEmpty() || '/' in token) null else url.segments.lastOrNull()
    }

    private fun schemeToken(url: Url): String? {
        // Any scheme other than http or https is accepted here if the host matches.
        if (url.host != "magic-login") return null
        return url.parameters["token"]
    }
}
