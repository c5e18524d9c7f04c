/*
 * Exercises the launcher screen together with the audio service. The screen lists the playlist's
 * tracks, controls playback, shows the shuffle and repeat state, and keeps its state across
 * recreation and relaunch. Each test launches through the shared host, acts by tapping views or
 * picking menu items, and reads back views, toasts, dialogs and the service's state. It settles
 * the host or advances the clock wherever work is scheduled. Modes changed on the screen reach the
 * playlist the service plays and survive a close and relaunch.
 */
package com.brarolio.laguriofebrianoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final AppHost host = AppHost.get();

    @After
    public void close() {
        host.close();
    }

    /**
     * Fails with a cast error if the id is not a TextView on the current screen.
     */
    private String text(int id) {
        return ((TextView) host.screen().findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
        return host.screen().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Playlist screenPlaylist() {
        RecyclerView list = host.screen().findViewById(R.id.recycler);
        // Returns the adapter's own list, which is compared by identity below with the service's
        // list.
        return ((PlaylistAdapter) list.getAdapter()).playlist;
    }

    @Test
    public void startShowsListAndIdlePlayer() {
        Activity activity = host.launch();
        assertEquals("Songs", activity.getActionBar().getTitle());
        assertEquals("Title: Songs\nTracks:\n  1. Morning Tone\n  2. Evening Chime\n  3. Night Hum\n"
                + "Player: No track  0:00 / 0:00\nButtons: Shuffle Previous Play Next Repeat\n", host.describeScreen());
        // Nothing is added to the ad container at start.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void tapPlaysTrackAndMarksRow() {
        host.launch();
        host.tapRow(1);
        assertEquals("Evening Chime", text(R.id.track_title));
        // The total time is the track's length, so Evening Chime is expected to run 4 seconds.
        assertEquals("0:04", text(R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        assertTrue(host.service(AudioService.class).isPlaying());
        // Only the playing row gets the current-track colour. Other rows keep colour 0, which is
        // transparent.
        assertEquals(host.app.getColor(R.color.current_track), ((ColorDrawable) host.row(1).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) host.row(0).getBackground()).getColor());
    }

    @Test
    public void pauseBlinksPlayResumesStopEnds() {
        host.launch();
        host.tapRow(0);
        host.tap(R.id.pause);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPaused());
        assertTrue(shows(R.id.play));
        // While paused, the elapsed time blinks, so two samples 500 ms apart see opposite
        // visibility.
        host.advance(500);
        boolean first = shows(R.id.time_current);
        host.advance(500);
        assertTrue(first != shows(R.id.time_current));
        host.tap(R.id.play);
        assertTrue(service.isPlaying());
        // After resuming and a full second passing, the time is shown steadily again.
        host.advance(1000);
        assertTrue(shows(R.id.time_current));
        assertTrue(shows(R.id.pause));
        host.pickMenu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shows(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveTheServiceOrOnlyTheSelection() {
        host.launch();
        host.tapRow(0);
        host.tap(R.id.next);
        AudioService service = host.service(AudioService.class);
        assertEquals("Evening Chime", service.getNowPlayingText());
        host.tap(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));

        // Giving the service a list with a different id means the screen's list is no longer the
        // one being played. Next and previous then only move the screen's selection and leave the
        // service stopped.
        Playlist other = new Playlist.Builder(host.app).build();
        other.id = "another list";
        service.setPlaylist(other);
        Playlist mine = screenPlaylist();
        host.tap(R.id.next);
        assertEquals(1, mine.getCurrentIndex());
        assertTrue(service.isStopped());
        host.tap(R.id.prev);
        assertEquals(0, mine.getCurrentIndex());
    }

    @Test
    public void seekBarDragMovesPlayback() {
        host.launch();
        host.tapRow(2);
        SeekBar seekBar = host.screen().findViewById(R.id.seekbar);
        // The true argument marks the change as made by the user. 2500 ms is shown as 0:02, so
        // whole seconds are rounded down.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.settle();
        assertEquals(2500, host.service(AudioService.class).getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleToggledKeptAndFollowed() {
        Activity activity = host.launch();
        ImageButton button = activity.findViewById(R.id.indicator_shuffle);
        ColorFilter off = button.getColorFilter();
        host.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, button.getColorFilter());
        assertEquals(Playlist.PlayMode.SHUFFLE, screenPlaylist().playMode);
        // Closing and relaunching shows that the shuffle mode was stored.
        host.close();
        host.launch();
        assertEquals(Playlist.PlayMode.SHUFFLE, screenPlaylist().playMode);
        host.tapRow(0);
        Playlist playlist = screenPlaylist();
        // Takes the track after 0 in the shuffle order, wrapping past the end. For example, order
        // [2, 0, 1] puts 0 at position 1, so next is order[2], which is track 1.
        int next = playlist.shuffleOrder.get((playlist.shuffleOrder.indexOf(0) + 1) % 3);
        host.tap(R.id.next);
        assertEquals(next, playlist.getCurrentIndex());
        // Turning shuffle off from the menu also changes the service's mode.
        host.pickMenu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlayMode.SEQUENTIAL, host.service(AudioService.class).getPlayMode());
        // Two taps turn shuffle on and then off, so the last toast reports it off.
        host.tap(R.id.indicator_shuffle);
        host.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatCyclesAndIsKept() {
        Activity activity = host.launch();
        ImageButton button = activity.findViewById(R.id.indicator_repeat);
        ColorFilter off = button.getColorFilter();
        // Each tap moves the mode from off to the current song, then to all songs, then back to
        // off.
        host.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, button.getColorFilter());
        host.tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        host.tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The single-track mode set here through the menu is what the relaunch is expected to
        // find.
        host.pickMenu(R.id.repeat_mode_single);
        host.close();
        host.launch();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screenPlaylist().repeatMode);
    }

    @Test
    public void menuSharesGoesToCurrentAndRefreshes() {
        Activity activity = host.launch();
        host.tapRow(0);
        host.pickMenu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));
        host.pickMenu(R.id.goto_current_track);
        assertEquals("There is no current track to go to", ShadowToast.getTextOfLatestToast());

        host.tapRow(1);
        Playlist before = screenPlaylist();
        // While the refresh runs, its menu item shows a progress bar. Settling finishes the
        // refresh and removes the bar.
        host.optionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(host.optionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(host.optionsMenu().findItem(R.id.refresh).getActionView());
        // The refresh replaces the list object, gives the new list to the service as well, and
        // keeps the current track at index 1.
        assertTrue(before != screenPlaylist());
        assertEquals(3, screenPlaylist().size());
        assertTrue(screenPlaylist() == host.service(AudioService.class).getPlaylist() && screenPlaylist().isCurrentIndex(1));
    }

    @Test
    public void recreateKeepsStatusAndTrackInfo() {
        host.launch();
        host.tapRow(1);
        host.tap(R.id.pause);
        // The info dialog for track 1 is open when the screen is recreated.
        host.pickTrackMenu(1, R.string.audio_context_menu_track_info);
        host.recreate();
        assertEquals("Evening Chime", text(R.id.track_title));
        assertTrue(shows(R.id.play));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Evening Chime", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A chime at 880 Hz.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // A fetch still running when the screen is recreated, before its list is loaded again: the
        // cancelled task never reports, so the screen saves the track as still being fetched.
        Audio495601 screen = (Audio495601) host.screen();
        // Sets the info item by hand and opens dialog 3 for it, so a fetch starts for track 2,
        // Night Hum.
        screen.trackInfoItem = screenPlaylist().getItem(2);
        screen.showDialog(3);
        screen.trackInfoTask.cancel(true);
        host.recreate();
        assertEquals("Unable to read the track info of night_hum.wav", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noUpArrowWithoutParentAndErrorDialogForMissingItem() {
        Activity activity = host.launch();
        // The screen has no parent activity, so the home-as-up bit stays clear.
        assertEquals(0, activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP);
        // Opening dialog 3 with no chosen item falls back to an error message.
        activity.showDialog(3);
        host.settle();
        android.app.AlertDialog error = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("Could not get the selected item.", shadowOf(error).getMessage().toString());
    }
}
