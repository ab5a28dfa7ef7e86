/*
 * Carries the outcome of resolving one stream URL: a type code of 0, 1 or 2, plus the lists or the
 * single URL that go with that type. Instances come only from the three factories. Each factory
 * fixes the type code and fills the fields that its type does not use with empty lists or null, so
 * callers can branch on getResultType and then read the matching getter.
 */
package com.garlano.ituner.media.service2.dependencies.streams.parser;

import java.util.Collections;
import java.util.List;

/**
 * Result type 0: the URL was a playlist, read into further playlists and direct streams.
 * Result type 1: the URL is not a playlist and is played as it is (skippedStream).
 * Result type 2: the playlist could not be read.
 */
public class ParseResult {
    private final int resultType;
    private final List<String> playlistStreams;
    private final List<String> directStreams;
    private final String skippedStream;

    private ParseResult(int resultType, List<String> playlistStreams, List<String> directStreams, String skippedStream) {
        this.resultType = resultType;
        this.playlistStreams = playlistStreams;
        this.directStreams = directStreams;
        this.skippedStream = skippedStream;
    }

    public static ParseResult parsed(List<String> playlistStreams, List<String> directStreams) {
        // The two lists are stored as passed in, and skippedStream stays null for this type.
        return new ParseResult(0, playlistStreams, directStreams, null);
    }

    public static ParseResult skipped(String stream) {
        // Empty immutable lists keep getPlaylistStreams and getDirectStreams non-null, so code
        // that loops over them without checking the type simply finds nothing.
        return new ParseResult(1, Collections.<String>emptyList(), Collections.<String>emptyList(), stream);
    }

    public static ParseResult failed() {
        // Type 2 carries no URL at all: both lists are empty and getSkippedStream returns null.
        return new ParseResult(2, Collections.<String>emptyList(), Collections.<String>emptyList(), null);
    }

    public int getResultType() {
        return resultType;
    }

    public List<String> getPlaylistStreams() {
        return playlistStreams;
    }

    public List<String> getDirectStreams() {
        return directStreams;
    }

    public String getSkippedStream() {
        return skippedStream;
    }
}
