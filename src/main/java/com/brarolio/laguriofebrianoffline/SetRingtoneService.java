/*
 * Reads the track, its folder and the sound type from extras keyed under PREFIX, and does the work
 * in setSound. Any IOException or RuntimeException becomes the ERROR broadcast, and the success
 * and error broadcasts both carry the type back. setSound checks that the file extension maps to
 * an audio MIME type and copies the bytes. It then replaces any media-store row for the target
 * path with a fresh one and makes that row's URI the default for the type.
 */
package com.brarolio.laguriofebrianoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track (an asset of the playlist's folder, or a file) the system ringtone, notification
 * sound or alarm sound: copies it to the public folder of that kind on external storage, adds it
 * to the media store as that kind and makes it the default. Broadcasts RINGTONE_SET, or ERROR
 * with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.brarolio.laguriofebrianoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem track = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // A missing type reads as 0, which matches none of the RingtoneManager types, so
        // directoryOf throws and an ERROR naming the ringtone is sent.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            setSound(track, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not set " + track.uri + " as sound of type " + type, e);
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound, getString(typeName(type))));
        }
        // This runs after the try, so the success intent and the error intent both carry the type.
        result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem track, String folder, int type) throws IOException {
        String name = new File(track.uri).getName();
        // The extension is whatever follows the last dot, lower-cased: "Bell.MP3" gives "mp3". A
        // name with no dot is used whole.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        if (mimeType == null || !mimeType.startsWith("audio/")) {
            throw new IOException("Not a known audio type: " + name);
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryOf(type));
        directory.mkdirs();
        // The copy keeps the source's file name, so setting the same track again overwrites the
        // earlier copy.
        File target = new File(directory, name);
        // Assets are opened relative to the folder: folder "sounds" and uri "bell.ogg" give
        // "sounds/bell.ogg". A null or empty folder uses the uri as it is.
        String asset = folder == null || folder.isEmpty() ? track.uri : folder + "/" + track.uri;
        // Both streams are closed when the copy ends or fails, and a failed copy skips the
        // media-store steps below.
        try (InputStream in = track.isAsset() ? getAssets().open(asset) : new FileInputStream(Uri.parse(track.uri).getPath());
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, track.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one of the three flags is true for each type that directoryOf accepts.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // A row left from an earlier copy of this file would keep the new one out.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Without a row there is no URI to make the default, so this counts as a failure.
        if (uri == null) {
            throw new IOException("The media store did not take " + target);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static String directoryOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Caught in onHandleIntent and broadcast as ERROR.
                throw new IllegalArgumentException("Unknown sound type " + type);
        }
    }

    /**
     * Never throws: any type other than notification or alarm is labelled as a ringtone, and the
     * label is used only in the error message.
     */
    private static int typeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }
}
