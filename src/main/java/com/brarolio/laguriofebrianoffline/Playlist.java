package com.brarolio.laguriofebrianoffline;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with its play and repeat modes and its current track. The id is the
 * folder of the tracks under assets, so two copies of one playlist match by id.
 */
public class Playlist {
    public enum Kind {AUTOMATIC}

    public enum PlayMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * MANUAL is a user's previous or next. TRACK_ENDED follows the repeat mode: the same track
     * again for ONE_TRACK, and no track after the last one unless ALL_TRACKS.
     */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    /**
     * Created once by prepare() and shared by all playlists.
     */
    private static Random random;

    public String id;
    public String title;
    public String ownerName;
    public Kind kind = Kind.AUTOMATIC;
    public Builder.Source source = Builder.Source.BUNDLED;
    public String folder;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public String name;
    public String description;
    public String category;
    public int version;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * A playlist read back by a completed StorageTask.load.
     */
    public Playlist(StorageTask task, Context context) {
        // Only a COMPLETED load leaves json set.
        JSONObject json = task.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        ownerName = json.optString("ownerName", null);
        folder = json.optString("folder", null);
        name = json.optString("name", null);
        description = json.optString("description", null);
        category = json.optString("category", null);
        version = json.optInt("version");
        // valueOf throws IllegalArgumentException for a name that is not a constant, so a file
        // with an unknown mode fails to load.
        playMode = PlayMode.valueOf(json.optString("playMode", playMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        playerState = AudioService.State.valueOf(json.optString("playerState", playerState.name()));
        JSONArray tracks = json.optJSONArray("items");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.Type.valueOf(track.optString("type", "AUDIO")));
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        // Read as stored. If its length differs from the tracks, usesShuffleOrder redraws it on
        // first use.
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }
        // Set after the tracks are read, because it is checked against size(). An index beyond the
        // loaded tracks becomes -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * Makes ready the random source that shuffle orders are drawn from.
     */
    public static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A playlist can be expanded from the bundled arrays when the app has its playlist manager
     * enabled to do it.
     */
    public static boolean isExpandable(Context context) {
        Intent expand = new Intent(Audio495601_PlaylistManager.ACTION_EXPAND, null, context, Audio495601_PlaylistManager.class);
        // True only when some service answers ACTION_EXPAND for that class, that is, when the
        // manager is present and enabled.
        return !context.getPackageManager().queryIntentServices(expand, 0).isEmpty();
    }

    public int size() {
        // items is a public field and may be set to null; that counts as empty.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean matches(Playlist other) {
        // Playlists without an id never match, not even themselves.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Draws a new shuffle order. The current track stays first, so shuffling does not change what
     * plays now.
     */
    public void shuffle() {
        prepare();
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // With 4 tracks and current track 2, a draw of [3, 0, 2, 1] becomes [2, 3, 0, 1].
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            // Boxed so that remove(Object) runs, not remove(int index).
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    public int next(AdvanceReason reason) {
        int n = size();
        if (n == 0) {
            return -1;
        }
        // ONE_TRACK repeats only when a track ends; MANUAL still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track orderPosition gives -1, so next starts at the first position.
        int position = orderPosition(currentIndex) + 1;
        if (position >= n) {
            // With 3 tracks in order and track 2 current, TRACK_ENDED returns -1 and keeps
            // currentIndex unless the mode is ALL_TRACKS. MANUAL wraps to 0.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    public int previous() {
        int n = size();
        if (n == 0) {
            return -1;
        }
        // With no current track this is -2, which wraps to the last position.
        int position = orderPosition(currentIndex) - 1;
        if (position < 0) {
            // previous always wraps, whatever the repeat mode.
            position = n - 1;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    private boolean usesShuffleOrder() {
        if (playMode != PlayMode.SHUFFLE) {
            return false;
        }
        // Redrawn when missing or of another size, e.g. after tracks were added. The new order
        // keeps the current track first.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    private int orderPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // If the current track is not in the order, indexOf gives -1 and next starts at the first
        // position.
        return usesShuffleOrder() ? shuffleOrder.indexOf(index) : index;
    }

    private int trackAt(int position) {
        return usesShuffleOrder() ? shuffleOrder.get(position) : position;
    }

    private JSONObject toJson(long timestampMillis) throws JSONException {
        JSONObject json = new JSONObject();
        // load requires this field, since getLong fails without it.
        json.put("timestamp", timestampMillis);
        json.put("id", id);
        json.put("title", title);
        json.put("ownerName", ownerName);
        json.put("folder", folder);
        json.put("name", name);
        json.put("description", description);
        json.put("category", category);
        json.put("version", version);
        json.put("playMode", playMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playerState", playerState.name());
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("album", item.album);
            track.put("artist", item.artist);
            track.put("year", item.year);
            track.put("description", item.description);
            track.put("type", item.type.name());
            tracks.put(track);
        }
        json.put("items", tracks);
        // Left out when null; load then leaves shuffleOrder null too.
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * Common state of the background tasks. CANCELLED may be set from another thread while the
     * task runs; the task stops at its next check.
     */
    abstract static class Task {
        public enum State {PENDING, RUNNING, COMPLETED, FAILED, CANCELLED}

        /**
         * Volatile so that a cancel set on another thread is seen at the next check.
         */
        public volatile State state = State.PENDING;

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON with the time of saving, or loads one back from the app's private
     * files.
     */
    public static class StorageTask extends Task {
        private final Playlist playlist;
        JSONObject json;
        public long timestampMillis;

        public StorageTask() {
            this(null);
        }

        public StorageTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            // A task cancelled before it starts stays CANCELLED.
            state = isCancelled() ? state : State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancelled load leaves json null and the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp throws here, so it ends FAILED like malformed JSON.
                timestampMillis = json.getLong("timestamp");
                state = State.COMPLETED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Malformed playlist file " + filename, e);
            }
        }

        public void save(DataOutputStream out) throws IOException {
            // Needs the playlist passed at construction; the no-argument task only loads. The
            // state is not changed, and out stays open for the caller.
            timestampMillis = System.currentTimeMillis();
            try {
                out.write(playlist.toJson(timestampMillis).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Adds the bundled tracks to a playlist's tracks, keeping those it already has.
     */
    public static class ExpandTask extends Task {
        private final String id;
        private final List<AudioItem> tracks;
        public String name;
        public String description;
        public String category;
        public int version;

        public ExpandTask(String id, List<AudioItem> tracks) {
            this.id = id;
            this.tracks = tracks;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] typesCSV) {
            state = isCancelled() ? state : State.RUNNING;
            // The builder does not use its context.
            Builder builder = new Builder(null);
            builder.path = id;
            builder.name = name;
            builder.description = description;
            builder.category = category;
            builder.version = version;
            if (tracks != null) {
                // Tracks already held come first in their order. Bundled tracks not among them
                // follow, in array order.
                builder.items.addAll(tracks);
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem track = Builder.track(files, titles, descriptions, typesCSV, i);
                boolean known = false;
                for (AudioItem item : builder.items) {
                    // AudioItem.isSameTrack decides duplicates, and the whole list is checked for
                    // each file.
                    known |= AudioItem.isSameTrack(item, track);
                }
                if (!known) {
                    builder.items.add(track);
                }
            }
            // A cancelled expand still returns the tracks gathered so far, so callers check the
            // state before using them.
            if (!isCancelled()) {
                state = State.COMPLETED;
            }
            return builder;
        }
    }

    public static class Builder {
        public enum Source {BUNDLED}

        public String path;
        public Kind kind = Kind.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public Source source = Source.BUNDLED;
        String name;
        String description;
        String category;
        int version;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * One track per entry of files; the other arrays may be shorter. A types entry is a CSV
         * whose first value is the track's type.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] typesCSV) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, typesCSV, i));
            }
            return this;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] typesCSV, int i) {
            // fromCsv gets null when typesCSV is shorter than files.
            return new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Type.fromCsv(entry(typesCSV, i)));
        }

        private static String entry(String[] values, int i) {
            // A missing array or an index past its end gives null.
            return values != null && i < values.length ? values[i] : null;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            playlist.ownerName = ownerClassName;
            playlist.kind = kind;
            playlist.source = source;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.name = name;
            playlist.description = description;
            playlist.category = category;
            playlist.version = version;
            // A copy of the list, so a later setTracks leaves the built playlist's list alone. The
            // tracks themselves are shared.
            playlist.items = new ArrayList<>(items);
            if (playMode == PlayMode.SHUFFLE) {
                // Drawn after the tracks are set, because the order spans size(). currentIndex is
                // still -1, so no track is pinned first.
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
