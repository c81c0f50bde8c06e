package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes that move it, and
 * the metadata the playlist managers carry over. PlaylistBuilder makes one; PlaylistLoader saves
 * and loads it.
 */
public class Playlist {
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum PlaylistOrigin {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the user skipped, or the playing track ended (the only case in
     * which ONE_TRACK keeps the track).
     */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    public final String id;
    public final String title;
    /**
     * The asset folder of the bundled tracks: the folder part of the builder's source, e.g.
     * "music" for "music/list".
     */
    public final String folder;
    public long timestamp;
    public int albumArtResId;
    public long albumId;
    public String category = "";
    public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /**
     * The play order under SHUFFLE, every index once; made by shuffle().
     */
    private List<Integer> order;

    private Playlist(String id, String title, String folder, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.items = items;
    }

    /**
     * True when a row of the arrays is a playlist file, which the manager has to expand.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);

        for (int i = 0; i < files.length; i++) {
            if (TrackType.fromWord(types[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists share no state with each other, so there is nothing to check.
     */
    public static void verifyState() {
    }

    /**
     * The path in assets of a location in the folder; an empty folder leaves it unchanged.
     */
    static String assetPath(String folder, String location) {
        return (folder != null && !"".equals(folder) ? folder + "/" + location : location);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null outside the list.
     */
    public AudioItem getItem(int index) {
        return (isValidIndex(index) ? items.get(index) : null);
    }

    /**
     * A playlist-file row that was never expanded can't be played.
     */
    public boolean isPlayable(int index) {
        return isValidIndex(index) && items.get(index).trackType != TrackType.PLAYLIST;
    }

    public String getLocation(int index) {
        AudioItem item = getItem(index);
        return (item != null ? item.location : null);
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String location) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).location.equals(location)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order and the same current track.
     */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (!isSamePlaylist(playlist) || playlist.currentIndex != currentIndex
                || playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same tracks, in any order.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (AudioItem item : items) {
            if (other.indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order, which advance and previous follow while the mode is SHUFFLE.
     */
    public void shuffle() {
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track in play order and returns true. At the end of the list only
     * ALL_TRACKS goes on, to the start; otherwise it returns false and the index stays. Under
     * ONE_TRACK a track that ended stays current.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        return moveBy(1);
    }

    /**
     * Moves to the previous track in play order, as advance moves to the next.
     */
    public boolean previous() {
        return moveBy(-1);
    }

    /**
     * Without a current track either step goes to the first track in play order.
     */
    private boolean moveBy(int step) {
        if (items.isEmpty()) {
            return false;
        }
        boolean shuffled = (mode == PlaylistMode.SHUFFLE);
        if (shuffled && order == null) {
            shuffle();
        }

        int position = 0;
        if (isValidIndex(currentIndex)) {
            position = (shuffled ? order.indexOf(currentIndex) : currentIndex) + step;
        }
        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + items.size()) % items.size();
        }
        currentIndex = (shuffled ? order.get(position) : position);
        return true;
    }

    private static String folderOf(String source) {
        int slash = source.lastIndexOf('/');
        return (slash < 0 ? "" : source.substring(0, slash));
    }

    private static String readText(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            StringBuilder text = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line).append('\n');
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Makes a playlist: on the screen from its source, modes and, for a fixed playlist, the
     * resource arrays; in the manager from a playlist's id and title and the arrays, whose
     * playlist-file rows it expands. addTracks runs on the manager's worker thread while cancel()
     * comes from the main thread, hence the volatile flags.
     */
    public static class PlaylistBuilder {
        /**
         * Kept from the screen's builder: the manager's builder has no context of its own to read
         * playlist files from assets.
         */
        private static Context appContext;

        public String id;
        /**
         * The playlist's path under assets. It becomes the title, and its folder part the folder.
         */
        public String source;
        public PlaylistOrigin origin;
        public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public int albumArtResId;
        public long albumId;
        public String category = "";

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(Context context) {
            appContext = context.getApplicationContext();
            timestamp = System.currentTimeMillis();
        }

        /**
         * The title is the source of the playlist being expanded, so its folder carries over.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.source = title;
        }

        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds a track for each row; a playlist-file row adds one for each of its lines instead.
         * Stops when cancelled. A playlist file that can't be read makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                TrackType type = TrackType.fromWord(types[i]);
                if (type != TrackType.PLAYLIST) {
                    tracks.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                } else {
                    try {
                        addPlaylistFile(files[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            }
            running = false;
            finished = true;
            return this;
        }

        /**
         * Empty lines and '#' lines are skipped. Every other line is a location in the asset
         * folder or a URL; in a web file it is read relative to the file's URL. A track's title is
         * the last part of its location.
         */
        private void addPlaylistFile(String location, String description) throws IOException {
            boolean web = AudioItem.isWebUrl(location);
            if (!web && appContext == null) {
                // No screen has built a playlist in this process, so there are no assets to read.
                throw new FileNotFoundException(location);
            }
            InputStream in = (web ? new URL(location).openStream()
                    : appContext.getAssets().open(assetPath(folderOf(source), location)));

            for (String line : readText(in).split("\n")) {
                if (cancelled) {
                    break;
                }
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    String track = (web ? new URL(new URL(location), line).toString() : line);
                    tracks.add(new AudioItem(track.substring(track.lastIndexOf('/') + 1),
                            description, track, AudioItem.isWebUrl(track) ? TrackType.FILE : TrackType.ASSET));
                }
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Made, and addTracks not started yet.
         */
        public boolean isQueued() {
            return !running && !finished;
        }

        /**
         * Null when a playlist file could not be read.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(id, source, folderOf(source), new ArrayList<>(tracks));
            playlist.timestamp = timestamp;
            playlist.albumArtResId = albumArtResId;
            playlist.albumId = albumId;
            playlist.category = category;
            playlist.mode = mode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder and loads it back: open reads the file
     * and when it was saved, read makes the playlist. The manager may set state to CANCELLED from
     * another thread; the loader leaves that in place.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            IDLE, LOADING, SAVING, DONE, ERROR, CANCELLED
        }

        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the opened file was saved.
         */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        /**
         * Throws FileNotFoundException when no such file was saved.
         */
        public void open(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            try {
                json = new JSONObject(readText(context.openFileInput(filename)));
                timestamp = json.getLong("saved");
            } catch (JSONException | IOException e) {
                throw fail(e);
            }
            done();
        }

        /**
         * The playlist of the file open read; the context is not needed again.
         */
        public Playlist read(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("title"),
                            track.getString("description"), track.getString("location"),
                            TrackType.valueOf(track.getString("type")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    items.add(item);
                }

                Playlist result = new Playlist(json.getString("id"), json.getString("title"),
                        json.getString("folder"), items);
                result.timestamp = json.getLong("timestamp");
                result.albumArtResId = json.getInt("albumArtResId");
                result.albumId = json.getLong("albumId");
                result.category = json.getString("category");
                result.mode = PlaylistMode.valueOf(json.getString("mode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
                result.currentIndex = json.getInt("currentIndex");
                return result;
            } catch (JSONException e) {
                throw fail(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title)
                            .put("description", item.description).put("location", item.location)
                            .put("type", item.trackType.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("saved", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("timestamp", playlist.timestamp)
                        .put("albumArtResId", playlist.albumArtResId).put("albumId", playlist.albumId)
                        .put("category", playlist.category).put("mode", playlist.mode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("playerState", playlist.playerState.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);

                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException | IOException e) {
                throw fail(e);
            }
            done();
        }

        private void done() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        private IOException fail(Exception e) {
            state = LoaderState.ERROR;
            return (e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }
}
