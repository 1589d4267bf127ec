/*
 * Holds a soundboard's tracks, the index of the current one and the repeat and shuffle modes that
 * next and previous use to move that index. Playlists come from three builders. PlaylistExpander
 * turns the track resource arrays into items in one call. Expander adds items one by one and can
 * be cancelled from another thread. PlaylistFile saves and loads a playlist as JSON in the app's
 * private files, using a volatile state field that other threads can read. All three builders use
 * createItems or the same fields, so a Playlist looks the same however it was made.
 */
package com.mivorio.dev230101.app279704;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a soundboard, the current one among them and how playback moves on.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SortOrder { MANUAL }

    /**
     * MANUAL: the user skipped; COMPLETED: the track came to its end.
     */
    public enum SkipType { MANUAL, COMPLETED }

    /**
     * One generator shared by every playlist; shuffle draws a fresh uniform index each time, so
     * the same track can come up twice in a row.
     */
    private static final Random random = new Random();

    String playlistId = "";
    String playlistName = "";
    String folder = "";
    List<AudioItem> items = new ArrayList<>();
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    int trackPosition;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;
    /**
     * -1 means no current track, so getCurrentItem returns null until an index is set.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * A playlist from a loaded file.
     */
    Playlist(PlaylistFile file, Context context, byte flags) {
        playlistId = file.playlist.playlistId;
        playlistName = file.playlist.playlistName;
        folder = file.playlist.folder;
        // The loaded list object itself is taken over, not copied, so later changes through either
        // playlist show in both.
        items = file.playlist.items;
        repeatMode = file.playlist.repeatMode;
        shuffleMode = file.playlist.shuffleMode;
        trackPosition = file.playlist.trackPosition;
        currentIndex = file.playlist.currentIndex;
    }

    /**
     * True when the track set names a track that is not an asset of the app: such a set goes
     * through the playlist manager, which loads, expands and saves it.
     */
    static boolean isExpandable(Context context) {
        // One non-ASSET type in the array is enough to return true; an empty array returns false.
        for (String type : context.getResources().getStringArray(R.array.Audio30770_track_types)) {
            if (AudioItem.TrackType.parse(type, null) != AudioItem.TrackType.ASSET) return true;
        }
        return false;
    }

    /**
     * Playlists are held whole in memory once built, so there is nothing left to load.
     */
    static void ensureLoaded() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // An out-of-range index, including the -1 for no current track, gives null instead of an
        // IndexOutOfBoundsException.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.url;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    boolean isSamePlaylist(Playlist other) {
        // Playlists are matched by id alone, so two with the same id but different items count as
        // the same; a null other gives false.
        return other != null && playlistId.equals(other.playlistId);
    }

    /**
     * Moves to the track that follows and returns its index, or -1 when none follows. A completed
     * track is played again under ONE_TRACK; the end of the list wraps under ALL_TRACKS, stays on
     * the last track for a manual skip and ends playback otherwise.
     */
    int next(SkipType skipType) {
        // This return must come first: random.nextInt(0) below would throw
        // IllegalArgumentException on an empty list.
        if (items.isEmpty()) return -1;
        // Only a natural end repeats under ONE_TRACK; a manual skip falls through and moves on as
        // usual.
        if (skipType == SkipType.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int index;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Shuffle ignores the end of the list and the repeat mode, so on a non-empty list it
            // never returns -1.
            index = random.nextInt(items.size());
        } else if (currentIndex + 1 < items.size()) {
            index = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            index = 0;
        } else if (skipType == SkipType.MANUAL) {
            index = items.size() - 1;
        } else {
            // currentIndex is left unchanged here, so the finished track stays current.
            return -1;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the track before; from the first track it wraps under ALL_TRACKS and stays
     * otherwise.
     */
    int previous() {
        if (items.isEmpty()) return -1;
        // From -1 (no current track) this takes the else branch, just as it does from index 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            // With 4 items and currentIndex 0, ALL_TRACKS gives 3; any other mode stays at 0.
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        return currentIndex;
    }

    /**
     * Items from the four track arrays; a missing title, description or type counts as empty.
     */
    static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<>();
        // The files array sets the item count: extra entries in the other arrays are ignored, and
        // a null files array throws NullPointerException.
        for (int index = 0; index < files.length; index++) {
            // A missing type is passed to parse as null together with the file name.
            String type = (types != null && index < types.length) ? types[index] : null;
            items.add(new AudioItem(files[index],
                    (titles != null && index < titles.length) ? titles[index] : "",
                    (descriptions != null && index < descriptions.length) ? descriptions[index] : "",
                    AudioItem.TrackType.parse(type, files[index])));
        }
        return items;
    }

    /**
     * Builds a playlist from the track resource arrays.
     */
    static class PlaylistExpander {
        enum ExpandState { NONE, RESOURCES }

        String id = "";
        ExpandState expandState = ExpandState.NONE;
        SortOrder sortOrder = SortOrder.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        /**
         * Starts out empty, so calling build before setTracks gives a playlist with no items
         * instead of throwing.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(Context context) {
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = id;
            // The name is set to the id, because the expander has no separate name.
            playlist.playlistName = id;
            playlist.items = createItems(files, titles, descriptions, trackTypes);
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Expands a playlist's items from the track arrays on the playlist manager's thread; a cancel
     * from another thread stops it between items.
     */
    static class Expander {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so that a cancel() from another thread is seen by the loop in expand without
         * locking.
         */
        volatile State state = State.PENDING;
        String folder;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        private final Playlist playlist = new Playlist();

        Expander(String id, String name) {
            playlist.playlistId = id;
            playlist.playlistName = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Arrays that are null keep the ones carried over from the playlist being expanded.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING; a cancel made before expand keeps the state
            // CANCELLED. A repeated call appends its items to those already added.
            if (state == State.PENDING) state = State.RUNNING;
            playlist.folder = (folder == null) ? "" : folder;
            playlist.titles = (titles != null) ? titles : this.titles;
            playlist.descriptions = (descriptions != null) ? descriptions : this.descriptions;
            playlist.trackTypes = (trackTypes != null) ? trackTypes : this.trackTypes;
            List<AudioItem> items = createItems(files, playlist.titles, playlist.descriptions, playlist.trackTypes);
            for (AudioItem item : items) {
                // The check runs before each item is added, so a cancel stops the expansion
                // between items. Items already added stay, but build then returns null.
                if (isCancelled()) return this;
                playlist.items.add(item);
            }
            // Only RUNNING becomes DONE, so a cancel that lands after the last check is not
            // overwritten.
            if (state == State.RUNNING) state = State.DONE;
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion was cancelled.
         */
        Playlist build() {
            return isCancelled() ? null : playlist;
        }
    }

    /**
     * A playlist saved as JSON in the app's files.
     */
    static class PlaylistFile {
        enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        volatile State state = State.PENDING;
        long lastModified;
        /**
         * save reads this field, so it needs a playlist from the one-argument constructor or from
         * an earlier successful load.
         */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True while nothing has been done with the file yet; once a load or save has finished,
         * failed or been cancelled it is false.
         */
        boolean isReady() {
            return state == State.PENDING;
        }

        void load(Context context, String name) throws IOException {
            state = State.RUNNING;
            // getFileStreamPath points into the same private directory that openFileInput reads,
            // so the exists check matches the file that is opened next.
            File file = context.getFileStreamPath(name);
            if (!file.exists()) {
                state = State.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) bytes.write(buffer, 0, count);
                // The text is decoded as UTF-8, the same encoding save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.playlistId = json.getString("id");
                loaded.playlistName = json.optString("name");
                loaded.folder = json.optString("folder");
                // valueOf throws IllegalArgumentException for an unknown name, and so does the
                // trackType below. The catch turns that into an IOException, just as it does for
                // malformed JSON.
                loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                // A file without currentIndex loads with -1, meaning no current track; a missing
                // trackPosition gives 0.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                loaded.trackPosition = json.optInt("trackPosition");
                // id, items, and each entry's url and trackType are required, because getString
                // and getJSONArray throw JSONException when they are absent. The other fields
                // default to empty.
                JSONArray array = json.getJSONArray("items");
                for (int index = 0; index < array.length(); index++) {
                    JSONObject entry = array.getJSONObject(index);
                    AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title"),
                            entry.optString("description"), AudioItem.TrackType.valueOf(entry.getString("trackType")));
                    item.artist = entry.optString("artist");
                    item.album = entry.optString("album");
                    item.year = entry.optString("year");
                    loaded.items.add(item);
                }
                // The loaded playlist replaces the old one only after every entry has parsed, so a
                // failed load keeps the previous contents.
                playlist = loaded;
                lastModified = file.lastModified();
                // As in Expander, only RUNNING becomes DONE, so a state that another thread set to
                // CANCELLED during the load is kept.
                if (state == State.RUNNING) state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Invalid playlist file " + name, e);
            }
        }

        void save(Context context, String name) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.playlistId);
                json.put("name", playlist.playlistName);
                json.put("folder", playlist.folder);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("trackPosition", playlist.trackPosition);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("trackType", item.trackType.name()));
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name rather than appending to
                // it.
                try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }
}
