/*
 * Shows one fixed list of audio tracks above a play, pause and seek control bar, drives playback
 * through a bound AudioService and keeps each track's download state in step with a bound
 * AudioCacheService. The playlist comes from one of two places. Either onCreate builds it straight
 * from resource arrays, or, when the list is expandable, a playlist manager service loads, expands
 * and saves it. The manager reports back by local broadcast to PlaylistManagerReceiver, which
 * reads the result from Audio495601_PlaylistManager's static current playlist. Both service
 * bindings and all three receivers are set up in onStart and released in onStop, and most UI
 * updates pass through isPlaybackActive, so playback of a non-matching playlist leaves this
 * control bar alone. Shuffle and repeat modes are kept in a named preferences file and copied onto
 * both this screen's playlist and the service's one.
 */
package com.brarolio.laguriofebrianoffline;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is also the click listener for the control-bar buttons and the row click and
 * context-menu listener of its PlaylistAdapter, so every row position reaching onItemClick,
 * onCreateContextMenu and onContextItemSelected is an index into the playlist field.
 */
public class Audio495601 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnCreateContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playback service's local broadcasts; onStart registers it for the
     * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR actions
     * and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped unless the service holds a playlist matching this screen's,
            // so another screen sharing the service cannot overwrite this one's title, buttons or
            // seek bar.
            if (isPlaybackActive()) {
                String statusStr;
                if ("com.brarolio.laguriofebrianoffline.broadcast.STATE_CHANGED".equals(action)) {
                    statusStr = intent.getStringExtra("com.brarolio.laguriofebrianoffline.extra.STATE");
                    intent.getIntExtra("com.brarolio.laguriofebrianoffline.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to be an exact State constant name; a missing
                    // extra or an unknown name throws, and nothing here catches it.
                    switch (AudioService.State.valueOf(statusStr)) {
                        // A new track is being prepared: the pause button shows at once, blinking
                        // stops, and the seek bar and elapsed time drop to zero until the first
                        // position broadcast arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            cancelTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            cancelTitleBlink();
                            // The title is blanked only when it shows real text; a null title or
                            // the no-track placeholder is left alone, so a stop after nothing
                            // played keeps the placeholder instead of an empty bar.
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // refreshPlayerState re-reads duration and position from the service and,
                        // since the service now reports playing, schedules progressUpdater to move
                        // the seek bar once a second.
                        case Playing:
                            refreshPlayerState();
                            updatePlayPauseButtons(true);
                            cancelTitleBlink();
                            break;
                        // Pausing keeps the position on screen but starts blinking the
                        // elapsed-time text; a later Preparing, Stopped or Playing state cancels
                        // the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track playback state, so the whole list is redrawn after any
                    // state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                if ("com.brarolio.laguriofebrianoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as the seek bar's maximum, which
                        // refreshPlayerState sets from getDuration, and TimeFormatter turns it
                        // into the elapsed-time text.
                        int position = intent.getIntExtra("com.brarolio.laguriofebrianoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                        return;
                    }
                    return;
                }
                if ("com.brarolio.laguriofebrianoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    statusStr = intent.getStringExtra("com.brarolio.laguriofebrianoffline.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no-track placeholder. When the service
                    // has stopped and the bar still shows a real title, the text becomes an empty
                    // string instead, matching the Stopped branch above.
                    if (statusStr == null || statusStr.length() == 0) {
                        statusStr = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        statusStr = "";
                    }
                    setTrackTitle(statusStr);
                    return;
                }
                if ("com.brarolio.laguriofebrianoffline.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                if ("com.brarolio.laguriofebrianoffline.broadcast.ERROR".equals(action)) {
                    statusStr = intent.getStringExtra("com.brarolio.laguriofebrianoffline.extra.ERROR_MESSAGE");
                    // A null message leaves the title as it is; otherwise the error text sits in
                    // the title slot until the next title change replaces it.
                    if (statusStr != null) {
                        setTrackTitle(statusStr);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brarolio.laguriofebrianoffline.SetRingtoneService.RINGTONE_SET".equals(action) && "com.brarolio.laguriofebrianoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. The broadcasts carry no playlist: the loaded or
     * expanded one is read from Audio495601_PlaylistManager.getCurrentPlaylist, so that static
     * value must be set before the broadcast is sent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceMatches;
            Playlist savedPlaylist;
            Playlist.RepeatMode repeat;
            Playlist.PlayMode shuffle;
            if ("com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceMatches is true when the bound service has no playlist yet or already
                // holds an equivalent one. Only then is the reloaded playlist handed to the
                // service, so another screen's playback is never replaced.
                serviceMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read from preferences before the playlist is replaced, so a
                // playlist restored from file takes the user's current shuffle and repeat choice
                // rather than the modes saved with it.
                repeat = getRepeatMode();
                shuffle = getShuffleMode();
                savedPlaylist = Audio495601_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playMode = shuffle;
                    // playlistSetup runs after playlist already points at the new object, so its
                    // comparison with the service's playlist works on the new one; it may also
                    // hand the playlist to the service itself.
                    playlistSetup(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist back with the modes just applied and makes it the
                    // manager's current playlist again.
                    requestSavePlaylist();
                    // audioService cannot be null here, because serviceMatches already required it.
                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The control bar is redrawn for the new playlist; a paused track of this
                    // playlist gets its elapsed time blinking again because refreshPlayerState
                    // never starts the blink itself.
                    refreshPlayerState();
                    if (audioService != null) {
                        if (isPlaybackActive()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            } else if ("com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the list is rebuilt from the resource
                // arrays; the result comes back later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist, except that no save is asked for here, since
                // expandPlaylist tells the manager to save after expanding, and the refresh
                // spinner is stopped even when no playlist came back.
                serviceMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeat = getRepeatMode();
                shuffle = getShuffleMode();
                savedPlaylist = Audio495601_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playMode = shuffle;
                    playlistSetup(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistManagerStatus constant or valueOf throws;
                // only a failed expansion needs UI work, clearing the refresh spinner that
                // expandPlaylist started.
                String statusStr = intent.getStringExtra("com.brarolio.laguriofebrianoffline.PlaylistManager.extra.STATUS");
                if (statusStr == null) {
                    return;
                }
                switch (PlaylistManagerStatus.valueOf(statusStr)) {
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on storage
     * and with what the playback service is doing, returning true when any record changed.
     * startCacheSync sets owner before execute and allows one pass at a time; onStop cancels it,
     * and both loops stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio495601 owner;

        @Override
        protected final Object doInBackground(Object... params) {
            // Without a playlist or a bound cache service there is nothing to check, and false
            // means onPostExecute will not redraw the list.
            if (owner.playlist == null || owner.audioCacheService == null) {
                return false;
            }
            String state = Environment.getExternalStorageState();
            // When storage is neither mounted nor read-only, every file check below fails, so each
            // entry flagged downloaded loses the flag and each DOWNLOADED status drops to NONE; an
            // unmounted card, for example, turns all downloaded rows back into plain rows.
            boolean readable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            boolean networkAvailable = ConnectivityChecker.isNetworkAvailable();
            boolean changed = false;
            if (owner.audioService != null) {
                // playlistOk tells whether the service is playing this same playlist; when it is
                // not, the empty item stands in as the current audio.
                boolean playlistOk = owner.playlist.matches(owner.audioService.getPlaylist());
                AudioItem currentAudio = playlistOk ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int n = owner.playlist.size();
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem audio = owner.playlist.getItem(i);
                    if (audio != null) {
                        String audioUri = audio.uri;
                        // URIs are normalized and compared ignoring case, and both must be
                        // non-null, so an entry with no URI is never the current track.
                        boolean isCurrentAudio = currentAudio != null && audio.uri != null && currentAudio.uri != null && AudioItem.normalizeUri(audio.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentAudio.uri));
                        if (owner.audioCacheService.isCached(audioUri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(audioUri);
                            boolean fileExists;
                            // An entry flagged downloaded whose file is gone, unnamed or
                            // unreadable has its flag cleared, and the list must be redrawn.
                            if (cacheItem.downloaded) {
                                fileExists = readable && owner.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.filename)).exists();
                                if (!fileExists) {
                                    owner.audioCacheService.setDownloaded(audioUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                fileExists = readable && owner.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.filename)).exists();
                                if (fileExists) {
                                    owner.audioCacheService.setDownloaded(audioUri, true);
                                } else {
                                    owner.audioCacheService.setStatus(audioUri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status cacheStatus = cacheItem.status;
                            // With a network, a queued entry is passed to download again when it
                            // is downloadable and not a stream. Without a network, or when not
                            // queued, a PLAYING or STREAMING mark on an entry that is not the
                            // service's current track of this playlist becomes STOPPED.
                            if (networkAvailable && cacheStatus == CacheItem.Status.QUEUED) {
                                if (audio.isDownloadable() && !audio.type.isStream()) {
                                    owner.audioCacheService.download(audio.uri);
                                }
                            } else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) && (!playlistOk || !isCurrentAudio)) {
                                owner.audioCacheService.setStatus(audioUri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track takes its status from the service: STREAMING
                        // or PLAYING while it plays, PAUSED while paused. This runs whether or not
                        // the entry was cached, and any other service state leaves the status as
                        // it is.
                        if (playlistOk && isCurrentAudio) {
                            if (owner.audioService.isPlaying()) {
                                owner.audioCacheService.setStatus(audioUri, owner.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(audioUri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no playback service bound only the file checks run; entries that already
                // agree with storage are skipped with continue, so they do not set changed.
                int n = owner.playlist.size();
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem audio = owner.playlist.getItem(i);
                    if (audio != null) {
                        String audioUri = audio.uri;
                        if (owner.audioCacheService.isCached(audioUri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(audioUri);
                            boolean fileExists;
                            if (cacheItem.downloaded) {
                                fileExists = readable && owner.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.filename)).exists();
                                if (!fileExists) {
                                    owner.audioCacheService.setDownloaded(audioUri, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                fileExists = readable && owner.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.filename)).exists();
                                if (fileExists) {
                                    owner.audioCacheService.setDownloaded(audioUri, true);
                                } else {
                                    owner.audioCacheService.setStatus(audioUri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // doInBackground returns a Boolean on every path, so this cast and the unboxing below
            // never meet another type or null.
            Boolean changed = (Boolean) obj;
            if (!isCancelled()) {
                // The list is redrawn only when a record changed and the pass was not cancelled,
                // since onStop cancels it when the screen goes away.
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean sEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no-track string to decide whether a stop blanks the title, and it is saved and
     * restored across recreation.
     */
    private String statusText;
    /**
     * Set when the playback service connects and cleared only in onDestroy; onStop unbinds but
     * keeps this reference, so code running between onStop and onStart can still see the old
     * service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's result in onStart and again when the connection arrives; onStop reads
     * it to decide whether to unbind the cache service.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Position of this class in activity_000_classes, found in onCreate, or -1 when not listed. It
     * picks the activity title used in share text when no track text is available.
     */
    int activityIndex = -1;
    /**
     * Scroll offset and texts of the track info dialog, filled by showTrackInfo, read by
     * onPrepareDialog and saved in onSaveInstanceState so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog is fetching; non-null means a fetch is pending, and it
     * is parceled into the saved state so the fetch starts again after recreation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose info request returned no HTML. isNotLastBad compares against it
     * so that stream is not queried again and gets the plain info dialog instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the list comes from the playlist manager rather than being built directly; it
     * controls the load in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean playFirstTrack;
    private boolean retainInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is asked for before the options menu exists;
     * onCreateOptionsMenu then starts it on the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; when false onCreateOptionsMenu removes it.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; its OK button or cancelling it clears the flag,
     * and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Ringtone request waiting for a permission answer: the menu group (1 to 3) and the row
     * position, with -1 meaning none. Each path that ends a request sets both back to -1.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private AudioCacheApi audioCacheApi;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors start at the same fixed value and are replaced by applyThemeColors, which runs
     * in onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the connection callbacks; bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice while a connection is pending and onStop unbinds
     * in either state.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every blink tick; a tick shows the elapsed time when this is true and hides it
     * when false.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it, the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to start playing, taken from the AutoPlayTrack extra, with -1 meaning none. Whichever of
     * refreshPlaylistAdapter and onServiceConnected first finds both a playlist and a service uses
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The playback service connection. On connect the UI is refreshed first, then the playlists
     * are reconciled: an empty service takes this screen's playlist, a matching one is adopted,
     * and a different one is left as it is unless auto-play below hands this playlist over.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerState();
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.State.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing to play, so this screen's playlist becomes its playlist;
                // retries are reset and auto-resume is turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play here starts the track whatever the service was doing, unlike
                // refreshPlaylistAdapter, which starts it only when the service is stopped or
                // paused on another playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // The indicators follow the stored preferences, which getShuffleMode and getRepeatMode
            // read before any other source.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the last service object.
            serviceBound = false;
        }
    };
    /**
     * The cache service connection. On connect the service is pointed at the shared file
     * audio_cache.dat, this screen's own older cache file is merged into it, and a sync pass
     * starts so the rows show current download state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                // Three cases: with nothing loaded the shared file is selected; with a loaded map
                // that has no file name it is selected with the second argument true; a map under
                // another name is saved, its file deleted, and the shared file selected.
                if (cacheService.currentMap == null) {
                    cacheService.selectFile("audio_cache.dat", false);
                } else if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                    if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                        cacheService.selectFile("audio_cache.dat", true);
                    } else {
                        // Save the old cache, drop its file and switch to the shared one.
                        cacheService.save(cacheService.currentFilename);
                        cacheService.deleteFile(cacheService.currentFilename);
                        cacheService.selectFile("audio_cache.dat", false);
                    }
                }
            }
            cacheService = audioCacheService;
            // The merge runs in AudioCacheLoader with MERGE_AND_DELETE set. Once hasNotFound reports
            // true it is not started again.
            if ("Audio495601_cache.dat".length() > 0 && !AudioCacheService.hasNotFound(cacheService, "Audio495601_cache.dat") && !"Audio495601_cache.dat".equals(cacheService.currentFilename)) {
                Intent serviceIntent = new Intent(cacheService, AudioCacheLoader.class);
                serviceIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.FILENAME", "Audio495601_cache.dat");
                serviceIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.MERGE_AND_DELETE", true);
                cacheService.startService(serviceIntent);
            }
            // Starts only if a playlist already exists; otherwise refreshPlaylistAdapter starts
            // the pass once the playlist arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache service reference itself is cleared in onStop, not here.
            cacheBound = false;
            audioCacheApi = null;
        }
    };
    /**
     * Blinks the current-time text while playback is paused by toggling it between visible and
     * invisible. cancelTitleBlink restores visibility.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Builds share text for one track: the title, then album, artist and year in parentheses with
     * empty parts skipped, then the URI for remote tracks. Example: title "Song", album "Best", no
     * artist and year "1999" give "Song (Best, 1999)". Without a title the URI alone is used, and
     * a null track or one with neither gives an empty text. The result always goes through the
     * listening_to string.
     */
    private String buildDescription(AudioItem track) {
        String fullTitle = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                fullTitle = track.title;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    fullTitle = fullTitle + " (";
                    boolean addComma = false;
                    if (hasAlbum) {
                        fullTitle = fullTitle + album;
                        addComma = true;
                    }
                    if (hasArtist) {
                        if (addComma) {
                            fullTitle = fullTitle + ", ";
                        }
                        fullTitle = fullTitle + artist;
                        addComma = true;
                    }
                    if (hasYear) {
                        if (addComma) {
                            fullTitle = fullTitle + ", ";
                        }
                        fullTitle = fullTitle + year;
                    }
                    fullTitle = fullTitle + ")";
                }
                if (track.isRemote()) {
                    if (fullTitle.length() > 0) {
                        fullTitle = fullTitle + " ";
                    }
                    fullTitle = fullTitle + track.uri;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                fullTitle = track.uri;
            }
        }
        return getString(R.string.listening_to, fullTitle);
    }

    /**
     * ringtoneType is the menu group (1 ringtone, 2 notification, 3 alarm). It maps to the
     * platform ringtone types, and it doubles as the permission request code handled in
     * onRequestPermissionsResult. The pending fields hold the request until that result arrives.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position) {
        // The pending fields are set first because the rationale dialog and
        // onRequestPermissionsResult read them after this method returns. When the storage
        // permission is already held, the ringtone is set at once and the request cleared; a group
        // other than 1 to 3 only clears it.
        this.pendingType = ringtoneType;
        this.pendingTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale after an earlier denial, so the user confirms
            // before the request is sent again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer other than positive drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio495601.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio495601.this.pendingType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio495601.this.pendingType = -1;
                                Audio495601.this.pendingTrack = -1;
                                return;
                            default:
                                Audio495601.this.pendingType = -1;
                                Audio495601.this.pendingTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio495601.this.pendingType = -1;
                        Audio495601.this.pendingTrack = -1;
                    }
                });
                return;
            }
            // The request code is the menu group, which onRequestPermissionsResult maps back to a
            // ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        } else if (ringtoneType == 1) {
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
        } else if (ringtoneType == 2) {
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        } else if (ringtoneType == 3) {
            setRingtone(position, RingtoneManager.TYPE_ALARM);
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    /**
     * maxAgeMillis is passed to the playlist manager as the allowed age of the saved file. Callers
     * use 0 or one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load this screen's playlist file; the outcome arrives in
        // PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager.action.LOAD", null, this, Audio495601_PlaylistManager.class);
        intent.putExtra("com.brarolio.laguriofebrianoffline.PlaylistManager.extra.FILENAME", "Audio495601_playlist.json");
        intent.putExtra("com.brarolio.laguriofebrianoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Callback target of the track info tasks. The task fields are cleared first so a later cancel
     * of the progress dialog finds no task, and the UI work is posted to the handler so it runs on
     * the UI thread. Progress dialog 3 is removed and info dialog 2 shown; artist, album and year
     * are set empty so onPrepareDialog hides those sections.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast = "";
                    removeDialog(3);
                    // none() is compared by reference, so only that shared instance, or null,
                    // means there is no stream metadata.
                    if (info == null || info == ShoutcastInfo.none()) {
                        trackInfoTitle = track.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // Example: title "Radio" with stream title "Live Now" gives "Radio", two
                        // line breaks, then "Live Now"; an empty stream title leaves just "Radio".
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = track.title + newLine + newLine + info.getStreamTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // One line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the system line separator.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    String title = "Show Track Info";
                    // The analytics label records whether the URI is the one that last failed.
                    Analytics.logDetail("Audio", title, isNotLastBad(track.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Sequential and any other mode restore the shuffle icon in the inactive color; shuffle only
     * switches the tint to the active color and keeps whatever drawable the button has.
     */
    private void updateShuffleIndicator(Playlist.PlayMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's one, so next and previous
     * follow it on both sides, then updates the indicator and stores the mode under PLAYLIST_MODE
     * for getShuffleMode. Turning shuffle on reshuffles this screen's playlist first.
     */
    private void setPlaylistMode(Playlist.PlayMode mode, String statusMessage) {
        boolean dataListsChanged = false;
        if (this.playlist != null) {
            this.playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                // Reuse this playlist's shuffle order when it fits the service's playlist.
                if (this.playlist == null || this.playlist.shuffleOrder == null || (servicePlaylist.items != null && servicePlaylist.items.size() != 0 && this.playlist.shuffleOrder.size() != servicePlaylist.items.size())) {
                    dataListsChanged = true;
                }
                if (dataListsChanged) {
                    servicePlaylist.shuffle();
                } else {
                    // A copy, so a later reshuffle of one playlist does not reorder the other.
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a read of the preference right after sees the
                // new mode.
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Off and any other mode use the plain repeat icon in the inactive color; repeat-one uses its
     * own icon and repeat-all the plain one, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service hears of the change through setRepeatMode and this screen's playlist through its
     * field; the mode is stored under REPEAT_MODE so getRepeatMode and the menu check marks follow
     * it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the button argument;
     * dismissing with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesClickListener);
        builder.setNegativeButton(android.R.string.cancel, yesClickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when resumeOk is true and this screen's playlist is the one playing. Play
     * and pause swap between visible and gone.
     */
    private void updatePlayPauseButtons(boolean resumeOk) {
        boolean showPause;
        if (resumeOk && isPlaybackActive()) {
            showPause = true;
        } else {
            showPause = false;
        }
        // The buttons are looked up once and cached, so later calls skip findViewById.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isNotLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * The positive button opens the system write-settings screen for this package with request
     * code 50, and onActivityResult picks up the pending request when the user returns. Any other
     * answer, or cancelling, drops it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        this.pendingType = ringtoneType;
        this.pendingTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brarolio.laguriofebrianoffline"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio495601.this.pendingType = -1;
                        Audio495601.this.pendingTrack = -1;
                        return;
                    default:
                        Audio495601.this.pendingType = -1;
                        Audio495601.this.pendingTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio495601.this.pendingType = -1;
                Audio495601.this.pendingTrack = -1;
            }
        });
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Passing -1 derives the active color from the toolbar theme's primary text color; any other
     * value is used as given. The inactive color is the theme's secondary text color based on the
     * active one, or equal to the active one when no toolbar theme is set. Shuffle and repeat are
     * tinted in the inactive color, the other icons and texts in the active one.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.activeColor = defaultColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * ringtoneType here is the platform ringtone type, not the menu group. Streams cannot be
     * set. A phone ringtone needs telephony. The actual work is done by SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, a valid row with a
        // track, not a live stream, and telephony for a phone ringtone. Only then is
        // SetRingtoneService started with the track, the playlist folder and the type.
        // ringtoneType must be one of the three platform types, because getRingtoneTypeName throws
        // for others when an error message is built.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem track = null;
                if (this.playlist.isValidIndex(position)) {
                    track = this.playlist.getItem(position);
                }
                if (track == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                } else if (track.type.isStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brarolio.laguriofebrianoffline.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.brarolio.laguriofebrianoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.brarolio.laguriofebrianoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
            }
            // Reached when there is no playlist.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Sets the index on this screen's playlist but reads the track from the adapter's playlist;
     * nothing is sent unless that track and the service exist. The service takes this screen's
     * playlist and gets a play intent with the row index, and the cached title view is dropped so
     * the next title update looks it up again.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem selectedTrack = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            selectedTrack = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
        }
        if (selectedTrack != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.brarolio.laguriofebrianoffline.extra.TRACK_INDEX", position);
            startService(intent);
            this.trackTitleView = null;
            // When not yet bound, the play intent itself is used to bind, and bindRequested keeps
            // onStart from binding a second time.
            if (this.serviceBound) {
                refreshPlayerState();
            } else {
                this.bindRequested = true;
                bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Only the three platform ringtone types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title is still saved and
     * checked by later state changes.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Before the request goes out, the manager's current playlist is set to an empty playlist
     * carrying this screen's path, kind, modes and owner. The manager fills it from the four
     * resource arrays, saves it after expanding and answers with PLAYLIST_EXPANDED. The refresh
     * spinner runs until that answer or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio495601_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.path = "Audio495601/playlist_930314_636870_495601";
        playlistBuilder.kind = Playlist.Kind.AUTOMATIC;
        playlistBuilder.playMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio495601_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.brarolio.laguriofebrianoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio495601_track_files);
        intent.putExtra("com.brarolio.laguriofebrianoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio495601_track_titles);
        intent.putExtra("com.brarolio.laguriofebrianoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio495601_track_descriptions);
        intent.putExtra("com.brarolio.laguriofebrianoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio495601_track_types);
        intent.putExtra("com.brarolio.laguriofebrianoffline.PlaylistManager.extra.FILENAME", "Audio495601_playlist.json");
        intent.putExtra("com.brarolio.laguriofebrianoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshPlaylistAdapter() {
        // Started here so cache states are checked whenever the playlist changes.
        startCacheSync();
        if (this.recyclerView != null) {
            int lastTrackIndex;
            if (this.recyclerView.getAdapter() == null) {
                // The activity acts as the new adapter's listeners; an existing adapter only
                // switches to the new playlist.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // The scroll position comes from this activity's own preferences, stored by
            // savePreferences as listIndex, with the first row as default.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                lastTrackIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(lastTrackIndex);
                }
            }
            // Nothing plays without both a playlist and a service; autoPlayTrack then stays set
            // for onServiceConnected.
            if (this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist;
                if (this.autoPlayTrack >= 0) {
                    lastTrackIndex = this.autoPlayTrack;
                    isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    // Starts the track only when the service is stopped, or paused on another
                    // playlist, so a paused track of this playlist is not restarted. Example:
                    // auto-play row 3 while this playlist is paused at row 1 leaves row 1 paused.
                    // autoPlayTrack is cleared either way.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(lastTrackIndex);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.playFirstTrack) {
                    isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
            this.playFirstTrack = false;
        }
    }

    private void startCacheSync() {
        // Runs once the playlist and the cache service are both there, unless a pass is running.
        if (this.playlist != null && this.audioCacheService != null
                && (this.cacheSyncTask == null || this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.owner = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, apart from getPreferences, which holds the
     * list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brarolio.laguriofebrianoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences come first with OFF as the default, so the playlist and service fallbacks are
     * used only when no preferences object comes back. A stored name that is no RepeatMode
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getPlayMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, so
     * 0 is stored instead.
     */
    private void savePreferences() {
        // Stores the first fully visible row for refreshPlaylistAdapter to scroll back to and,
        // when a playlist exists, its player state and current index. Nothing is saved without a
        // layout manager.
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The check for whether this screen owns the current playback: a service, a playlist, and
     * Playlist.matches accepting the service's playlist.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API level M, writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only a reported phone type of
        // none rules ringtones out.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the refresh menu item the spinner cannot show yet, so the request is remembered in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean start = true;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            start = false;
        }
        this.startProgressWhenReady = start;
    }

    private void resetProgress() {
        // Looks up the seek bar when none is cached, then zeroes it and the elapsed time.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshProgress() {
        // Clears both the spinner on the menu item and any remembered start request.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service; the seek bar is looked up again on each
     * call because onStop drops it. Without active playback the bar is disabled, everything reads
     * 0:00 and the no-track title shows. Otherwise the seek range is the track duration, a
     * position or duration of -1 shows 0:00, and a playing service schedules progressUpdater after
     * 1000 ms.
     */
    private void refreshPlayerState() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            String timeStr;
            if (this.audioService == null || !isPlaybackActive()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                cancelTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title comes from the service only when no view is cached, no title is
                    // set or the placeholder shows, so an error or status text set by a broadcast
                    // is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTime(timeStr);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener seeks only on user moves and only while this playlist is active at
                // that moment; the elapsed-time text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Pause shows only while the service reports playing.
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    private void requestSavePlaylist() {
        Intent intent = new Intent("com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager.action.SAVE", null, this, Audio495601_PlaylistManager.class);
        intent.putExtra("com.brarolio.laguriofebrianoffline.PlaylistManager.extra.FILENAME", "Audio495601_playlist.json");
        // The manager saves whatever its current playlist is, so that is set to this screen's
        // playlist before the request goes out.
        Audio495601_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The running flag keeps a second call from posting another tick while one is pending; the
     * first tick comes after the blinker's interval.
     */
    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            TitleBlinker blinker = this.titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void cancelTitleBlink() {
        // Does nothing until the elapsed-time view has been looked up, since cancelling includes
        // making that view visible again.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            TitleBlinker blinker = this.titleBlinker;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. When the service holds a playlist
     * that differs from this screen's, the new one is accepted only if it matches the service's
     * and then takes over the service's current track. The service's player state is copied in so
     * rows show it. With no service playlist the new one is set as is; with no service nothing
     * happens.
     */
    private void playlistSetup(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = this.playlist;
                boolean same = true;
                // Both callers have already assigned newPlaylist to playlist, so this compares the
                // new playlist with the service's, first by identity and then field by field.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.ownerName, current.ownerName) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.kind, current.kind) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.playMode, current.playMode) || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the new playlist is searched for that item, first with
                    // equals, then by URI ignoring case. Example: current URI "Song.MP3" and a new
                    // entry "song.mp3" at position 2 give index 2. A failed search ends at -1, and
                    // the index is set only when isValidIndex accepts it.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent("Audio", "Play", "Audio495601");
        }
    }

    /**
     * Moves the seek bar and elapsed time from the service and reposts itself after 1000 ms only
     * while the service is playing. It ends when playback stops, when there is no service, or once
     * onStop has dropped the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio495601.this.audioService != null && seekBar != null) {
                int currentPos = audioService.getPosition();
                String timeStr;
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    timeStr = TimeFormatter.format(currentPos);
                    setCurrentTime(timeStr);
                } else {
                    seekBar.setProgress(currentPos);
                    timeStr = "0:00";
                    setCurrentTime(timeStr);
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio495601.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each item carries its action as the group id and the row position as the item id, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm, 4 share. Nothing is added for an invalid row, the info item only for a non-null
        // track, and the ringtone item only with telephony.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio495601_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. If the setting is now
        // granted, the pending request moves on to the storage permission step; otherwise it is
        // dropped. Every request code still reaches the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingType == -1 || pendingTrack == -1)) {
                    setRingtoneWithPermission(this.pendingType, pendingTrack);
                }
            } else {
                this.pendingType = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this screen's playlist to the service even when it was playing
                // another one, then plays the current index, or index 0 with no playlist. Nothing
                // happens before the service connects.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    if (this.playlist != null) {
                        intent.putExtra("com.brarolio.laguriofebrianoffline.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.brarolio.laguriofebrianoffline.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.brarolio.laguriofebrianoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio495601");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When this playlist is active the service moves to the previous track; otherwise
                // only this playlist's index moves and the rows are redrawn, so the next Play
                // starts from there.
                if (isPlaybackActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than sequential counts as shuffle on, so the toggle turns it off.
                if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateContextMenu; -1 marks an item that is not
        // a row action, which goes to the superclass.
        int currentIndex = menuItem.getItemId();
        if (currentIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Opening progress dialog 3 starts the fetch in onPrepareDialog, which reads
        // trackInfoItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(currentIndex);
                if (track != null) {
                    this.trackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        boolean updated = false;
        Intent downloadIntent;
        switch (groupId) {
            // Ringtone, notification and alarm first need write access to system settings and then
            // the storage permission; each step keeps the request in pendingType and pendingTrack.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, currentIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(1, currentIndex);
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, currentIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(2, currentIndex);
                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, currentIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(3, currentIndex);
                    return true;
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    int message;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(currentIndex);
                        if (track != null) {
                            String desc = buildDescription(track);
                            // When the description is empty the share text falls back to
                            // listening_to with the activity title.
                            String text = desc.length() == 0
                                    ? getString(R.string.listening_to, ActivityTitles.get(this, activityIndex))
                                    : desc;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            message = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = R.string.error_no_playlist;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                // Downloads the track and plays it afterwards. The play request carries the row
                // index, the playlist id, the manager's action prefix, the title when present and
                // a PendingIntent that loads the saved playlist file; the whole request is wrapped
                // in a PendingIntent passed along with the download. Each PendingIntent gets its
                // own request code from RequestIds.next.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(currentIndex);
                    if (track != null && track.isDownloadable() && !track.type.isStream()) {
                        int requestId = RequestIds.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.brarolio.laguriofebrianoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.TRACK_INDEX", currentIndex);
                        playIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio495601_PlaylistManager.getActionPrefix());
                        if (!(trackTitle == null || trackTitle.isEmpty())) {
                            playIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio495601_PlaylistManager.createLoadIntent(this, "Audio495601_playlist.json");
                        playIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is asked for directly;
                            // otherwise the same request goes out as a DOWNLOAD intent that starts
                            // the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri, false, true, autoPlayIntent);
                            } else {
                                downloadIntent = new Intent("com.brarolio.laguriofebrianoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio495601");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download without playing, by the same direct or intent path with AUTOPLAY false;
                // streams and tracks that cannot be downloaded are skipped.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(currentIndex);
                    if (track != null && track.isDownloadable() && !track.type.isStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(track.uri);
                            return true;
                        }
                        downloadIntent = new Intent("com.brarolio.laguriofebrianoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Only a queued or running download is cancelled, through FileDownloader with the
                // URI, a timestamp and the cache file name.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(currentIndex);
                    if (track != null) {
                        AudioCacheService audioCacheService = this.audioCacheService;
                        String audioFilename = track.uri;
                        if (audioCacheService.currentMap != null && audioFilename != null && audioFilename.length() > 0) {
                            CacheItem.Status state = audioCacheService.currentMap.getItem(audioFilename).status;
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.brarolio.laguriofebrianoffline.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.FROM_URI", audioFilename);
                                cancelIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(currentIndex);
                Analytics.logEvent("Audio", "Play", "Audio495601");
                return true;
            case 16:
                // Pause and stop act only on the row that is the service's current track of this
                // same playlist; other rows fall through and the item still counts as handled.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentIndex)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentIndex)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Restart sets the row's stored progress to 0; when the row is the current track
                // of this active playlist the service also seeks to the start. The rows are
                // redrawn when anything changed.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(currentIndex), 0);
                        }
                        updated = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(currentIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy directly when the cache service is bound, or through a
                // DELETE intent that starts it.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(currentIndex);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(track.uri);
                            return true;
                        }
                        downloadIntent = new Intent("com.brarolio.laguriofebrianoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.FROM_URI", track.uri);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports true here, including cases whose checks failed, so the menu
        // event goes no further.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio495601_activity_title);
        // The control bar is inflated into the stub before any control is looked up, because the
        // buttons live inside it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Example: with package "p" and this class "p.Audio495601", an entry "Audio495601" in
        // activity_000_classes gives that entry's index.
        if (this.activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String packageName = getPackageName() + ".";
            int length = classNames.length;
            int index = 0;
            while (index < length) {
                if (thisClassName.equals(packageName + classNames[index])) {
                    this.activityIndex = index;
                    break;
                }
                index++;
            }
        }
        boolean restoringTrackInfo;
        // Restores the track info dialog, status text and refresh flags that onSaveInstanceState
        // saved under the same keys.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                // A fetch still pending counts as restoring track info too, which lifts the age
                // limit on the playlist load below.
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.playFirstTrack = false;
        // When the manager is already loading, no new request is sent and its broadcast delivers
        // the playlist; a fresh start still decides whether the refresh item is needed.
        if (Audio495601_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio495601_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this);
            // An expandable list is loaded from the saved file, limited to files no older than a
            // day unless track info is being restored.
            if (this.playlistExpandable) {
                long maxAgeMillis;
                this.needRefresh = true;
                // Reload without the age limit while track info is being restored.
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Otherwise the playlist is built here from the four resource arrays with the
                // stored modes and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio495601/playlist_930314_636870_495601";
                builder.source = Playlist.Builder.Source.BUNDLED;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio495601_track_files), res.getStringArray(R.array.Audio495601_track_titles), res.getStringArray(R.array.Audio495601_track_descriptions), res.getStringArray(R.array.Audio495601_track_types));
                builder.kind = Playlist.Kind.AUTOMATIC;
                builder.playMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        // The volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and clears its state so the
                // task's result is not shown later; it acts only while a task exists.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar when enabled and removed otherwise.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for lists that can be refreshed; holding it lets
        // startRefreshProgress and stopRefreshProgress swap its action view, and a spinner asked
        // for earlier starts now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callback does not post dialogs for a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String title = "";
            // Share text prefers the service's now-playing text, skipping the placeholder, and
            // appends the URI of a remote track. Without a prepared service it describes this
            // playlist's current track, and with nothing to describe it uses the activity title.
            if (this.audioService != null && this.audioService.isPrepared()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                    title = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem track = this.audioService.getCurrentItem();
                if (track != null && track.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + track.uri;
                }
            } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                title = buildDescription(this.playlist.getCurrentItem());
            }
            if (title.length() == 0) {
                title = getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before the list is rebuilt so refreshPlaylistAdapter
            // can return to it.
            savePreferences();
            expandPlaylist();
            Analytics.logEvent("Audio", "Refresh", "Audio495601");
            Analytics.logDetail("Audio", "Refresh", null);
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            // Menu changes of shuffle mode pass a null message, so no toast is shown.
            setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
        } else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position and player state for the next
        // refreshPlaylistAdapter.
        savePreferences();
        this.retainInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills each section of the info dialog from the stored texts; an empty text hides its
            // heading, divider and text, so a track with only a title shows just that.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView detailView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(this.trackInfoArtist);
                        detailView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                detailView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(this.trackInfoAlbum);
                        detailView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                detailView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(this.trackInfoYear);
                        detailView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                detailView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(this.trackInfoShoutcast);
                        detailView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                detailView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (detailView != null) {
                    detailView.setText(this.trackInfoDescription);
                    detailView.setVisibility(View.VISIBLE);
                    // The scroll offset is applied from a posted runnable so it runs after layout
                    // gives the scroll view its size; this only happens when the description
                    // section shows.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id != 3) {
        } else {
            // Starts the info fetch for the requested track. Streams are queried by URL unless
            // they failed before, assets are read through a file descriptor under the playlist
            // folder, and other tracks are fetched remotely; each result goes to showTrackInfo.
            if (this.trackInfoItem != null) {
                final AudioItem track = this.trackInfoItem;
                TrackInfoCallback callback;
                if (track.type.isStream()) {
                    if (isNotLastBad(track.uri)) {
                        this.trackInfoItem = track;
                        String url = track.uri;
                        callback = new TrackInfoCallback() {
                            @Override
                            public final void onResult(String html, ShoutcastInfo shoutcast) {
                                // A null page marks this stream URL as bad, so the next request
                                // skips the query and shows the plain dialog.
                                if (html == null) {
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, shoutcast);
                            }
                        };
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        this.trackInfoTask = urlTask;
                        urlTask.execute(url);
                    } else {
                        showTrackInfo(track, ShoutcastInfo.none());
                    }
                } else {
                    this.trackInfoItem = track;
                    callback = new TrackInfoCallback() {
                        @Override
                        public final void onResult(String title, ShoutcastInfo shoutcast) {
                            showTrackInfo(track, shoutcast);
                        }
                    };
                    if (track.isAsset()) {
                        AssetTrackTask assetTask = new AssetTrackTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String trackPath = track.uri;
                            String assetFolderPath = this.playlist == null ? null : this.playlist.folder;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; an empty
                            // or missing folder leaves "a.mp3".
                            if (!(assetFolderPath == null || "".equals(assetFolderPath))) {
                                trackPath = assetFolderPath + "/" + trackPath;
                            }
                            assetTask.execute(getAssets().openFd(trackPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        String text = null;
                                        String title = getString(R.string.track);
                                        if (track != null) {
                                            text = track.uri;
                                        }
                                        title = getString(R.string.audio_error_metadata, title, text);
                                        removeDialog(3);
                                        Toast.makeText(Audio495601.this, title, Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    } else {
                        RemoteTrackTask remoteTask = new RemoteTrackTask(callback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(track.uri);
                    }
                }
            } else {
                // Without a track the progress dialog is swapped for dialog 1, and the failure is
                // logged.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            showDialog(1);
                        }
                    });
                }
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes; any mode other than sequential
        // checks shuffle on.
        int id = R.id.shuffle_mode_off;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() != Playlist.PlayMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        id = R.id.repeat_mode_off;
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int result;
        // Request codes are the menu groups from setRingtoneWithPermission, so 3 maps to the alarm
        // type. An empty result array, for example from an interrupted request, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length <= 0) {
                    result = PackageManager.PERMISSION_DENIED;
                } else {
                    result = grantResults[0];
                }
                if (result == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length <= 0) {
                    result = PackageManager.PERMISSION_DENIED;
                } else {
                    result = grantResults[0];
                }
                if (result == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length <= 0) {
                    result = PackageManager.PERMISSION_DENIED;
                } else {
                    result = grantResults[0];
                }
                if (result == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result, granted or not, including request
        // codes passed to the superclass.
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable list re-runs the manager's last step: an expanded list is
        // expanded again, a saved one reloaded with the one-day limit, and other states change
        // nothing.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistManagerStatus status = Audio495601_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog shows; otherwise no offset is
        // saved and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound with a START intent, and the connection callback then
        // fills audioService.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent serviceIntent = new Intent("com.brarolio.laguriofebrianoffline.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.brarolio.laguriofebrianoffline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.serviceConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService's result is kept, so a failed bind is tried again at the next onStart.
            this.cacheBound = bindService(new Intent("com.brarolio.laguriofebrianoffline.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once; onStop unregisters it and clears the field
        // so the next onStart registers a fresh one.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.brarolio.laguriofebrianoffline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.brarolio.laguriofebrianoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.brarolio.laguriofebrianoffline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.brarolio.laguriofebrianoffline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.brarolio.laguriofebrianoffline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.brarolio.laguriofebrianoffline.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.brarolio.laguriofebrianoffline.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brarolio.laguriofebrianoffline.Audio495601.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Runs before the connection callback, so the control bar first reflects whatever
        // audioService holds at this point, the idle state when there is none.
        refreshPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved when the screen stops, unless the manager is already saving.
        if (this.playlistExpandable) {
            if (!Audio495601_PlaylistManager.isSaving(this)) {
                requestSavePlaylist();
            }
        }
        // cancel(true) ends the cache pass, and a cancelled pass does not redraw the list.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            // Unbinds before dropping the receivers, also while the bind is still connecting. The
            // cached views are cleared because the layout may be recreated before onStart.
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means no swatch.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The swatch's body text color becomes the active color; -1 makes applyThemeColors fall
        // back to the toolbar theme.
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main holds the control-bar stub and the list that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
