/*
 * An immutable holder built from the comma-separated fields of a stream status page. The
 * constructor parses the first six fields as integers and decodes the seventh from HTML. One
 * shared empty instance stands for a page without figures.
 */
package com.mivorio.dev850235.app981650;

import android.text.Html;

/**
 * The figures of a stream host's status page, as {@link Downloader} read them.
 */
final class DownloadResult {
    /**
     * The split limit of 7 keeps the trailing empty field: six zeros and an empty title; without
     * the limit the empty string would be dropped and fields[6] would throw.
     */
    private static final DownloadResult EMPTY = new DownloadResult("0,0,0,0,0,0,".split(",", 7));

    final int currentListeners;
    /** Non-zero while a source feeds the stream. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /**
     * Takes the seven fields of the page in their order: current listeners, status, peak, max and
     * unique listeners, bitrate, song title. Throws NumberFormatException when one of the first
     * six is not a number.
     */
    DownloadResult(String[] fields) {
        // fields must hold at least seven entries; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        currentListeners = Integer.parseInt(fields[0].trim());
        online = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        // The page writes the title as HTML text, "&amp;" for "&".
        songTitle = Html.fromHtml(fields[6]).toString();
    }

    /**
     * The result without figures, which the screens show as the track's own title alone. It is
     * compared by identity.
     */
    static DownloadResult empty() {
        // Always the same instance, so callers can test for it with ==.
        return EMPTY;
    }

    /**
     * The song the stream plays; empty, never null, when the host names none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
