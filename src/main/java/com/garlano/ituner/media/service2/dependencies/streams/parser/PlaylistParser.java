/*
 * Contract for turning one URL into a ParseResult of type 0, 1 or 2.
 */
package com.garlano.ituner.media.service2.dependencies.streams.parser;

/** Resolves a stream URL that may be a playlist (M3U, PLS) into the streams it names. */
public interface PlaylistParser {
    ParseResult parsePlaylist(String url);
}
