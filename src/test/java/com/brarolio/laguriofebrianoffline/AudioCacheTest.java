/*
 * Exercises the audio cache service under Robolectric against a local HTTP server that serves one
 * 40000-byte song in several ways. Each test works through the shared AppHost by sending service
 * intents, picking track-menu items or calling the service directly, and calls host.settle() after
 * each action before it checks results. The checks cover cache items, files on disk, saved maps
 * and local broadcasts. Helpers build a playlist and announce it as loaded, record broadcasts, and
 * read the download notification. The server is started before each test, and the host is closed
 * and the server stopped after it.
 */
package com.brarolio.laguriofebrianoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name used here; listen strips it off again, so heard holds
     * short names such as "AudioCache.broadcast.SAVED".
     */
    private static final String P = "com.brarolio.laguriofebrianoffline.";
    private final AppHost host = AppHost.get();
    private final Context app = host.app;
    /**
     * Filled in serve with (byte) i, so the content repeats every 256 bytes and a chunk written at
     * the wrong offset makes assertArrayEquals fail.
     */
    private final byte[] song = new byte[40000];
    /**
     * Counted down when /stall starts streaming; slowRequested is counted down when /slow starts.
     * The canceller thread waits on both.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final List<String> heard = new ArrayList<>();
    /**
     * EXTRA_PROGRESS_MAX of the download notification, as seen on the latest broadcast while one
     * was shown.
     */
    private int progressShown;
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        AudioCacheService.putMap("audio_cache.dat", null);
        AudioCacheService.putMap("other.dat", null);
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) i;
        }
        // /song.mp3 is sent whole, /slow.mp3 in 40 parts over 2 s, /stall.mp3 dribbles for 10 s,
        // /page.html is HTML, /missing.mp3 is a 404.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Picks the status, declared length and pacing from the request path alone.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean stall = path.startsWith("/stall"), slow = path.startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // /stall declares 1 << 20 = 1048576 bytes but writes only 100 × 100 = 10000, so its
            // response never completes on its own. The 404 still sends the 40000-byte body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, stall ? 1 << 20 : song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!stall && !slow) {
                    out.write(song);
                    return;
                }
                (slow ? slowRequested : requested).countDown();
                for (int i = 0; i < (slow ? 40 : 100); i++) {
                    // /slow writes bytes i*1000 to i*1000+999, so its 40 parts rebuild song
                    // exactly; /stall rewrites the first 100 bytes each time.
                    out.write(song, slow ? i * 1000 : 0, slow ? 1000 : 100);
                    out.flush();
                    Thread.sleep(slow ? 50 : 100);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the try-with-resources still closes the response
                // body.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void close() {
        host.close();
        // A delay of 0 stops the server without waiting for open exchanges, such as a
        // still-dribbling /stall.
        server.stop(0);
    }

    /**
     * The server was bound to port 0, so the real port is read back here.
     */
    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** Hands the screen a playlist of these tracks the way the playlist manager does. */
    private void playlist(String... files) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio495601/playlist_930314_636870_495601";
        Audio495601_PlaylistManager.setCurrentPlaylist(builder.setTracks(files, files, null, null).build());
        reload();
    }

    private void reload() {
        // Announcing the load makes the screen pick up the new current playlist; settle lets that
        // take effect before the caller asserts.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Audio495601.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.settle();
    }

    /** A pick from the track menu of the row, in a group that the menu does not show. */
    private void pick(int group, int row) {
        // The item id carries the row and the group id picks the action; below, group 12 starts a
        // download and group 13 cancels one.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        host.screen().onContextItemSelected(item);
    }

    private void command(String action, String extra, String value) {
        // Both the action and the extra key are prefixed with P; value may be null, as with
        // LOAD_CACHE and SAVE_CACHE.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value));
        host.settle();
    }

    /** Records the broadcasts heard but PROGRESS, and the download notification's progress bar when one shows. */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter holds every category the intent carries, so
        // broadcasts tagged with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(P + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // PROGRESS broadcasts are kept out of heard, so the expected list does not depend
                // on how many chunks a download arrives in. The notification is still read on
                // every broadcast.
                if (!intent.getAction().endsWith("PROGRESS")) {
                    heard.add(intent.getAction().substring(P.length()));
                }
                Notification shown = downloadNotification();
                if (shown != null) {
                    progressShown = shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
            }
        }, filter);
    }

    private Notification downloadNotification() {
        // The shadow returns the notification posted under this id, or null when none is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    /**
     * Neither the final file nor its ".part" file may remain.
     */
    private static void assertNoFileLeft(CacheItem item) {
        assertFalse(new File(item.filename).exists());
        assertFalse(new File(item.filename + ".part").exists());
    }

    @Test
    public void bindingMergesOldCacheFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setProgress("http://example.com/a.mp3", 7);
        old.save(app, "Audio495601_cache.dat");
        host.launch();
        assertEquals("audio_cache.dat", cache().currentFilename);
        assertEquals(7, cache().getItem("http://example.com/a.mp3").progress);
        assertFalse(app.getFileStreamPath("Audio495601_cache.dat").exists());
        assertTrue(AudioCacheService.hasNotFound(app, "Audio495601_cache.dat"));
        host.close();
        assertEquals(7, AudioCacheMap.load(app, "audio_cache.dat").getItem("http://example.com/a.mp3").progress);
    }

    @Test
    public void downloadIsSavedLoadedBackAndDeleted() throws Exception {
        host.launch();
        listen("FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.DELETED");
        String url = url("/song.mp3");
        command("DOWNLOAD", "FROM_URI", url);
        CacheItem item = cache().getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertArrayEquals(song, Files.readAllBytes(new File(item.filename).toPath()));
        assertFalse(new File(item.filename + ".part").exists());
        // The notification's progress maximum equals the full song length, 40000.
        assertEquals(song.length, progressShown);
        // A second download of an already cached URL leaves no download notification.
        command("DOWNLOAD", "FROM_URI", url);
        assertNull(downloadNotification());

        AudioCacheMap saved = cache().currentMap;
        command("LOAD_CACHE", "FILENAME", null);
        // LOAD_CACHE replaces the in-memory map with a new instance read back from disk.
        assertNotSame(saved, cache().currentMap);
        CacheItem loaded = cache().getItem(url);
        assertEquals(item.filename, loaded.filename);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.status);
        assertTrue(loaded.downloaded);

        command("DELETE", "FROM_URI", url);
        assertFalse(new File(item.filename).exists());
        assertFalse(cache().getItem(url).downloaded);
        command("SAVE_CACHE", "FILENAME", null);
        assertFalse(AudioCacheMap.load(app, "audio_cache.dat").getItem(url).downloaded);
        // Only one DOWNLOADED appears, so the repeated download sends none.
        assertEquals("[AudioCache.broadcast.DOWNLOADED, AudioCache.broadcast.SAVED, AudioCache.broadcast.LOADED, "
                + "AudioCache.broadcast.DELETED, AudioCache.broadcast.SAVED]", heard.toString());
    }

    @Test
    public void refusedOrFailedDownloadLeavesNoFile() {
        host.launch();
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            String url = url(path);
            command("DOWNLOAD", "FROM_URI", url);
            CacheItem item = cache().getItem(url);
            assertEquals(CacheItem.Status.ERROR, item.status);
            assertNoFileLeft(item);
        }
    }

    @Test
    public void cancelStopsRunningOrQueuedDownload() throws Exception {
        String first = url("/slow.mp3"), queued = url("/queued.mp3"), running = url("/stall.mp3");
        host.launch();
        playlist(first, queued, running);
        pick(12, 0);
        pick(12, 1);
        pick(12, 2);
        // The host's settle waits for the running download, so the screen's cancels and their
        // delivery come from another thread, as they would from Android's main thread: row 2's
        // while it is queued behind row 1, row 3's while it runs.
        Thread canceller = new Thread(() -> {
            CountDownLatch[] runs = {slowRequested, requested};
            for (int row = 1; row <= 2; row++) {
                try {
                    // The await result is ignored, so after 20 s the cancel is sent anyway.
                    runs[row - 1].await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                pick(13, row);
                // Delivers the cancel intent the screen just started, with start id 3 + row, that
                // is 4 and then 5.
                host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 3 + row);
            }
        });
        canceller.start();
        host.settle();
        // Joining ensures both cancels were delivered before the items are checked.
        canceller.join();
        CacheItem downloaded = cache().getItem(first);
        assertEquals(CacheItem.Status.DOWNLOADED, downloaded.status);
        assertArrayEquals(song, Files.readAllBytes(new File(downloaded.filename).toPath()));
        for (String url : new String[] {queued, running}) {
            CacheItem item = cache().getItem(url);
            assertEquals(CacheItem.Status.CANCELLED, item.status);
            assertNoFileLeft(item);
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        host.launch();
        String url = url("/song.mp3");
        cache().download(url);
        cache().selectFile("other.dat", false);
        host.settle();
        CacheItem item = AudioCacheMap.load(app, "audio_cache.dat").getItem(url);
        assertTrue(item.downloaded);
        assertArrayEquals(song, Files.readAllBytes(new File(item.filename).toPath()));
        assertFalse(cache().getItem(url).downloaded);
    }

    @Test
    public void trackMenuGroupsActThroughServices() {
        String url = url("/song.mp3");
        // Registers a 3000 ms duration for the URL, so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        host.launch();
        playlist(url, "morning_tone.wav");
        // Group 11 on row 0 must both download and start playing the track. Below, 16 pauses, 14
        // plays row 1, 18 resets progress, 17 stops and 19 deletes the file.
        pick(11, 0);
        host.settle();
        AudioService audio = host.service(AudioService.class);
        assertTrue(cache().getItem(url).downloaded);
        assertTrue(audio.isPlaying());
        assertEquals(url, audio.getCurrentItem().uri);
        pick(16, 0);
        host.settle();
        assertTrue(audio.isPaused());
        pick(14, 1);
        host.settle();
        assertEquals("morning_tone.wav", audio.getCurrentItem().uri);
        cache().setProgress(url, 900);
        pick(18, 0);
        // No settle is needed here: the progress reset is visible at once.
        assertEquals(0, cache().getItem(url).progress);
        pick(17, 1);
        host.settle();
        assertFalse(audio.isPlaying());
        String path = cache().getPath(url);
        pick(19, 0);
        host.settle();
        assertFalse(new File(path).exists());
        assertFalse(cache().getItem(url).downloaded);
    }

    @Test
    public void cacheCheckClearsGoneFilesAndFollowsPlayState() throws Exception {
        String kept = "http://example.com/kept.mp3";
        String gone = "http://example.com/gone.mp3";
        host.launch();
        AudioCacheService cache = cache();
        File file = new File(cache.currentMap.getDirectory(), "kept.mp3");
        // The cache directory may not exist yet in a fresh test.
        file.getParentFile().mkdirs();
        file.createNewFile();
        cache.currentMap.setPath(kept, file.getPath());
        cache.setDownloaded(kept, true);
        cache.currentMap.setPath(gone, file.getParent() + "/gone.mp3");
        cache.setDownloaded(gone, true);
        cache.setStatus(gone, CacheItem.Status.PLAYING);
        playlist(kept, gone, "morning_tone.wav");
        assertTrue(cache.getItem(kept).downloaded);
        assertFalse(cache.getItem(gone).downloaded);
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(gone).status);
        // Row 2 is morning_tone.wav, the third track.
        host.tapRow(2);
        reload();
        assertEquals(CacheItem.Status.PLAYING, cache.getItem("morning_tone.wav").status);
        host.tap(R.id.pause);
        reload();
        assertEquals(CacheItem.Status.PAUSED, cache.getItem("morning_tone.wav").status);
    }
}
