/*
 * Checks playlist rules directly on Playlist objects: next and previous under each play and repeat
 * mode, and save, load and expand round trips. It then checks playback in the launched app,
 * covering track end under each repeat mode, sources that fail, audio focus changes, and a list
 * built in memory when the playlist manager component is disabled. host.advance moves time forward
 * so that tracks end or retries run. The host is closed after each test.
 */
package com.brarolio.laguriofebrianoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    static final String ID = "Audio495601/playlist_930314_636870_495601";
    static final String[] FILES = {"morning_tone.wav", "evening_chime.wav", "night_hum.wav"};
    final AppHost host = AppHost.get();
    final Application app = host.app;

    @After
    public void close() {
        host.close();
    }

    /**
     * Builds the three FILES tracks, titled A, B and C, with no context.
     */
    static Playlist list(Playlist.PlayMode mode) {
        Playlist.Builder b = new Playlist.Builder(null);
        b.path = ID;
        b.playMode = mode;
        return b.setTracks(FILES, new String[] {"A", "B", "C"}, null, new String[] {"audio", "stream"}).build();
    }

    String bar() {
        return ((TextView) host.screen().findViewById(R.id.track_title)).getText().toString();
    }

    AudioService service() {
        return host.service(AudioService.class);
    }

    /** Launches the screen on a saved list of the given tracks. */
    void launchWith(String... uris) throws IOException {
        Playlist saved = list(Playlist.PlayMode.SEQUENTIAL);
        saved.items = new ArrayList<>();
        for (String uri : uris) {
            saved.items.add(new AudioItem(uri, uri, null, AudioItem.Type.AUDIO));
        }
        try (OutputStream out = app.openFileOutput("Audio495601_playlist.json", 0)) {
            new Playlist.StorageTask(saved).save(new DataOutputStream(out));
        }
        host.launch();
    }

    @Test
    public void nextAndPreviousFollowModes() {
        Playlist p = list(Playlist.PlayMode.SEQUENTIAL);
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL, ended = Playlist.AdvanceReason.TRACK_ENDED;
        // From index 1, a track end moves to 2. At the end with repeat off it returns -1, while a
        // manual step wraps to 0, and previous from 0 gives 2. ONE_TRACK repeats 2 on a track end,
        // but a manual step still moves to 0.
        p.setCurrentIndex(1);
        assertEquals(2, p.next(ended));
        assertEquals(-1, p.next(ended));
        assertEquals(0, p.next(manual));
        assertEquals(2, p.previous());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, p.next(ended));
        assertEquals(0, p.next(manual));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, p.next(ended));
        p.playMode = Playlist.PlayMode.SHUFFLE;
        // Shuffling puts the current index 0 first, so with ALL_TRACKS the order wraps back to 0
        // after its third entry. With repeat OFF, a track end from the last entry gives -1.
        p.shuffle();
        ArrayList<Integer> order = p.shuffleOrder;
        assertEquals(0, (int) order.get(0));
        assertEquals(order.get(1), (Integer) p.next(manual));
        assertEquals(order.get(2), (Integer) p.next(ended));
        assertEquals(0, p.next(ended));
        assertEquals(order.get(2), (Integer) p.previous());
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals(-1, p.next(ended));
    }

    @Test
    public void storageAndExpandTasks() throws Exception {
        Playlist p = list(Playlist.PlayMode.SHUFFLE);
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist.StorageTask saver = new Playlist.StorageTask(p);
        try (OutputStream out = app.openFileOutput("t.json", 0)) {
            saver.save(new DataOutputStream(out));
        }
        Playlist.StorageTask loader = new Playlist.StorageTask();
        loader.load(app, "t.json");
        Playlist q = new Playlist(loader, app);
        assertEquals(saver.timestampMillis, loader.timestampMillis);
        assertTrue(q.matches(p) && q.items.equals(p.items) && q.shuffleOrder.equals(p.shuffleOrder));
        assertEquals(Arrays.asList(ID, 2, Playlist.PlayMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK),
                Arrays.asList(q.folder, q.getCurrentIndex(), q.playMode, q.repeatMode));

        AudioItem mine = new AudioItem("evening_chime.wav/", "Mine", null, AudioItem.Type.AUDIO);
        Playlist.ExpandTask expand = new Playlist.ExpandTask(ID, Arrays.asList(mine));
        // The given item, whose uri has a trailing slash, stays as item 0, and expansion fills the
        // list to three with night_hum.wav last. A cancelled task returns only the given item.
        Playlist e = expand.expand(FILES, null, null, null).build();
        assertTrue(e.getItem(0) == mine && e.size() == 3 && e.getItemUri(2).equals(FILES[2]));
        expand = new Playlist.ExpandTask(ID, Arrays.asList(mine));
        expand.cancel();
        assertEquals(1, expand.expand(FILES, null, null, null).build().size());
        assertTrue(expand.isCancelled());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        host.launch();
        host.tapRow(0);
        host.advance(3100);
        assertEquals("Evening Chime", bar());
        service().setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        host.advance(4100);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying() && service().getPosition() < 1000);
        service().setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        host.tapRow(2);
        host.advance(5100);
        assertEquals("Morning Tone", bar());
        service().setRepeatMode(Playlist.RepeatMode.OFF);
        host.tapRow(2);
        host.advance(5100);
        assertTrue(service().isStopped());
    }

    void focus(int change) {
        // Calls the listener of the latest focus request directly, as the system would on a focus
        // change.
        shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        host.settle();
    }

    @Test
    public void failuresAndFocus() throws Exception {
        String url = "http://localhost/a.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("down"));
        launchWith("missing.wav", url, FILES[0]);
        host.tapRow(0);
        assertTrue(service().isStopped());
        assertEquals("Unable to play missing.wav", bar());
        host.tapRow(1);
        assertEquals(url, bar());
        host.advance(3000);
        assertEquals(3, service().retryCount);
        assertEquals("Unable to play " + url, bar());
        host.tapRow(2);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service().isPaused());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service().isPlaying());
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service().setAutoResume(false);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service().isPaused());
    }

    @Test
    public void listBuiltInMemoryWithoutManager() {
        assertTrue(Playlist.isExpandable(app));
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, Audio495601_PlaylistManager.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertFalse(Playlist.isExpandable(app));
        host.launch();
        assertTrue(host.describeScreen().contains("3. Night Hum"));
        assertEquals(0, app.fileList().length);
    }
}
