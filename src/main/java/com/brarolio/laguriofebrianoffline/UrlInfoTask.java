package com.brarolio.laguriofebrianoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches the status page (7.html) of a stream's SHOUTcast server and parses it. The page is at
 * the root of the stream URL's host and port. Calls back with the page's text and its
 * ShoutcastInfo, or with null and ShoutcastInfo.none() when the page can't be had.
 */
public class UrlInfoTask extends TrackInfoTask<String> {
    // SHOUTcast v1 servers only serve 7.html to browsers; other clients get the stream itself.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MILLIS = 5000;
    // A status page is a single short line; anything longer is not one (for example, audio).
    private static final int MAX_PAGE_BYTES = 16384;

    public UrlInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Result doInBackground(String... urls) {
        String streamUrl = urls != null && urls.length > 0 ? urls[0] : null;
        URL pageUrl = statusPageUrl(streamUrl);
        if (pageUrl == null || isCancelled()) {
            return new Result(null, ShoutcastInfo.none());
        }
        String html = fetch(pageUrl);
        if (html == null || isCancelled()) {
            return new Result(null, ShoutcastInfo.none());
        }
        ShoutcastInfo info = ShoutcastInfo.parse(html);
        if (info == ShoutcastInfo.none()) {
            return new Result(null, ShoutcastInfo.none());
        }
        return new Result(html, info);
    }

    private static URL statusPageUrl(String streamUrl) {
        if (streamUrl == null) {
            return null;
        }
        try {
            URL url = new URL(streamUrl.trim());
            String protocol = url.getProtocol().toLowerCase(Locale.US);
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                return null;
            }
            if (url.getHost() == null || url.getHost().length() == 0) {
                return null;
            }
            return new URL(protocol, url.getHost(), url.getPort(), "/7.html");
        } catch (IOException e) {
            return null;
        }
    }

    private static String fetch(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "text/html,*/*");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            byte[] body;
            InputStream in = connection.getInputStream();
            try {
                body = readLimited(in);
            } finally {
                in.close();
            }
            if (body == null) {
                return null;
            }
            return decode(body, charsetOf(connection.getContentType()));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the whole stream, or returns null when it is longer than MAX_PAGE_BYTES.
     */
    private static byte[] readLimited(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            if (out.size() > MAX_PAGE_BYTES) {
                return null;
            }
        }
        return out.toByteArray();
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    String name = part.substring(8).trim().replace("\"", "");
                    try {
                        return Charset.forName(name);
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the declared charset. Without one, the page is read as UTF-8 when it is valid UTF-8,
     * else as ISO-8859-1 (what older servers send).
     */
    private static String decode(byte[] body, Charset charset) {
        if (charset != null) {
            return new String(body, charset);
        }
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(body)).toString();
        } catch (CharacterCodingException e) {
            return new String(body, StandardCharsets.ISO_8859_1);
        }
    }
}
