/*
 * Keeps a list of AudioItems that never changes after construction and plays it either by position
 * or, in SHUFFLE, through the order permutation, with currentIndex always a list position.
 * moveToNext and moveToPrevious find the current step with playPosition and map the neighbouring
 * step back through playOrder, so switching the shuffle mode keeps the same current track. Builder
 * turns resource arrays or a saved file into items and expands the .m3u playlist tracks from the
 * assets; PlaylistLoader writes a header line and a body line and reads them back through a
 * Builder. state mirrors the service's player state and is never read here.
 */
package com.syvovia.fernandes;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * The tracks of one screen with a current index, shuffle and repeat modes and the player state.
 * Builder makes it from the four resource arrays of a screen, and PlaylistLoader keeps it in a
 * JSON file. Items keep their positions in the list; shuffling changes only the play order.
 */
public class Playlist {

    /**
     * playOrder reads the mode on every move, so a change takes effect at the next move without
     * reshuffling.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * OFF stops at either end, ONE_TRACK repeats only when a track ends, and ALL_TRACKS wraps in
     * both directions.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * AUTOMATIC replaces each expandable track by the tracks it lists when the playlist is built;
     * NONE keeps it as one item.
     */
    public enum ExpandMode {
        NONE,
        AUTOMATIC
    }

    /**
     * Why moveToNext is called: MANUAL for the next button, TRACK_ENDED when the track ended, which
     * ONE_TRACK repeats.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * id and name together identify the playlist in isSamePlaylist; Builder(Context) sets id to
     * the screen's class name.
     */
    public final String id;
    public final String name;
    public final String author;
    public final String category;
    public final String description;
    public final String imageUrl;
    /**
     * Asset folder of the asset tracks: folder "audio" and uri "a.wav" open "audio/a.wav".
     */
    public final String folder;
    /**
     * Class name of the screen that owns the playlist.
     */
    public final String ownerClass;
    /**
     * Public and mutable; changing it neither reorders the items nor moves currentIndex.
     */
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Written by the service's setState and pickUp; the methods here never read it.
     */
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;

    /**
     * Never changes after construction; order has exactly one entry for each item.
     */
    private final List<AudioItem> items;
    /**
     * Play order in SHUFFLE mode: positions of the items, in the order shuffle() drew them.
     */
    private final int[] order;
    /**
     * A position in items, not a step of the play order; -1 means no current track.
     */
    private int currentIndex;

    private Playlist(Builder builder, List<AudioItem> items) {
        id = builder.id;
        name = builder.name;
        author = builder.author;
        category = builder.category;
        description = builder.description;
        imageUrl = builder.imageUrl;
        folder = builder.folder;
        ownerClass = builder.ownerClass;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        this.items = items;
        // order starts as the identity, so SHUFFLE plays the items in list order until shuffle()
        // is called.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // The first item is current from the start; an empty playlist has no current track.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when a track of the arrays expands into the tracks it lists, so the screen has to
     * build its playlist through its playlist manager.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // types must be at least as long as files, and valueOf throws IllegalArgumentException for
        // a name that is not an ItemType.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.ItemType.valueOf(types[i]) == AudioItem.ItemType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * A playlist shared with the service may only be merged on the main thread, where the screens
     * and the service's broadcasts touch it.
     */
    public static boolean canMergeStatic() {
        // Only tests the calling thread; the callers decide what to do when it is not the main
        // thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * null for an invalid index, as getItem gives.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Returns -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        // Example: with 3 items, setCurrentIndex(5) leaves -1, and the next moveToNext then starts
        // at step 0.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        // False whenever there is no current track, even when index is -1.
        return isValidIndex(index) && (index == currentIndex);
    }

    /**
     * Position of the first item that is the same as item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // isSameAs decides the match, and the first position wins when an item appears twice.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of the first item with this uri, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri finds nothing, and the first of several items with the same uri wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same id and name, so the same playlist even when loaded or expanded again.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Objects.equals lets two null ids, or two null names, match.
        return (other != null) && Objects.equals(id, other.id) && Objects.equals(name, other.name);
    }

    /**
     * True only for this very object; isSamePlaylist compares ids and names.
     */
    public boolean isEqual(Playlist other) {
        return this == other;
    }

    /**
     * True when other plays the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Example: [a, b, c] in SEQUENTIAL and a copy [c, a, b] with order [1, 2, 0] in SHUFFLE
        // both play a, b, c, so they match.
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int step = 0; step < order.length; step++) {
            if (!items.get(playOrder(step)).isSameAs(other.items.get(other.playOrder(step)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order for SHUFFLE mode (Fisher-Yates).
     */
    public void shuffle() {
        // Each i swaps with a position from 0 to i inclusive, so every permutation is equally
        // likely; currentIndex is untouched, so the current track stays while its step moves.
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int position = order[i];
            order[i] = order[j];
            order[j] = position;
        }
    }

    /**
     * Moves to the next track of the play order. A TRACK_ENDED track is played again in ONE_TRACK
     * mode, and ALL_TRACKS wraps from the last track to the first. Returns false, leaving the
     * index as it is, when there is no next track.
     */
    public boolean moveToNext(AdvanceReason reason) {
        // The index stays and true is returned, so the caller replays the same item; the next
        // button passes MANUAL and skips ahead.
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track playPosition gives -1, so the move starts at step 0.
        int step = playPosition() + 1;
        if (step >= order.length) {
            // Example: with 4 tracks and the current one at step 3, OFF and ONE_TRACK return
            // false, while ALL_TRACKS wraps to step 0.
            if ((repeatMode != RepeatMode.ALL_TRACKS) || (order.length == 0)) {
                return false;
            }
            step = 0;
        }
        currentIndex = playOrder(step);
        return true;
    }

    /**
     * Moves to the previous track of the play order; ALL_TRACKS wraps from the first track to the
     * last. Returns false when there is no previous track.
     */
    public boolean moveToPrevious() {
        // From no current track the step is -2, which wraps to the last step in ALL_TRACKS and
        // otherwise returns false.
        int step = playPosition() - 1;
        if (step < 0) {
            if ((repeatMode != RepeatMode.ALL_TRACKS) || (order.length == 0)) {
                return false;
            }
            step = order.length - 1;
        }
        currentIndex = playOrder(step);
        return true;
    }

    /**
     * Item position played at this step of the play order.
     */
    private int playOrder(int step) {
        // Example: order [2, 0, 1] in SHUFFLE plays positions 2, 0, 1; in SEQUENTIAL the step is
        // the position itself.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[step] : step;
    }

    /**
     * Step of the current index in the play order, or -1 when there is no current track.
     */
    private int playPosition() {
        // A linear search over the steps, so each move takes time in proportion to the playlist's
        // length.
        for (int step = 0; step < order.length; step++) {
            if (playOrder(step) == currentIndex) {
                return step;
            }
        }
        return -1;
    }

    /**
     * Collects the tracks and the settings of a playlist. The manager's expander runs on a worker
     * thread, so cancel() may come from another thread and stops adding, expanding and building.
     */
    public static class Builder {
        /**
         * The playlist's constructor copies these public settings when build runs, so changing
         * them afterwards does not reach the playlist.
         */
        public String id;
        public String name;
        public String author;
        public String category;
        public String description;
        public String imageUrl;
        public String ownerClass;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Package-private with the default "audio"; expand and the built playlist's asset paths
         * both use it, and a playlist read by PlaylistLoader also gets "audio", as the file does
         * not store the folder.
         */
        String folder = "audio";

        private final Context context;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because cancel and the status getters are called from threads other than the
         * one adding or building.
         */
        private volatile boolean cancelled;
        private volatile boolean addingTracks;
        private volatile boolean building;

        /**
         * A builder whose id is the class name of the context (the screen) and whose name is empty.
         */
        public Builder(Context context) {
            this(context, context.getClass().getName(), "");
        }

        /**
         * The context opens the playlist files of expandable tracks among the assets.
         */
        public Builder(Context context, String id, String name) {
            this.context = context;
            this.id = id;
            this.name = name;
        }

        public Builder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per file. The arrays are parallel; a type is an AudioItem.ItemType name.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addingTracks = true;
            // A cancel stops adding before the next track; the tracks already added stay.
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                // titles, descriptions and types must be at least as long as files.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.ItemType.valueOf(types[i])));
            }
            addingTracks = false;
            return this;
        }

        /**
         * Builds the playlist, expanding the PLAYLIST tracks in AUTOMATIC mode. Returns null when
         * cancelled or when a playlist file cannot be read.
         */
        public Playlist build() {
            // The finally below resets building even when expand throws.
            building = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (AudioItem track : tracks) {
                    // In NONE mode a PLAYLIST track stays one item and keeps its own uri.
                    if ((track.type == AudioItem.ItemType.PLAYLIST) && (expandMode == ExpandMode.AUTOMATIC)) {
                        items.addAll(expand(track));
                    }
                    else {
                        items.add(track);
                    }
                }
                // A cancel during an expansion ends that file's reading early, and the partial
                // list is discarded here by returning null.
                return cancelled ? null : new Playlist(this, items);
            }
            catch (IOException e) {
                // A missing or unreadable .m3u fails the whole build, not just its own track.
                e.printStackTrace();
                return null;
            }
            finally {
                building = false;
            }
        }

        /**
         * Reads the .m3u asset of a PLAYLIST track. "#EXTINF:seconds,title" names the entry that
         * follows, and -1 seconds marks it a live stream. An entry without one is titled by its
         * uri. The entries share the description of the playlist track.
         */
        private List<AudioItem> expand(AudioItem playlistTrack) throws IOException {
            List<AudioItem> result = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(folder + "/" + playlistTrack.uri), "UTF-8"));
            try {
                String title = null;
                boolean live = false;
                String line;
                while (!cancelled && ((line = reader.readLine()) != null)) {
                    // Trimming makes leading and trailing spaces irrelevant to both kinds of line.
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // substring(8) skips the 8 characters of "#EXTINF:"; "#EXTINF:-1,News"
                        // gives live true and the title "News", while "#EXTINF:215,Song" gives
                        // live false.
                        live = "-1".equals(line.substring(8, comma).trim());
                        title = line.substring(comma + 1).trim();
                    }
                    else if ((line.length() > 0) && !line.startsWith("#")) {
                        result.add(new AudioItem(line, (title != null) ? title : line, playlistTrack.description,
                                live ? AudioItem.ItemType.SHOUTCAST : AudioItem.ItemType.AUDIO));
                        // title and live are reset after each entry, so an #EXTINF names only the
                        // uri that follows it.
                        title = null;
                        live = false;
                    }
                }
            }
            finally {
                reader.close();
            }
            return result;
        }

        public void cancel() {
            // Only sets the flag; addTracks, expand and build check it at their next step.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isAddingTracks() {
            return addingTracks;
        }

        public boolean isBuilding() {
            return building;
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files directory and reads it back in two
     * steps. The first line of the file is a header with the time of writing, so readHeader tells
     * the file's age before readPlaylist reads the tracks from the second line.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a read between tracks.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the file was written, from its header.
         */
        public long headerTimestampMillis;

        private final Playlist playlist;
        /**
         * Set by readHeader, and open reads the file by it, so readHeader must run before
         * readPlaylist.
         */
        private String filename;

        /**
         * A loader that reads.
         */
        public PlaylistLoader() {
            this(null);
        }

        /**
         * A loader that writes playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void write(Context context, String filename) throws IOException {
            // Needs a loader made with a playlist; state becomes DONE on success unless it was
            // cancelled meanwhile.
            state = LoaderState.WRITING;
            try {
                JSONObject header = new JSONObject();
                header.put("timestamp", System.currentTimeMillis());
                JSONObject body = new JSONObject();
                body.put("id", playlist.id);
                body.put("name", playlist.name);
                body.put("author", playlist.author);
                body.put("category", playlist.category);
                body.put("description", playlist.description);
                body.put("imageUrl", playlist.imageUrl);
                body.put("ownerClass", playlist.ownerClass);
                // The modes are stored by name for readPlaylist's valueOf; folder, current index
                // and play order are not stored.
                body.put("shuffleMode", playlist.shuffleMode.name());
                body.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                body.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
                Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    // JSONObject.toString escapes newlines inside values, so each object takes
                    // exactly one line.
                    out.write(header + "\n" + body + "\n");
                }
                finally {
                    out.close();
                }
                finish(LoaderState.DONE);
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are rethrown as IOException, so callers handle a single exception
                // type.
                throw new IOException(e);
            }
        }

        /**
         * Reads headerTimestampMillis. A missing file throws FileNotFoundException; a malformed
         * header leaves the loader FAILED.
         */
        public void readHeader(Context context, String filename) throws IOException {
            this.filename = filename;
            state = LoaderState.READING;
            BufferedReader reader = open(context);
            try {
                // Only the first line is read; readPlaylist opens the file again for the body.
                headerTimestampMillis = new JSONObject(readLine(reader)).getLong("timestamp");
                // IDLE rather than DONE, as the tracks are still to be read.
                finish(LoaderState.IDLE);
            }
            catch (JSONException e) {
                // The JSON error is not thrown; callers check hasFailed after the call.
                state = LoaderState.FAILED;
            }
            finally {
                reader.close();
            }
        }

        /**
         * Reads the tracks of the file whose header was read. Returns null when cancelled; a
         * malformed body throws an IOException.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // A cancel between readHeader and this call skips the read altogether.
            if (isCancelled()) {
                return null;
            }
            state = LoaderState.READING;
            BufferedReader reader = open(context);
            try {
                // Skips the header line, which readHeader has already handled.
                reader.readLine();
                JSONObject body = new JSONObject(readLine(reader));
                Builder builder = new Builder(context, body.getString("id"), body.getString("name"));
                // put drops a key whose value is null, so the null default here restores fields
                // that write left out.
                builder.author = body.optString("author", null);
                builder.category = body.optString("category", null);
                builder.description = body.optString("description", null);
                builder.imageUrl = body.optString("imageUrl", null);
                builder.ownerClass = body.optString("ownerClass", null);
                builder.shuffleMode = ShuffleMode.valueOf(body.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(body.getString("repeatMode"));
                JSONArray tracks = body.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked before each track, so a cancel stops the read promptly and a partly
                    // read playlist is never returned.
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    builder.tracks.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.ItemType.valueOf(track.getString("type"))));
                }
                // The builder's expandMode is AUTOMATIC, so stored tracks of type PLAYLIST are
                // expanded again from the assets; build may return null.
                Playlist result = builder.build();
                // DONE is set even when build returned null; the caller tells the two apart by the
                // result.
                finish(LoaderState.DONE);
                return result;
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            finally {
                reader.close();
            }
        }

        private BufferedReader open(Context context) throws IOException {
            // openFileInput throws FileNotFoundException when the file is missing.
            return new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        }

        /**
         * A missing line makes the file malformed, as malformed JSON does.
         */
        private static String readLine(BufferedReader reader) throws IOException, JSONException {
            String line = reader.readLine();
            if (line == null) {
                throw new JSONException("Missing line");
            }
            return line;
        }

        /**
         * Ends a step, unless it was cancelled meanwhile.
         */
        private void finish(LoaderState next) {
            // Keeps CANCELLED set, so a cancel from another thread is not overwritten when a step
            // ends.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }
    }
}
