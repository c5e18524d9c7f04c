package com.brarolio.laguriofebrianoffline;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Status of a SHOUTcast (v1) stream server from its 7.html page, whose body is one CSV line:
 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class ShoutcastInfo {
    /**
     * All counts are 0 and the title is empty. A parsed page is always a new instance, so even an
     * all-zero page differs from NONE by identity.
     */
    private static final ShoutcastInfo NONE = new ShoutcastInfo(new int[6], "");
    /**
     * Greedy and across lines: takes everything from the first body tag to the last closing one.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    private ShoutcastInfo(int[] numbers, String streamTitle) {
        this.currentListeners = numbers[0];
        this.status = numbers[1];
        this.peakListeners = numbers[2];
        this.maxListeners = numbers[3];
        this.uniqueListeners = numbers[4];
        this.bitrate = numbers[5];
        this.streamTitle = streamTitle;
    }

    /**
     * The one "no information" instance; callers compare against it by identity.
     */
    public static ShoutcastInfo none() {
        return NONE;
    }

    public String getStreamTitle() {
        return this.streamTitle;
    }

    /**
     * Reads a 7.html page (the body tags may be missing); the title is the rest of the line, commas
     * included. none() when the page is not in that form.
     */
    public static ShoutcastInfo parse(String html) {
        Matcher body = BODY.matcher(html);
        // The limit of 7 keeps commas in the title: "5,1,10,100,7,128,Artist, Song" gives the
        // title "Artist, Song".
        String[] fields = (body.find() ? body.group(1) : html).trim().split(",", 7);
        if (fields.length < 7) {
            return NONE;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Spaces around a number are allowed. Anything else that is not an int, including
                // an overflowing value, gives NONE.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return NONE;
        }
        return new ShoutcastInfo(numbers, fields[6].trim());
    }
}
