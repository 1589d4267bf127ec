package com.mivorio.dev230101.app279704;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The figures of a Shoutcast v1 status page (/7.html). {@link #empty()} stands for "no figures"
 * and is one shared instance, so callers may compare with ==.
 */
public class ShoutcastMetadata {

    /**
     * Zero figures and an empty title. parse() returns this same instance for every bad body.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    /**
     * Numeric entities take at most 7 digits, so parseInt below cannot overflow.
     */
    private static final Pattern ENTITY = Pattern.compile("&(amp|lt|gt|quot|#(\\d{1,7}));");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The current song title; never null, empty when the server sent none. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the body of a /7.html page:
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     * inside html tags. The title is the rest of the line, so it may hold commas. Anything
     * malformed gives {@link #empty()}.
     */
    static ShoutcastMetadata parse(String body) {
        if (body == null) return EMPTY;
        // Tags are stripped first. "<body>12,1,40,100,9,128,Song, Live</body>" gives seven fields
        // with the title "Song, Live". The limit of 7 keeps the title's commas.
        String[] fields = TAG.matcher(body).replaceAll("").trim().split(",", 7);
        // Six or fewer fields also covers an empty body.
        if (fields.length < 7) return EMPTY;
        try {
            return new ShoutcastMetadata(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    decodeEntities(fields[6].trim()));
        } catch (NumberFormatException ex) {
            // A figure that is empty, not a number or beyond the int range.
            return EMPTY;
        }
    }

    /** Decodes the few entities a status page uses: &amp; &lt; &gt; &quot; and &#NN;. */
    private static String decodeEntities(String text) {
        // One pass only: "&amp;lt;" becomes "&lt;", not "<".
        Matcher matcher = ENTITY.matcher(text);
        // Matcher.appendReplacement takes a StringBuffer on the Java level Android offers.
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String replacement;
            String name = matcher.group(1);
            if (matcher.group(2) != null) {
                int codePoint = Integer.parseInt(matcher.group(2));
                // "&#9835;" becomes its character. "&#9999999;" is above U+10FFFF and is kept as
                // written.
                replacement = Character.isValidCodePoint(codePoint)
                        ? new String(Character.toChars(codePoint)) : matcher.group();
            } else if ("amp".equals(name)) {
                replacement = "&";
            } else if ("lt".equals(name)) {
                replacement = "<";
            } else if ("gt".equals(name)) {
                replacement = ">";
            } else {
                // The pattern leaves only "quot" here.
                replacement = "\"";
            }
            // Quoted so that a decoded "$" or "\" is not read as a group reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
