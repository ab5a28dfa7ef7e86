/*
 * Resolves a stream URL. URLs that are not M3U or PLS are returned as skipped. Playlists are
 * downloaded and read line by line, and the stream URLs are kept. The entries are then split into
 * nested playlists and direct streams, so the caller can resolve nested ones by calling again.
 */
package com.garlano.ituner.media.service2.dependencies.streams.parser

import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads M3U and PLS playlists and lists the URLs inside them; any other URL (HLS included,
 * which the player reads itself) is passed through unparsed.
 */
class HttpPlaylistParser(private val timeoutMs: Int = 10_000) : PlaylistParser {

    override fun parsePlaylist(url: String): ParseResult {
        // The check uses only the extension, so no network request is made for direct streams.
        if (!isPlaylist(url)) return ParseResult.skipped(url)
        val entries = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            try {
                // The whole body is read into memory before parsing, and the connection is closed
                // even when reading fails.
                connection.inputStream.bufferedReader().readLines()
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            // A malformed URL, a timeout or an HTTP error status makes the whole parse a failure.
            return ParseResult.failed()
        }.map { it.trim() }.mapNotNull { line ->
            when {
                // Blank lines, M3U comments and #EXT tags, and PLS section headers such as
                // [playlist] are dropped.
                line.isEmpty() || line.startsWith("#") || line.startsWith("[") -> null
                // PLS: FileN=<url>; its other keys (Title, Length, NumberOfEntries) are skipped
                line.contains('=') && !line.contains("://") -> null
                line.startsWith("File", ignoreCase = true) && line.contains('=') -> line.substringAfter('=').trim()
                else -> line
            }
        }.filter { it.contains("://") }
        // A playlist with no URL lines is reported as failed, not as an empty success.
        if (entries.isEmpty()) return ParseResult.failed()
        // Nested playlists are returned apart from direct streams and keep their file order.
        val (playlists, direct) = entries.partition { isPlaylist(it) }
        return ParseResult.parsed(playlists, direct)
    }

    private fun isPlaylist(url: String): Boolean {
        val extension = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return extension == "m3u" || extension == "pls"
    }
}
