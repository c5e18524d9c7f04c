/*
 * Checks the track info dialog for local tracks and for streams. A local HTTP server serves the
 * streams' status pages. A local track shows its title and description from resources. A stream's
 * status page is parsed into listener counts and a song title. A reply too long to be a status
 * page marks the stream so it is not asked again. The parser's rejects are also checked directly.
 */
package com.brarolio.laguriofebrianoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Going by the assertions below, the fields are 12 listeners, status 1 (on the air), peak 30,
     * maximum 100, 8 unique and bitrate 128, followed by the song title with its comma.
     */
    private static final String PAGE = "<html><body>12,1,30,100,8,128,Band - Song, live</body></html>";
    private final AppHost host = AppHost.get();
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads the page and counts hits, while the test
     * thread sets and checks them.
     */
    private volatile String page = PAGE;
    private volatile int hits;

    @After
    public void close() {
        host.close();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Gives the screen a playlist of streams, as the playlist manager does. */
    static void loadStreams(AppHost host, String[] uris, String[] titles) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "streams";
        String[] types = new String[uris.length];
        Arrays.fill(types, "stream");
        Audio495601_PlaylistManager.setCurrentPlaylist(builder.setTracks(uris, titles, null, types).build());
        // The screen takes up the new list on this broadcast, just as it does on one sent by the
        // manager.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();
    }

    /** The text of a view of the info dialog, null when it is hidden. */
    private static String shown(int id) {
        TextView view = ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
        // Returns null when the view is hidden, so an absent section reads as null rather than
        // stale text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void infoShowsTitleAndDescription() {
        host.launch();
        host.pickTrackMenu(1, R.string.audio_context_menu_track_info);
        // Index 1 in the shown dialogs is the progress dialog, which is already closed once the
        // local info has been read.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1); // 0: the track menu
        assertFalse(progress.isShowing());
        assertEquals("Evening Chime", shown(R.id.title_text));
        assertEquals("A chime at 880 Hz.", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void streamInfoFromStatusPage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            hits++;
            byte[] body = page.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        host.launch();
        loadStreams(host, new String[]{base + "/a", base + "/b"}, new String[]{"Radio A", "Radio B"});

        host.pickTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio A\n\nBand - Song, live", shown(R.id.title_text));
        assertEquals("The stream is on the air\nListeners: 12 (8 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps", shown(R.id.shoutcast_text));

        // More than a status page (the audio) gives no info; the stream, marked bad, is not asked again.
        page = PAGE + new String(new char[16384]);
        // Appending 16384 characters makes the reply longer than a status page. Stream B's request
        // is the second hit.
        host.pickTrackMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(2, hits);
        assertEquals("Radio B", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        page = PAGE;
        host.pickTrackMenu(1, R.string.audio_context_menu_track_info);
        // The count is still two hits: B is not asked again, even with a good page.
        assertEquals(2, hits);
        assertNull(shown(R.id.shoutcast_text));

        server.stop(0);
        // With the server gone, A is asked again and fails, so only its title is shown.
        host.pickTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio A", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void malformedPageGivesNone() {
        // The first page has six fields and no title, and the second has a letter where a number
        // belongs. assertSame shows that none() returns the same value both times.
        for (String page : new String[]{"<body>7,1,9,50,4,64</body>", "<body>7,1,x,50,4,64,Talk</body>"}) {
            assertSame(page, ShoutcastInfo.none(), ShoutcastInfo.parse(page));
        }
    }
}
