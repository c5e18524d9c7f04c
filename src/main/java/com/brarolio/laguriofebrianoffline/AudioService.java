/*
 * Plays the held playlist one track at a time, with a fresh MediaPlayer per track, moving through
 * Preparing, Playing or Paused, and Stopped. Start intents drive it, and MediaPlayer and audio
 * focus callbacks arrive on the main looper. Every state change is mirrored into
 * playlist.playerState and broadcast locally. The static instance lets the playlist manager hand
 * in loaded or expanded playlists from its own thread. carryStateInto copies the index and state
 * into them, and a PLAY that had to wait for its playlist is replayed on the main handler. Failing
 * network tracks are retried through the retry runnable.
 */
package com.brarolio.laguriofebrianoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer and tells the screens what it does through
 * local broadcasts. Screens bind to it to read its state, and start it with play, pause, stop,
 * previous and next intents.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    public enum State {Preparing, Stopped, Playing, Paused}

    private static final String PREFIX = "com.brarolio.laguriofebrianoffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * With 3, a failing network track is opened up to four times, one second apart, before the
     * error is broadcast. retryCount goes 0, 1, 2, 3 and then fails the check.
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MILLIS = 1000L;

    /**
     * The running instance, for the playlist manager's static calls.
     */
    private static volatile AudioService instance;

    /**
     * Network tracks that fail are played again this many times at most before the error is
     * reported. Callers reset it to 0 when the user acts.
     */
    public int retryCount;

    /**
     * Bound to the main looper, so retries, pending tracks and, from Android O, focus changes all
     * run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ServiceBinder<AudioService> binder;
    private LocalBroadcastManager broadcasts;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    /**
     * Lets requestFocus ask the system only when focus is not yet held, and lets abandonFocus
     * release only what was granted.
     */
    private boolean hasFocus;
    /**
     * Set when a transient focus loss pauses playback, so that regaining focus resumes it.
     */
    private boolean autoResume;
    private MediaPlayer player;
    /**
     * Volatile because carryStateInto reads it on the playlist manager's thread.
     */
    private volatile Playlist playlist;
    private volatile State state = State.Stopped;
    /**
     * The track in the player (null when stopped); it may differ from the playlist's current
     * item when a screen moves the current index before asking for a track.
     */
    private AudioItem currentItem;
    /**
     * Cleared by a pause while the track is still being prepared: it is then prepared paused.
     */
    private boolean startWhenPrepared;
    /**
     * Taken from each start intent that carries it and echoed in state broadcasts.
     */
    private int playerType;
    /**
     * The PLAY waiting for its playlist to load. Guarded by this: handlePlay writes it on the main
     * thread, and playPendingTrack reads it on the manager's thread.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;

    /**
     * Replays the playlist's current index without resetting retryCount. It stops instead when the
     * playlist is gone or its index has become invalid.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                // Passing true skips the track-changed broadcasts and keeps a pause requested
                // during preparation.
                play(playlist.getCurrentIndex(), true);
            } else {
                stopPlayback();
            }
        }
    };

    /**
     * Called by the playlist manager before it publishes a loaded playlist.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        // Read once into a local, so an onDestroy that clears instance between the check and the
        // use does no harm.
        AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        service.carryStateInto(loaded);
        // The state is carried into the playlist before any pending track starts from it.
        service.playPendingTrack(loaded);
    }

    /**
     * Called by the playlist manager before it publishes an expanded playlist.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = instance;
        if (service != null && expanded != null) {
            service.carryStateInto(expanded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new ServiceBinder<AudioService>(this);
        broadcasts = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action do nothing.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Keeps the previous type when the intent has no PLAYER_TYPE.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            // stopSelf ends the service once it is unbound; bound screens keep it alive.
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // playNew ignores an index that the playlist reports as invalid.
                playNew(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playNew(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so the manager's static calls and the posted pending-track runnable see
        // no service. The removeCallbacks step also drops queued retries.
        instance = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        abandonFocus();
        state = State.Stopped;
        if (playlist != null) {
            // Leaves the playlist showing Stopped once the service is gone.
            playlist.playerState = state;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        // Preparing is excluded because position and duration are read from the player only after
        // it is prepared.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Remote files that are not streams also count as streaming.
        return item != null && (item.isRemote() || item.type.isStream());
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        if (!isPrepared()) {
            return -1;
        }
        int duration = player.getDuration();
        // A duration the player does not know is reported as -1, the same as the not-prepared
        // case.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        // Seeks while preparing or stopped are silently dropped.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcasts.sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return displayName(getCurrentItem());
    }

    public AudioItem getCurrentItem() {
        // Falls back to the playlist's current item when no track is in the player.
        if (currentItem != null) {
            return currentItem;
        }
        return playlist == null ? null : playlist.getCurrentItem();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A playlist other than the one playing stops the playback first, since its tracks are not
     * the ones in the player.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            return;
        }
        // A new playlist that does not match the held one stops playback. A matching one takes
        // over without interrupting the player.
        if (playlist != null && !playlist.matches(newPlaylist) && state != State.Stopped) {
            stopPlayback();
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // The new playlist is given the current state at once.
            newPlaylist.playerState = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null && mode != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist == null ? Playlist.PlayMode.SEQUENTIAL : playlist.playMode;
    }

    /**
     * PLAY for the paused track resumes it. A PLAY that names a playlist the service does not
     * hold (a track to play once downloaded) first has that playlist loaded.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // A PLAY naming a playlist the service does not hold is deferred. Without a load intent it
        // is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // The pending fields are written before send, because playPendingTrack may run as
                // soon as the load finishes.
                synchronized (this) {
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    pendingTitle = title;
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    synchronized (this) {
                        // A cancelled load clears the request, so a later load of that playlist
                        // does not start playing.
                        pendingPlaylistId = null;
                    }
                }
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: index 2 with title "B", where track 2 is "A" and track 4 is "B", plays track 4.
        index = findTrack(playlist, index, title);
        if (!playlist.isValidIndex(index)) {
            // An invalid index falls back to the current index, or to track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Matching the paused track by normalized uri resumes it at its position instead of
        // restarting it.
        if (state == State.Paused && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            resume();
        } else {
            playNew(index);
        }
    }

    /**
     * The given index, unless a title is given and names another track of the playlist.
     */
    private static int findTrack(Playlist list, int index, String title) {
        AudioItem item = list.getItem(index);
        // A null or empty title, or one matching the track at index, keeps the index. Otherwise
        // the first track with that title wins, and if none has it the index is kept.
        if (title == null || title.isEmpty() || (item != null && title.equals(item.title))) {
            return index;
        }
        for (int i = 0; i < list.size(); i++) {
            if (title.equals(list.getItem(i).title)) {
                return i;
            }
        }
        return index;
    }

    /**
     * Runs on the playlist manager's thread, before the playlist is published.
     */
    private void carryStateInto(Playlist target) {
        Playlist held = playlist;
        // Only a playlist that matches the held one, and is a different object, inherits its index
        // and state.
        if (held == null || held == target || !held.matches(target)) {
            return;
        }
        int index = held.getCurrentIndex();
        // The index is copied only when it lies within the target's bounds.
        if (target.isValidIndex(index)) {
            target.setCurrentIndex(index);
        }
        target.playerState = state;
    }

    private void playPendingTrack(final Playlist loaded) {
        final int index;
        final String title;
        // The request is read and cleared under the lock, so it is played at most once.
        synchronized (this) {
            if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
                return;
            }
            index = pendingIndex;
            title = pendingTitle;
            pendingPlaylistId = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main thread and does nothing if this service was destroyed or
                // replaced in the meantime.
                if (instance != AudioService.this || loaded.size() == 0) {
                    return;
                }
                // setPlaylist stops the playback of a non-matching playlist before switching.
                setPlaylist(loaded);
                int track = findTrack(loaded, index, title);
                playNew(loaded.isValidIndex(track) ? track : 0);
            }
        });
    }

    private void playNew(int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            // A track the user starts begins with the full number of retries.
            retryCount = 0;
            play(index, false);
        }
    }

    /**
     * Opens the track in a new player and prepares it; onPrepared starts it.
     */
    private void play(int index, boolean retrying) {
        // Cancels any scheduled retry and frees the old player, so its late callbacks fail the mp
        // != player checks.
        handler.removeCallbacks(retry);
        releasePlayer();
        // The index is set before the item is read, so the playlist's current index names the
        // track being prepared.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        currentItem = item;
        setState(State.Preparing);
        if (!retrying) {
            // Only a new track resets this. A retry keeps a pause that was requested while
            // preparing.
            startWhenPrepared = true;
            broadcasts.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
            Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            text.putExtra(EXTRA_NOW_PLAYING_TEXT, displayName(item));
            broadcasts.sendBroadcast(text);
        }
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with no
                // folder, "a.mp3" is opened.
                String path = playlist.folder == null || playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed whether setDataSource succeeds or throws.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows on the main looper.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures while opening take the same retry path as onError.
            failed(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that has already been replaced or released.
        if (mp != player) {
            return;
        }
        // A successful preparation restores the full number of retries for later failures.
        retryCount = 0;
        if (!startWhenPrepared) {
            // A pause made during preparation leaves the track Paused without asking for focus; a
            // later PLAY resumes it.
            setState(State.Paused);
            return;
        }
        // When focus is refused, playback stops and an error is reported instead of playing.
        if (!requestFocus()) {
            stopPlayback();
            sendError(getString(R.string.error_audio_focus));
            return;
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // An invalid next index ends both playback and the service.
        int next = playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        if (playlist.isValidIndex(next)) {
            playNew(next);
        } else {
            stopPlayback();
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            failed(currentItem);
        }
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /**
     * A network track is tried again a few times; any other failure stops and reports the track.
     */
    private void failed(AudioItem item) {
        releasePlayer();
        // Example: a missing local file fails at once, while an http track is first retried up to
        // MAX_RETRIES times.
        if (item != null && (item.isRemote() || item.type.isStream()) && retryCount < MAX_RETRIES) {
            retryCount++;
            handler.postDelayed(retry, RETRY_DELAY_MILLIS);
            return;
        }
        stopPlayback();
        sendError(getString(R.string.error_playing_track, displayName(item)));
        stopSelf();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resumes only a pause that a transient loss caused.
                if (autoResume && state == State.Paused) {
                    resume();
                }
                autoResume = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (state == State.Playing) {
                    pause();
                    // Set only when something was actually playing, so a track the user had paused
                    // stays paused.
                    autoResume = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                autoResume = false;
                if (state == State.Playing) {
                    pause();
                }
                // A permanent loss gives focus back, so the next play or resume asks again.
                abandonFocus();
                break;
            default:
                break;
        }
    }

    private void pause() {
        if (state == State.Preparing) {
            // A player still preparing cannot be paused, so the flag makes onPrepared stop at
            // Paused.
            startWhenPrepared = false;
        } else if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        if (state != State.Paused || player == null) {
            return;
        }
        // Focus is asked again because a permanent loss may have abandoned it.
        if (!requestFocus()) {
            sendError(getString(R.string.error_audio_focus));
            return;
        }
        player.start();
        setState(State.Playing);
    }

    private void stopPlayback() {
        handler.removeCallbacks(retry);
        releasePlayer();
        abandonFocus();
        autoResume = false;
        currentItem = null;
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            MediaPlayer old = player;
            // The field is cleared before reset and release, so callbacks from the old player fail
            // the mp != player checks.
            player = null;
            old.reset();
            old.release();
        }
    }

    private boolean requestFocus() {
        if (hasFocus) {
            return true;
        }
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Built once and reused, so abandonAudioFocusRequest receives the same object that was
            // granted.
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setOnAudioFocusChangeListener(this, handler)
                        .build();
            }
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // Only an immediate grant counts; any other result leaves hasFocus false.
        hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return hasFocus;
    }

    private void abandonFocus() {
        if (!hasFocus) {
            return;
        }
        hasFocus = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(this);
        }
    }

    private void setState(State newState) {
        // The state is stored and mirrored before the broadcast, so receivers calling getState
        // already see it.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcasts.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcasts.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Uses the title, then the uri, then "".
     */
    private static String displayName(AudioItem item) {
        if (item == null) {
            return "";
        }
        if (item.title != null && !item.title.isEmpty()) {
            return item.title;
        }
        return item.uri == null ? "" : item.uri;
    }
}
