/*
 * Drives the playlist manager service and checks the broadcasts it announces. Each test either
 * starts the app or sends the service explicit requests, and a local receiver records every
 * broadcast. The saved list in the app's files directory is written by hand to set up fresh,
 * stale, missing and broken cases. Each check compares the broadcasts heard since the last check,
 * in order, and also checks the status the manager stored.
 */
package com.brarolio.laguriofebrianoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P prefixes action and broadcast names, and X prefixes extras. F is the saved list's file
     * name inside the app's files directory.
     */
    static final String F = "Audio495601_playlist.json", P = "com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager.",
            X = "com.brarolio.laguriofebrianoffline.PlaylistManager.extra.";
    final AppHost host = AppHost.get();
    final Application app = host.app;
    final File file = new File(app.getFilesDir(), F);
    final List<String> heard = new ArrayList<>();
    /**
     * Records each broadcast as its name after the broadcast prefix, plus the status extra when
     * there is one. A not-loaded broadcast with status STALE is heard as "PLAYLIST_NOT_LOADED
     * STALE".
     */
    final BroadcastReceiver ear = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String s = i.getStringExtra(X + "STATUS");
            // The 10 skipped characters are "broadcast.", which follows P in every action the
            // filter accepts.
            heard.add(i.getAction().substring(P.length() + 10) + (s == null ? "" : " " + s));
        }
    };

    @Before
    public void listen() {
        IntentFilter f = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            f.addAction(P + "broadcast." + a);
        }
        // An intent matches a filter only if the filter lists each of the intent's categories, so
        // this lets broadcasts sent with the default category through.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(ear, f);
    }

    @After
    public void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(ear);
        host.close();
    }

    /** The saved list, with its time of saving hoursAgo hours back and one track. */
    void write(int hoursAgo, String uri, String title) throws Exception {
        // The product is taken in long, so the age in milliseconds cannot overflow an int. For
        // example, 25 hours gives 90,000,000 ms before now.
        write("{\"timestamp\":" + (System.currentTimeMillis() - hoursAgo * 3600000L)
                + ",\"id\":\"Audio495601/playlist_930314_636870_495601\",\"folder\":\"Audio495601/playlist_930314_636870_495601\","
                + "\"items\":[{\"uri\":\"" + uri + "\",\"title\":\"" + title + "\"}]}");
    }

    void write(String text) throws Exception {
        // Mode 0 writes a private file and replaces any earlier content.
        try (OutputStream out = app.openFileOutput(F, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    List<String> heard() {
        // Copies the list and then clears it, so each check sees only the broadcasts since the
        // previous check.
        List<String> all = new ArrayList<>(heard);
        heard.clear();
        return all;
    }

    void request(String action, boolean withFile) {
        Intent i = new Intent(P + "action." + action, null, app, Audio495601_PlaylistManager.class);
        if (withFile) {
            i.putExtra(X + "FILENAME", F);
        }
        // SAVE_AFTER_EXPANDING makes a successful expand also save, which is why the expands below
        // are followed by PLAYLIST_SAVED.
        i.putExtra(X + "FILES_RES_ID", R.array.Audio495601_track_files).putExtra(X + "TITLES_RES_ID", R.array.Audio495601_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio495601_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio495601_track_types).putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // The request runs later, so each test settles the host before checking the result.
        app.startService(i);
    }

    void expect(PlaylistManagerStatus status, String... broadcasts) {
        // Joining both lists keeps their order in the comparison, so the same broadcasts in
        // another order fail.
        assertEquals(String.join(", ", broadcasts), String.join(", ", heard()));
        assertEquals(status, Audio495601_PlaylistManager.readStatus(app));
    }

    int rows() {
        // Track rows are the only lines indented by two spaces after a newline. Three rows split
        // the text into four parts, giving 3.
        return host.describeScreen().split("\n  ").length - 1;
    }

    @Test
    public void listKeptAcrossStarts() throws Exception {
        // A list saved 23 hours ago is expected to load as it is and then be saved again.
        write(23, "night_hum.wav", "Kept");
        host.launch();
        expect(PlaylistManagerStatus.SAVED, "PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertTrue(host.describeScreen().contains("1. Kept"));
        assertEquals(1, rows());
        // Deleting the file and then leaving shows that leaving writes the list back.
        file.delete();
        host.leave();
        expect(PlaylistManagerStatus.SAVED, "PLAYLIST_SAVED");
        assertTrue(file.exists());
        // A list saved 25 hours ago is expected to be refused as stale. The default list of three
        // tracks is then expanded from resources and saved.
        write(25, "night_hum.wav", "Old");
        host.comeBack();
        expect(PlaylistManagerStatus.SAVED, "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertTrue(host.describeScreen().contains("1. Morning Tone"));
        assertEquals(3, rows());
        host.leave();
        // Drops the broadcasts from leaving, which this test does not check.
        heard();
        file.delete();
        host.comeBack();
        expect(PlaylistManagerStatus.SAVED, "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertTrue(file.exists());
    }

    @Test
    public void managerRequests() throws Exception {
        // With no current playlist, both save and expand fail. Load finds no file, since none was
        // written here.
        Audio495601_PlaylistManager.setCurrentPlaylist(null);
        request("SAVE", true);
        host.settle();
        expect(PlaylistManagerStatus.ERROR_SAVING, "ERROR ERROR_SAVING");
        request("EXPAND", true);
        host.settle();
        expect(PlaylistManagerStatus.ERROR_EXPANDING, "ERROR ERROR_EXPANDING");
        request("LOAD", true);
        host.settle();
        expect(PlaylistManagerStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED NOT_FOUND");
        Playlist.Builder empty = new Playlist.Builder(app);
        empty.path = "Audio495601/playlist_930314_636870_495601";
        Audio495601_PlaylistManager.setCurrentPlaylist(empty.build());
        // The cancel is sent before the expand with no settling between them, so that expand stops
        // with CANCELLED_EXPANDING.
        request("CANCEL", false);
        request("EXPAND", true);
        host.settle();
        expect(PlaylistManagerStatus.CANCELLED_EXPANDING, "ERROR CANCELLED_EXPANDING");
        // A second expand runs to the end: it fills the empty list with the three resource tracks
        // and saves it.
        request("EXPAND", true);
        host.settle();
        expect(PlaylistManagerStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Playlist expanded = Audio495601_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        request("LOAD", true);
        host.settle();
        expect(PlaylistManagerStatus.FRESH, "PLAYLIST_LOADED");
        Playlist loaded = Audio495601_PlaylistManager.getCurrentPlaylist();
        // Loading builds a new object whose content equals the expanded list.
        assertTrue(loaded != expanded && loaded.matches(expanded) && loaded.items.equals(expanded.items));
        request("CANCEL", false);
        request("LOAD", true);
        host.settle();
        expect(PlaylistManagerStatus.CANCELLED_LOADING, "ERROR CANCELLED_LOADING");
        // Without a file name, loading fails through the ERROR broadcast. With a truncated JSON
        // file, it fails through PLAYLIST_NOT_LOADED instead. Both cases leave the status
        // ERROR_LOADING.
        request("LOAD", false);
        host.settle();
        expect(PlaylistManagerStatus.ERROR_LOADING, "ERROR ERROR_LOADING");
        write("{\"items\":");
        request("LOAD", true);
        host.settle();
        expect(PlaylistManagerStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED ERROR_LOADING");
    }
}
