package com.brarolio.laguriofebrianoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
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
 * Makes a track the system ringtone, notification sound or alarm sound. The track (an asset of
 * the playlist's folder, or a local file) is copied to the public folder of that kind on external
 * storage, added to the media store as that kind and made the default. The result is broadcast
 * as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.brarolio.laguriofebrianoffline.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * Thrown inside onHandleIntent with the message to broadcast.
     */
    private static class RingtoneException extends Exception {
        private static final long serialVersionUID = 1L;

        RingtoneException(String message) {
            super(message);
        }
    }

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        try {
            Uri uri = setRingtone((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM), intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            Intent result = new Intent(ACTION_RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } catch (RingtoneException e) {
            Log.w(TAG, e.getMessage());
            broadcastError(type, e.getMessage());
        }
    }

    private Uri setRingtone(AudioItem track, String folder, int type) throws RingtoneException {
        String directoryName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryName = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryName = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new RingtoneException(getString(R.string.unable_to_set_invalid_type, type));
        }
        String typeName = getTypeName(type);
        if (track == null || track.uri == null || track.uri.length() == 0) {
            throw new RingtoneException(getString(R.string.error_could_not_get_selected_item));
        }
        if (track.type != null && track.type.isStream()) {
            throw new RingtoneException(getString(R.string.unable_to_set_live_stream, typeName));
        }
        if (track.isRemote()) {
            throw new RingtoneException(getString(R.string.unable_to_set_remote_track, typeName));
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new RingtoneException(getString(R.string.unable_to_set_no_external_storage, typeName));
        }

        String sourceName;
        File sourceFile = null;
        String assetPath = null;
        if (track.isAsset()) {
            assetPath = folder == null || folder.length() == 0 ? track.uri : folder + "/" + track.uri;
            sourceName = new File(track.uri).getName();
        } else {
            sourceFile = localFile(track.uri);
            if (sourceFile == null || !sourceFile.canRead()) {
                throw new RingtoneException(getString(R.string.unable_to_set_sound, typeName));
            }
            sourceName = sourceFile.getName();
        }
        if (sourceName.length() == 0) {
            throw new RingtoneException(getString(R.string.unable_to_set_sound, typeName));
        }
        String mimeType = getMimeType(sourceName);
        if (mimeType == null) {
            throw new RingtoneException(getString(R.string.unable_to_set_sound, typeName));
        }

        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new RingtoneException(getString(R.string.unable_to_set_sound, typeName));
        }
        File target = new File(directory, sourceName);
        boolean existed = target.exists();
        try {
            // A file already in place (the same file picked again) is not copied onto itself.
            if (sourceFile == null || !sourceFile.getCanonicalPath().equals(target.getCanonicalPath())) {
                InputStream in = sourceFile != null ? new FileInputStream(sourceFile) : getAssets().open(assetPath);
                try {
                    copy(in, target);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not copy " + track.uri + " to " + target, e);
            if (!existed) {
                target.delete();
            }
            throw new RingtoneException(getString(R.string.unable_to_set_sound, typeName));
        }

        String title = track.title;
        if (title == null || title.trim().length() == 0) {
            int dot = sourceName.lastIndexOf('.');
            title = dot > 0 ? sourceName.substring(0, dot) : sourceName;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        try {
            Uri uri = storeInMediaStore(target, values);
            if (uri == null) {
                throw new RingtoneException(getString(R.string.unable_to_set_sound, typeName));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The platform skips the setting silently when it can't read the entry's type, so
            // the result is read back.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new RingtoneException(getString(R.string.unable_to_set_sound, typeName));
            }
            return uri;
        } catch (RuntimeException e) {
            // For example a SecurityException when writing settings is not allowed.
            Log.w(TAG, "Could not set " + target + " as default of type " + type, e);
            throw new RingtoneException(getString(R.string.unable_to_set_sound, typeName));
        }
    }

    /**
     * Updates the media store entry of the file when there is one (the file was set before, or was
     * already scanned), else inserts one. Returns the entry's URI, or null when none could be made.
     */
    private Uri storeInMediaStore(File file, ContentValues values) {
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        Cursor cursor = resolver.query(collection, new String[]{BaseColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        if (uri != null) {
            resolver.update(uri, values, null, null);
            return uri;
        }
        return resolver.insert(collection, values);
    }

    private void broadcastError(int type, String message) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }

    /**
     * The file of a local track: an absolute path or a file: URI. Null for anything else.
     */
    private static File localFile(String uri) {
        if (uri.startsWith("/")) {
            return new File(uri);
        }
        Uri parsed = Uri.parse(uri);
        if ("file".equalsIgnoreCase(parsed.getScheme()) && parsed.getPath() != null) {
            return new File(parsed.getPath());
        }
        return null;
    }

    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * The audio MIME type for a file name's extension, or null when it is not a known audio type.
     */
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return null;
        }
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null && (mimeType.startsWith("audio/") || "application/ogg".equals(mimeType))) {
            return mimeType;
        }
        // The platform's table may be missing (for example on test hosts), so the usual audio
        // types are known here too.
        switch (extension) {
            case "mp3":
                return "audio/mpeg";
            case "m4a":
            case "mp4":
                return "audio/mp4";
            case "aac":
                return "audio/aac";
            case "ogg":
            case "oga":
                return "audio/ogg";
            case "opus":
                return "audio/opus";
            case "wav":
                return "audio/x-wav";
            case "flac":
                return "audio/flac";
            case "mid":
            case "midi":
                return "audio/midi";
            case "amr":
                return "audio/amr";
            case "3gp":
                return "audio/3gpp";
            case "wma":
                return "audio/x-ms-wma";
            case "mka":
                return "audio/x-matroska";
            default:
                return null;
        }
    }
}
