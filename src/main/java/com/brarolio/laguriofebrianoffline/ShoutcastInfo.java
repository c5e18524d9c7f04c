package com.brarolio.laguriofebrianoffline;

/**
 * Status of a SHOUTcast (v1) stream server, as given by its 7.html page: a single CSV line
 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo NONE = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /**
     * The single "no information" instance. Callers compare against it by identity.
     */
    public static ShoutcastInfo none() {
        return NONE;
    }

    public String getStreamTitle() {
        return this.streamTitle;
    }

    /**
     * Parses a 7.html page. The CSV line is the text inside <body>...</body> (the tags are
     * optional). The song title is the rest of the line, so it may hold commas. Returns none()
     * when the page is not in that form.
     */
    public static ShoutcastInfo parse(String html) {
        if (html == null) {
            return NONE;
        }
        String text = html;
        int bodyStart = indexOfIgnoreCase(text, "<body", 0);
        if (bodyStart >= 0) {
            int tagEnd = text.indexOf('>', bodyStart);
            if (tagEnd < 0) {
                return NONE;
            }
            text = text.substring(tagEnd + 1);
        }
        int bodyEnd = indexOfIgnoreCase(text, "</body", 0);
        if (bodyEnd >= 0) {
            text = text.substring(0, bodyEnd);
        }
        text = text.trim();
        String[] fields = text.split(",", 7);
        if (fields.length != 7) {
            return NONE;
        }
        int[] numbers = new int[6];
        for (int i = 0; i < numbers.length; i++) {
            try {
                numbers[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                return NONE;
            }
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], decodeEntities(fields[6].trim()));
    }

    private static int indexOfIgnoreCase(String text, String needle, int from) {
        int last = text.length() - needle.length();
        for (int i = from; i <= last; i++) {
            if (text.regionMatches(true, i, needle, 0, needle.length())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Servers may escape the title as HTML. Decodes the common named and the numeric entities;
     * anything else is left as it is.
     */
    private static String decodeEntities(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            if (end > i + 1 && end - i <= 10) {
                String name = text.substring(i + 1, end);
                String decoded = null;
                if ("amp".equals(name)) {
                    decoded = "&";
                } else if ("lt".equals(name)) {
                    decoded = "<";
                } else if ("gt".equals(name)) {
                    decoded = ">";
                } else if ("quot".equals(name)) {
                    decoded = "\"";
                } else if ("apos".equals(name)) {
                    decoded = "'";
                } else if (name.startsWith("#")) {
                    try {
                        int codePoint = name.startsWith("#x") || name.startsWith("#X")
                                ? Integer.parseInt(name.substring(2), 16)
                                : Integer.parseInt(name.substring(1));
                        if (Character.isValidCodePoint(codePoint)) {
                            decoded = new String(Character.toChars(codePoint));
                        }
                    } catch (NumberFormatException e) {
                        decoded = null;
                    }
                }
                if (decoded != null) {
                    sb.append(decoded);
                    i = end + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
