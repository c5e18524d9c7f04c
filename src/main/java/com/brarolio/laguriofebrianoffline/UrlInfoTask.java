package com.brarolio.laguriofebrianoffline;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page (7.html) of a stream's SHOUTcast server, at the root of the stream's
 * host and port, and calls back with the page and its ShoutcastInfo, or with null and
 * ShoutcastInfo.none() when it can't be had.
 */
public class UrlInfoTask extends TrackInfoTask<String> {
    // SHOUTcast v1 servers serve 7.html only to browsers; other clients get the stream.
    private static final String USER_AGENT = "Mozilla/5.0";
    /**
     * Applies to connecting and, separately, to each read.
     */
    private static final int TIMEOUT_MILLIS = 5000;
    // A status page is one short line; a server may answer with the audio stream instead.
    private static final int MAX_PAGE_BYTES = 16384;
    /**
     * Takes the charset parameter of Content-Type, quoted or not: text/html; charset="utf-8" gives
     * utf-8.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    public UrlInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Result doInBackground(String... urls) {
        try {
            // The absolute path replaces the stream URL's path and query but keeps scheme, host
            // and port. A stream at port 8000 with path /stream gives /7.html on that host and
            // port.
            String html = fetch(new URL(new URL(urls[0]), "/7.html"));
            ShoutcastInfo info = ShoutcastInfo.parse(html);
            // A page that is not in 7.html form gives null text, not the page.
            if (info != ShoutcastInfo.none()) {
                return new Result(html, info);
            }
        } catch (IOException | RuntimeException e) {
            Log.w("UrlInfoTask", "No status page for " + urls[0], e);
        }
        return new Result(null, ShoutcastInfo.none());
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any status but 200 counts as no page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                    // Checked after each chunk, so at most one buffer past the limit is read
                    // before giving up.
                    if (page.size() > MAX_PAGE_BYTES) {
                        throw new IOException(url + ": not a status page");
                    }
                }
            }
            // String.valueOf turns a missing Content-Type into "null", which never matches, so
            // ISO-8859-1 applies.
            Matcher charset = CHARSET.matcher(String.valueOf(connection.getContentType()));
            // An unknown charset name throws a RuntimeException, which doInBackground treats as no
            // page.
            return new String(page.toByteArray(), charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.ISO_8859_1);
        } finally {
            // Always disconnected, even after a bad status or an oversized page.
            connection.disconnect();
        }
    }
}
