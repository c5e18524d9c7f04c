/*
 * Checks setting a track as ringtone, notification or alarm sound from a track's menu, and sharing
 * a track. A small content provider takes the media store's authority and keeps each inserted row
 * in a list. A test can then read a default sound's URI from system settings and map its id back
 * to the row the app inserted. App-op modes and granted permissions are set on the shadows to walk
 * through the dialogs for write-settings and storage permissions. Refusals are checked through
 * their toasts.
 */
package com.brarolio.laguriofebrianoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final AppHost host = AppHost.get();

    /** The media store: a row's id is its index. */
    public static class Media extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }
    }

    private Media media;

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY sends the app's media store inserts to this
        // provider.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Lets files with the wav extension resolve to an audio mime type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
    }

    @After
    public void close() {
        host.close();
    }

    /** The media store row of a type's default sound. */
    private ContentValues defaultSound(int type) {
        // The stored URI came from this provider's insert, so its id is the row index. This lookup
        // only works for a default that the app set during the test.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        return media.rows.get((int) ContentUris.parseId(uri));
    }

    private void answer(int button) {
        // Settles after the click, so whatever the click starts has run before the next check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.settle();
    }

    private void writeSettings(int mode) {
        // Sets whether this app may write system settings: MODE_ERRORED refuses and MODE_ALLOWED
        // grants.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void setsEachKindOfSound() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        host.launch();
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        String[] kinds = {"Ringtone", "Notification", "Alarm"};
        for (int i = 0; i < 3; i++) {
            host.pickTrackMenu(i, items[i]);
            // Track i is set as kind i, and 1 << i gives that kind's RingtoneManager type.
            ContentValues row = defaultSound(1 << i); // ringtone 1, notification 2, alarm 4
            assertEquals(true, row.getAsBoolean("is_" + kinds[i].toLowerCase()));
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            // Each copy goes to the public folder for its kind ("Ringtones", "Notifications" or
            // "Alarms") and has the same length as its asset.
            assertEquals(Environment.getExternalStoragePublicDirectory(kinds[i] + "s"), copy.getParentFile());
            assertEquals(host.app.getAssets().openFd("Audio495601/playlist_930314_636870_495601/" + copy.getName()).getLength(), copy.length());
        }
    }

    @Test
    public void asksForPermissions() {
        // Write-settings is refused and a storage rationale is due, so both explanation dialogs
        // are expected in turn.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Activity activity = host.launch();
        ShadowActivity screen = shadowOf(activity);

        host.pickTrackMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(host.app.getString(R.string.write_settings_permission_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Declining opens nothing, so picking the item again shows the same question.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(screen.getNextStartedActivityForResult());
        host.pickTrackMenu(0, R.string.audio_context_menu_notification_sound);
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent settings = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Once the settings screen returns with writing allowed, the request goes on to storage,
        // which is still not granted.
        screen.receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();

        assertEquals(host.app.getString(R.string.file_save_permission_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(screen.getLastRequestedPermission());
        host.pickTrackMenu(0, R.string.audio_context_menu_notification_sound);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The request code follows the kind of sound: 2 here for a notification, and 1 for a
        // ringtone in messages.
        assertEquals(2, screen.getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{0});
        host.settle();
        // Track 0 is Morning Tone, the track picked each time.
        assertEquals("Morning Tone", defaultSound(RingtoneManager.TYPE_NOTIFICATION).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void messages() {
        // Without telephony the menu has no ringtone item; a pending request gets the message.
        Activity activity = host.launch();
        host.pickTrackMenu(0, R.string.audio_context_menu_ringtone);
        // The phone type changes between the pick and the permission result, which is delivered by
        // hand with request code 1.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(host.app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{0});
        assertEquals("This device has no phone to ring.", ShadowToast.getTextOfLatestToast());
        // The ringtone item is gone now, so picking it is expected to throw AssertionError.
        assertThrows(AssertionError.class, () -> host.pickTrackMenu(0, R.string.audio_context_menu_ringtone));

        // Replaces the list with a single stream track, which cannot be saved as a sound.
        TrackInfoTest.loadStreams(host, new String[]{"http://localhost/live"}, new String[]{"Radio"});
        host.pickTrackMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());
        // With storage removed, the alarm copy has nowhere to go.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.pickTrackMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("There is no external storage to save the alarm sound on.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTrack() {
        Activity activity = host.launch();
        // Track 1 is Evening Chime. The share text holds only the title for a local track, while a
        // stream's text also carries its URI.
        host.pickTrackMenu(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Evening Chime", send.getStringExtra(Intent.EXTRA_TEXT));
        TrackInfoTest.loadStreams(host, new String[]{"http://localhost/live"}, new String[]{"Radio"});
        host.pickTrackMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio http://localhost/live", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
