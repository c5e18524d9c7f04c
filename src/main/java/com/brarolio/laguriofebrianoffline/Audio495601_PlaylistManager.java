/*
 * Runs playlist load, expand and save requests on a background worker thread, one request at a
 * time, and reports each outcome through local broadcasts. A load reads a stored playlist through
 * Playlist.StorageTask, rejects it as stale when a positive age limit is exceeded, and makes it
 * the shared static current playlist. An expand rebuilds that current playlist from four
 * string-array resources through Playlist.ExpandTask and can then save the result, while a save
 * writes the current playlist to a private app file. Each request records its status both in a
 * volatile field and in private shared preferences, so static helpers such as isLoading can query
 * progress without a service instance. A cancel request is acted on in onStartCommand before
 * queueing, marking running tasks cancelled and stopping the service.
 */
package com.brarolio.laguriofebrianoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <code>IntentService</code> which loads, expands and saves playlists in the background.
 */
public class Audio495601_PlaylistManager extends IntentService
{
    /**
     * Prefix of the requests and broadcasts of the playlist manager.
     */
    private static final String ACTION_PREFIX = "com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager.";

    /**
     * Broadcast actions identifiers.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Actions of the result broadcasts sent through LocalBroadcastManager; each result intent also
     * carries CATEGORY_DEFAULT and, depending on the case, the filename, playlist id or status
     * name as extras.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Action request identifiers.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Only LOAD stays private and is reached through createLoadIntent; EXPAND, SAVE and CANCEL are
     * public so other classes can build those requests themselves.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra fields identifiers.
     */
    private static final String EXTRA_PREFIX = "com.brarolio.laguriofebrianoffline.PlaylistManager.extra.";
    /**
     * EXTRA_STATUS carries a PlaylistManagerStatus name, while the four RES_ID extras hold
     * resource ids of the string arrays read during an expand.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Read as a long by onHandleIntent; when the extra is absent, DEFAULT_MAX_AGE_MILLISECS
     * applies instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Defaults.
     */
    private static final String SHARED_PREFS_NAME = "com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager";
    /**
     * Key under which setStatus writes the status name and readStatus reads it back.
     */
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a load request lacks the
     * max-age extra.
     */
    private static final Long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    /**
     * Current playlist loading or saving background task.
     */
    private volatile Playlist.StorageTask storageTask;

    /**
     * Current playlist expanding background task.
     */
    private volatile Playlist.ExpandTask expandTask;

    /**
     * Indicates if this service has been requested to be cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * Local broadcasting helper class.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Status.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Currently loaded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Helper method which creates an Intent containing a load playlist request.
     *
     * @param context     The activity's <code>Context</code>.
     * @param filename    The internal app filename containing the playlist to load.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent addressed to this service class, so it ends up in onHandleIntent on the
        // ACTION_LOAD branch.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio495601_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        /*
         * A max age of 0 disables the staleness check
         */
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Helper method reading and returning the PlaylistManager's status preference from the shared preferences.
     *
     * @param context     The activity's <code>Context</code>.
     */
    static PlaylistManagerStatus readStatus (ContextWrapper context)
    {
        // Falls back to UNKNOWN when the preference file or the key is absent, for example before
        // any request has run.
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        // Reads the same private preference file that setStatus writes, which lets callers outside
        // the service check progress without holding a service instance.
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(SHARED_PREFS_KEY_STATUS))
        {
            // The stored value is the enum's name() as written by setStatus, so valueOf maps it
            // back to the same constant.
            status = PlaylistManagerStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Getter method for the playlist manager's (service) request prefix.
     *
     * @return The prefix assigned to any requests supported by the playlist manager's service.
     */
    public static String getActionPrefix()
    {
        return Audio495601_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Setter for currentPlaylist.
     *
     * @param playlist    The playlist to use as the currently loaded one.
     */
    static void setCurrentPlaylist (Playlist playlist)
    {
        // Replaces the playlist that a later ACTION_EXPAND or ACTION_SAVE request works on.
        currentPlaylist = playlist;
    }

    /**
     * Loads a playlist from persistent storage.
     *
     * @param filename           Playlist file name from which the playlist will be loaded.
     * @param maxAgeMillisecs    Maximum age of the stored playlist; 0 or less accepts any age.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
    {
        // Stays null on every outcome except a fresh, successful load: stale, cancelled, failed,
        // not found and I/O error all return null, and the caller then broadcasts
        // PLAYLIST_NOT_LOADED or a cancellation.
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can mark it CANCELLED from the main
        // thread while the load runs here.
        storageTask = new Playlist.StorageTask();

        if (storageTask != null)
        {
            try
            {
                // The time is taken before loading, so the duration of a long read does not count
                // toward the playlist's age.
                long nowMillisecs = System.currentTimeMillis();

                storageTask.load(this, filename); // This may take a while...

                // A cancelled or FAILED task that did not throw leaves the status as LOADING, set
                // earlier by onHandleIntent, and the method returns null.
                if ((!storageTask.isCancelled()) && (storageTask.state != Playlist.StorageTask.State.FAILED))
                {
                    // Example: with maxAgeMillisecs 86,400,000 and a playlist stamped 90,000,000
                    // ms before nowMillisecs, the age exceeds the limit and the status becomes
                    // STALE; a stamp later than now gives a negative age, which is also treated as
                    // stale.
                    long ageMillisecs = nowMillisecs - storageTask.timestampMillis;

                    // When maxAgeMillisecs is 0 or less, as createLoadIntent sets it, any age is
                    // accepted.
                    if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                    else
                    {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and before currentPlaylist is replaced.
                        playlist = new Playlist(storageTask, this);

                        setStatus(PlaylistManagerStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND rather than an error; this catch must
                // precede the IOException one because FileNotFoundException is a subclass of it.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Stores the current status, also in the PlaylistManager's shared preferences.
     */
    private void setStatus (PlaylistManagerStatus status)
    {
        // The field serves onDestroy and the status extras of broadcasts, while the preference
        // copy serves the static query helpers.
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                // commit writes synchronously on this worker thread, so the stored status is
                // updated before any broadcast that follows it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Replies to the caller with an action relative to the last service request with an error code.
     */
    private void broadcastError (String filename, String id)
    {
        // Every caller sets the status just before calling this, so EXTRA_STATUS names the reason
        // for the failure or cancellation.
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are attached only when known: load and save failures pass the
        // filename, expand failures the original playlist id.
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        // Delivered only to receivers registered with this process's LocalBroadcastManager.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Getter for currentPlaylist.
     *
     * @return The currently loaded playlist.
     */
    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    /**
     * @return <code>true</code> if the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, so the answer reflects the last recorded request rather than
        // the service field.
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * @return <code>true</code> if the playlist is being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistManagerStatus status = readStatus(context);
        // EXPANDING counts for both isLoading and isSaving, so during an expand both helpers
        // return true.
        return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
    }

    /**
     * @return <code>true</code> if the playlist is being saved or expanded.
     */
    static boolean isSaving (ContextWrapper context)
    {
        PlaylistManagerStatus status = readStatus(context);
        return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
    }

    /**
     * Saves an existing playlist to user-defined (or default) persistent storage.
     *
     * @param playlist    The playlist to save.
     * @param filename    Internal playlist filename.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        // A missing playlist or a null or empty filename fails at once with ERROR_SAVING and a
        // broadcast, before any file is opened.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // The SAVING status also keeps onDestroy from marking the storage task cancelled while the
        // file is written.
        setStatus(PlaylistManagerStatus.SAVING);

        // Kept in the field so onStartCommand can reach the task during the write.
        storageTask = new Playlist.StorageTask (playlist);

        if (storageTask != null)
        {
            try
            {
                DataOutputStream dos = null;

                // The state is set by hand around save, so the lifecycle callbacks see RUNNING and
                // then COMPLETED or FAILED.
                storageTask.state = Playlist.StorageTask.State.RUNNING;
                try
                {
                    // openFileOutput with MODE_PRIVATE overwrites any existing file of that name
                    // in the app's private storage; the buffered stream collects the
                    // DataOutputStream writes before they reach the file.
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));

                    storageTask.save(dos); // This may take a while...

                    storageTask.state = Playlist.StorageTask.State.COMPLETED;
                }
                catch (IOException e)
                {
                    storageTask.state = Playlist.StorageTask.State.FAILED;
                    // Rethrown so that the stream is still flushed and closed in finally and the
                    // outer catch then reports ERROR_SAVING.
                    throw e;
                }
                finally
                {
                    // close sits in its own finally so it runs even when flush throws; an
                    // exception from flush or close also reaches the outer catch and leads to
                    // ERROR_SAVING.
                    if (dos != null)
                    {
                        try
                        {
                            // Explicitly flush the buffer to catch possible errors
                            dos.flush();
                        }
                        finally
                        {
                            // Explicitly close the stream to catch possible errors
                            dos.close();
                        }
                    }
                }

                // Reached only when save, flush and close have all succeeded.
                setStatus(PlaylistManagerStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error reporting below, which is reached only through
                // the caught IOException.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public Audio495601_PlaylistManager()
    {
        // The name is handed to IntentService, which uses it for its worker thread.
        super(Audio495601_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained once per service instance, so every broadcast sent from the worker thread goes
        // through the same local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        /*
         * Don't cancel the task while the playlist is being saved.
         */
        if (status != PlaylistManagerStatus.SAVING)
        {
            if (storageTask != null)
            {
                // Only a task still PENDING or RUNNING is marked; a COMPLETED or FAILED state is
                // kept as it is.
                if ((storageTask.state == Playlist.StorageTask.State.PENDING) || (storageTask.state == Playlist.StorageTask.State.RUNNING))
                {
                    storageTask.state = Playlist.StorageTask.State.CANCELLED;
                }
            }
        }
        // The expand task is cancelled whatever the status, unlike the storage task above.
        if ((expandTask != null) &&
            ((expandTask.state == Playlist.ExpandTask.State.PENDING) || (expandTask.state == Playlist.ExpandTask.State.RUNNING)))
        {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // The status is stored as LOADING before any check, so isLoading reports the request
            // at once.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistManagerStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Requests built by createLoadIntent carry 0, which disables the age check; only
                // an intent without the extra gets the one-day default.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation takes precedence over a result: a cancel request or a cancelled
                    // task yields CANCELLED_LOADING even when loadPlaylist returned a playlist,
                    // which AudioService has by then already received.
                    if (cancelRequested || ((storageTask != null) && (storageTask.isCancelled())) || ((expandTask != null) && (expandTask.isCancelled())))
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        /*
                         * A new playlist was loaded - broadcast a PLAYLIST_LOADED:
                         */
                        if (playlist != null)
                        {
                            Intent intentPlaylistLoaded = new Intent();
                            intentPlaylistLoaded.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on a successful, uncancelled load; on
                            // any other outcome the previous playlist stays current.
                            currentPlaylist = playlist;

                            intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                            intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(intentPlaylistLoaded);
                        }
                    }
                    else
                    {
                        /*
                         * If we were NOT able to load a playlist, create and return a 'request not satisfied' response
                         * to our caller:
                         */
                        Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the task failed without throwing.
                        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                    }
                }
                else
                {
                    // Reached when the request has no filename or an empty one.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Copied to a local so the whole expand works on one playlist even if the static
                // is replaced meanwhile.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null)
                {
                    String originalPlaylistId = originalPlaylist.id;
                    Playlist expandedPlaylist = null;

                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs both the flag and a filename that is not empty.
                    boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this request was dequeued stops it before any
                    // resource is read.
                    if (cancelRequested)
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }
                    else if (originalPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The task starts from the original id and items; name, description,
                            // category and version are then copied so the built playlist keeps
                            // them.
                            expandTask = new Playlist.ExpandTask(originalPlaylist.id, originalPlaylist.items);
                            if (expandTask != null)
                            {
                                // The four arrays are passed together, and how their entries are
                                // paired is decided by ExpandTask.expand.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypesCSV = resources.getStringArray(trackTypesResId);
                                expandTask.name = originalPlaylist.name;
                                expandTask.description = originalPlaylist.description;
                                expandTask.category = originalPlaylist.category;
                                expandTask.version = originalPlaylist.version;
                                expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypesCSV).build();
                            }
                        }
                    }

                    if ((expandTask != null) && (expandTask.isCancelled()))
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        // AudioService receives the expanded playlist, and does so before
                        // currentPlaylist is replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        /*
                         * The expanded playlist is complete - broadcast a PLAYLIST_EXPANDED:
                         */
                        if (expandedPlaylist != null)
                        {
                            Intent intentPlaylistExpanded = new Intent();
                            intentPlaylistExpanded.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced only after AudioService was notified; savePlaylist below
                            // receives the expanded playlist as an argument rather than reading
                            // the static.
                            currentPlaylist = expandedPlaylist;

                            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentPlaylistExpanded);
                        }

                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelRequested)
                    {
                        /*
                         * If we were NOT able to expand a playlist, create and return a 'request not satisfied' response
                         * to our caller:
                         */
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set again inside savePlaylist; the save uses whatever currentPlaylist holds at
                // the moment this request is dequeued.
                setStatus(PlaylistManagerStatus.SAVING);
                /*
                 * Save CURRENT loaded playlist:
                 */
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                /*
                 * CANCEL requests are handled in onStartCommand().
                 */
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as each start request arrives, before the intent
        // is queued, so a cancel takes effect while onHandleIntent is still busy with an earlier
        // request.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelRequested = true; // Pre-empt the service queue (see onHandleIntent(Intent))

                if (storageTask != null)
                {
                    // Unlike onDestroy, this marks the storage task CANCELLED regardless of its
                    // state or of a SAVING status.
                    storageTask.state = Playlist.StorageTask.State.CANCELLED;
                }
                if (expandTask != null)
                {
                    expandTask.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels an expand task that is still
                // pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still passed to super and queued, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
