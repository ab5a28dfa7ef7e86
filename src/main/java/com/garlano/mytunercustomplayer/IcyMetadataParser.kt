/*
 * Pulls the stream title out of a raw ICY metadata string. For example, StreamTitle='Artist -
 * Song'; gives Artist - Song, trimmed. Returns an empty string when there is no match.
 */
package com.garlano.mytunercustomplayer

import java.util.regex.Pattern

object IcyMetadataParser {
    @JvmStatic
    fun parse(rawIcyMetadata: String): String {
        val regexPattern = "StreamTitle='(.*?)';"
        val icyMetaPattern = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE)
        val matcher = icyMetaPattern.matcher(rawIcyMetadata)
        return if (matcher.find() && matcher.groupCount() > 0) {
            matcher.group(1)?.trim() ?: ""
        } else {
            ""
        }
    }
}
