/*
 * Models a screen's tracks with a current index and repeat and shuffle modes, plus two helpers.
 * PlaylistBuilder turns the screen's parallel resource arrays into tracks. As an expander on a
 * worker thread, it instead downloads or opens .pls and .m3u files and turns their entries into
 * tracks, and build() snapshots the collected list into a new Playlist. LoadTask writes a playlist
 * to a private JSON file and reads it back. The screen's builder must be created before an
 * expander reads local playlist files, because it stores the application context those files are
 * opened with.
 */
package com.mivorio.dev455392.app938495;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/*
 * A screen's list of tracks with its play position and modes. Its id is the screen's class name
 * and its title the screen's playlist key ("Audio500659/playlist_3"); the key's first part names
 * the asset folder of its asset tracks.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum AdvanceMode {
        MANUAL
    }

    // Track types of the resource arrays (AudioNNNNNN_track_types)
    private static final String TYPE_ASSET = "asset";
    private static final String TYPE_STREAM = "stream";
    private static final String TYPE_PLAYLIST = "playlist";

    /**
     * Shared by all playlists for shuffle(); java.util.Random may be used from several threads.
     */
    private static final Random random = new Random();

    // Kept by the screen's builder, so the expander, which gets only an id and a title, can open
    // playlist files among the assets.
    private static volatile Context appContext;

    /**
     * Builders and LoadTask set these public fields directly. folder is derived from title only in
     * the constructor, so a later change to title leaves folder as it was.
     */
    public String id;
    public String title;
    public String folder;
    public String description;
    public String coverUrl;
    public String author;
    public String category;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> tracks;
    // Play order under SHUFFLE: indexes into tracks, made by shuffle()
    private List<Integer> playOrder;
    /**
     * -1 means no current track. setCurrentIndex() stores any value unchecked, and trackAt() and
     * currentItem() return null for indexes outside the list.
     */
    private int currentIndex = -1;

    /**
     * The tracks list is used as given, not copied; callers pass a fresh list.
     */
    private Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.folder = folderOf(title);
        this.tracks = tracks;
    }

    /*
     * True when an entry of the arrays is a playlist file, so the playlist must be expanded by
     * the playlist manager before all its tracks are known.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Stops at the shorter array. A playlist entry with an empty file name does not count, so
        // types {stream, playlist} with files {"a", ""} give false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /*
     * Called by the screens before they compare the service's playlist with their own. A playlist
     * keeps nothing that is loaded lazily, so there is nothing left to load here.
     */
    public static void ensureLoaded() {
    }

    public int size() {
        return tracks.size();
    }

    public boolean isSameAs(Playlist other) {
        // Identity is the id (the screen's class name) alone; TextUtils.equals makes two null ids
        // equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /*
     * Same playlist, same tracks in the same order and the same current track.
     */
    public boolean matches(Playlist other) {
        // Cheap checks come first (id, current index and length), then a track-by-track comparison
        // with isSameTrack.
        if (!isSameAs(other) || currentIndex != other.currentIndex || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameTrack(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /*
     * Same tracks in any order.
     */
    public boolean includes(Playlist other) {
        // Compares lengths, then looks up each of other's tracks with indexOf(), an O(n²) scan
        // that ignores position.
        if (other == null || size() != other.size()) {
            return false;
        }
        for (AudioItem item : other.tracks) {
            if (indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    /*
     * Gives a new random play order; the tracks keep their order and the current track stays
     * current.
     */
    public void shuffle() {
        // A fresh identity order 0..n-1 is built and then permuted, so the order always holds each
        // track index exactly once; advance() rebuilds it when the track count no longer matches.
        playOrder = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            playOrder.add(i);
        }
        Collections.shuffle(playOrder, random);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem trackAt(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem currentItem() {
        return trackAt(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // Matches on the raw URI string; a null uri matches a track whose uri is null.
            if (TextUtils.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /*
     * True when the index is the current track, the one the play, pause and stop commands act on.
     */
    public boolean isAvailable(int index) {
        // Only the current track counts as available, so any other valid index gives false.
        return isValidIndex(index) && index == currentIndex;
    }

    public String uriAt(int index) {
        return isValidIndex(index) ? tracks.get(index).uri : null;
    }

    /*
     * Steps back one track. Before the first track it wraps to the last when all tracks repeat,
     * and stays on the first otherwise.
     */
    public void playPrevious() {
        if (tracks.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            // Covers both index 0 and -1. With ALL_TRACKS and 5 tracks the index becomes 4,
            // otherwise 0, so stepping back from no current track lands on the first track.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
        }
    }

    /*
     * Moves to the next track: SHUFFLE goes round the play order (made when there is none), so
     * each track plays once before any repeats; otherwise the next in row order. Past the last
     * track ALL_TRACKS wraps to the first, OFF and ONE_TRACK stop (current index -1); the service
     * repeats ONE_TRACK's track at its end.
     */
    public void advance(AdvanceMode mode) {
        int size = tracks.size();
        if (size == 0) {
            currentIndex = -1;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            if (playOrder == null || playOrder.size() != size) {
                shuffle();
            }
            // Finds the current track's place in the play order and takes the next one, wrapping
            // with the modulo, so shuffle cycles whatever the repeat mode. With order [2, 0, 1]
            // and current 0 the next is 1. From -1, indexOf gives -1, so play starts at order[0] =
            // 2.
            currentIndex = playOrder.get((playOrder.indexOf(currentIndex) + 1) % size);
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else {
            // With 3 tracks at index 2, ALL_TRACKS gives 0, while OFF and ONE_TRACK give -1.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
    }

    private static String folderOf(String key) {
        // Cuts at the last slash: "Audio500659/playlist_3" gives "Audio500659" and "a/b/c" gives
        // "a/b". No slash, only a leading slash, or null gives "".
        int slash = key != null ? key.lastIndexOf('/') : -1;
        return slash > 0 ? key.substring(0, slash) : "";
    }

    private static AudioItem.Source sourceOf(String type) {
        if (TYPE_ASSET.equals(type)) {
            return AudioItem.Source.ASSET;
        }
        // Anything other than asset or stream, null included, maps to URL.
        return TYPE_STREAM.equals(type) ? AudioItem.Source.STREAM : AudioItem.Source.URL;
    }

    /*
     * Builds a playlist. PlaylistBuilder(Context) is the screen's builder: its tracks come from
     * the four resource arrays (playlist files are left to the expander), id = className,
     * title = key. PlaylistBuilder(id, title) is the expander the playlist managers run on their
     * worker thread: addTracks() fetches each playlist file (an asset in the playlist's folder or
     * an address) and reads its entries in as tracks. cancel() may come from another thread.
     */
    public static class PlaylistBuilder {
        /**
         * Progress states of addTracks(); the screen's builder never calls it and so stays
         * PENDING.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        public String key;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String description;
        public String coverUrl;
        public String author;
        public String category;

        private final boolean expander;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * state, cancelled and connection are volatile because isRunning(), isPending() and
         * cancel() are called from other threads while addTracks() runs.
         */
        private volatile int state = PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private boolean failed;

        public PlaylistBuilder(Context context) {
            // Stores the application context, not the activity, in the shared static, so it
            // outlives the screen and lets later expanders open assets.
            appContext = context.getApplicationContext();
            expander = false;
            id = null;
            title = null;
        }

        public PlaylistBuilder(String id, String title) {
            expander = true;
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The files array drives the loop, so titles, descriptions and types must be at least
            // as long. Playlist entries are skipped here and left for an expander.
            for (int i = 0; i < files.length; i++) {
                if (!TYPE_PLAYLIST.equals(types[i])) {
                    tracks.add(new AudioItem(titles[i], descriptions[i], files[i], sourceOf(types[i])));
                }
            }
            return this;
        }

        /*
         * Runs on the caller's thread. A playlist file that cannot be read makes build() return
         * null; after cancel() the remaining entries are skipped.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = RUNNING;
            // cancelled is checked before each entry, so a cancel either takes effect between
            // entries or aborts the current file's network read.
            for (int i = 0; i < files.length && !cancelled; i++) {
                if (TYPE_PLAYLIST.equals(types[i])) {
                    try {
                        readPlaylistFile(files[i], titles[i], descriptions[i]);
                    } catch (IOException e) {
                        // An IOException after cancel() is the expected result of disconnect() and
                        // does not mark the build as failed. One failure is enough for build() to
                        // return null, but the loop still reads the remaining entries.
                        if (!cancelled) {
                            e.printStackTrace();
                            failed = true;
                        }
                    }
                } else {
                    tracks.add(new AudioItem(titles[i], descriptions[i], files[i], sourceOf(types[i])));
                }
            }
            // DONE is set even after a cancel or a failure; callers check isCancelled() and the
            // result of build().
            state = DONE;
            return this;
        }

        public Playlist build() {
            if (failed) {
                return null;
            }
            // Both branches copy the collected list, so the built playlist does not change if the
            // builder keeps adding tracks; its current index starts at -1.
            Playlist playlist = expander
                    ? new Playlist(id, title, new ArrayList<AudioItem>(tracks))
                    : new Playlist(className, key, new ArrayList<AudioItem>(tracks));
            playlist.description = description;
            playlist.coverUrl = coverUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public void cancel() {
            cancelled = true;
            // Reads the field once into a local, so a concurrent reset to null between the check
            // and disconnect() cannot throw. Disconnecting makes the worker's blocking connect or
            // read fail.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /*
         * Reads a .pls or .m3u file. Its entries become tracks: a length of -1 marks a live
         * stream, a relative entry is an asset (local file) or resolved against the file's address.
         */
        private void readPlaylistFile(String file, String entryTitle, String entryDescription) throws IOException {
            // Any entry with a scheme separator is opened over the network; anything else is
            // opened as an asset.
            boolean remote = file.contains("://");
            InputStream in;
            if (remote) {
                HttpURLConnection c = (HttpURLConnection) new URL(file).openConnection();
                // Published before connect() so that cancel() can abort a connect that is
                // blocking.
                connection = c;
                c.connect();
                // cancel() may have come while connecting; in that case nothing is added.
                if (cancelled) {
                    c.disconnect();
                    return;
                }
                try {
                    in = c.getInputStream();
                } catch (RuntimeException e) {
                    // A disconnect() from cancel() can land while the request is being sent
                    if (cancelled) {
                        return;
                    }
                    throw e;
                }
            } else {
                Context context = appContext;
                if (context == null) {
                    throw new FileNotFoundException(file);
                }
                // For an expander the title is the screen's playlist key, so "list.m3u" under
                // "Audio500659/playlist_3" opens the asset "Audio500659/list.m3u". Without a
                // folder, the bare name is used.
                String folder = folderOf(title);
                in = context.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
            }
            List<String> lines = new ArrayList<String>();
            try {
                // Files are read as UTF-8, and each line is trimmed before parsing.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    lines.add(line.trim());
                }
            } finally {
                in.close();
                // Cleared once the stream is closed, so a later cancel() does not disconnect a
                // finished request.
                connection = null;
            }
            if (cancelled) {
                return;
            }
            // Only remote files give a base for resolving relative entries; relative entries of a
            // local file become assets.
            String base = remote ? file : null;
            // A file counts as PLS if it has a .pls extension or a first line of [playlist];
            // everything else is parsed as M3U.
            if (file.toLowerCase(Locale.US).endsWith(".pls")
                    || (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0)))) {
                // FileN=, TitleN=, LengthN= in any order
                TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
                for (String line : lines) {
                    String lower = line.toLowerCase(Locale.US);
                    // Picks the field by prefix, ignoring case; lines such as NumberOfEntries=3 or
                    // Version=2 match no field and are skipped.
                    int field = lower.startsWith("file") ? 0 : lower.startsWith("title") ? 1 : lower.startsWith("length") ? 2 : -1;
                    int eq = line.indexOf('=');
                    if (field == -1 || eq == -1) {
                        continue;
                    }
                    String number = line.substring(field == 0 ? 4 : field == 1 ? 5 : 6, eq).trim();
                    if (number.length() == 0 || !TextUtils.isDigitsOnly(number)) {
                        continue;
                    }
                    Integer n = Integer.valueOf(number);
                    // The fields of one entry may be spread over the file in any order; a repeated
                    // field for the same number keeps its last value.
                    if (!entries.containsKey(n)) {
                        entries.put(n, new String[3]);
                    }
                    entries.get(n)[field] = line.substring(eq + 1).trim();
                }
                // The TreeMap iterates by entry number, so File10 follows File2 whatever the line
                // order. Entries without a File line are dropped, and a missing title falls back
                // to the entry's own title.
                for (String[] entry : entries.values()) {
                    if (entry[0] != null) {
                        addEntry(base, entry[0], entry[1] != null ? entry[1] : entryTitle, entryDescription, "-1".equals(entry[2]));
                    }
                }
            } else {
                // #EXTINF:length,title before each entry
                String length = null;
                String name = null;
                for (String line : lines) {
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // 8 is the length of "#EXTINF:". "#EXTINF:-1,Radio One" gives the length
                        // "-1" (a live stream) and the name "Radio One".
                        length = (comma == -1 ? line.substring(8) : line.substring(8, comma)).trim();
                        name = comma == -1 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Any non-empty line that is not a comment is an entry. The pending
                        // #EXTINF info is used once and then cleared, so it never carries over to
                        // the next entry.
                        addEntry(base, line, name != null ? name : entryTitle, entryDescription, "-1".equals(length));
                        length = null;
                        name = null;
                    }
                }
            }
        }

        private void addEntry(String base, String location, String entryTitle, String entryDescription, boolean live) throws IOException {
            AudioItem.Source source = live ? AudioItem.Source.STREAM : AudioItem.Source.URL;
            String uri = location;
            if (!location.contains("://")) {
                if (base != null) {
                    uri = new URL(new URL(base), location).toString();
                } else {
                    source = AudioItem.Source.ASSET;
                }
            }
            tracks.add(new AudioItem(entryTitle, entryDescription, uri, source));
        }
    }

    /*
     * Saves a playlist to a JSON file in the app's private storage and reads it back, with the
     * time it was saved (timestamp, ms). Setting state to CANCELLED stops a load.
     */
    public static class LoadTask {
        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because another thread cancels by assigning CANCELLED while load() runs.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public LoadTask() {
        }

        public LoadTask(Playlist playlist) {
            this.playlist = playlist;
        }

        /*
         * FileNotFoundException when there is no such file; a file that is not a saved playlist
         * leaves the task failed.
         */
        public void load(Context context, String filename) throws IOException {
            // A task cancelled before it starts reads nothing and stays CANCELLED.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Cancellation is checked between 8 KiB reads; a cancelled load keeps its previous
                // playlist.
                while (state != LoadState.CANCELLED && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                // A missing timestamp, tracks array or mode sets FAILED instead of throwing, and
                // so does an enum name that does not exist (valueOf throws
                // IllegalArgumentException).
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = LoadState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoadState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            byte[] data;
            try {
                // The JSON is built before the file is opened, so a JSONException leaves any
                // earlier save on disk as it was.
                data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces the existing file; an IOException while writing propagates and
            // leaves the state RUNNING.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            state = LoadState.DONE;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        /**
         * The context is unused. Returns the playlist given to the constructor or read by load(),
         * or null before a load succeeds.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, and fromJson reads such fields back with
            // optString(name, null), so null fields round-trip as null. The shuffle play order is
            // not stored; advance() rebuilds it.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("coverUrl", playlist.coverUrl);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("uri", item.uri);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("source", item.source.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                        track.optString("uri", null), AudioItem.Source.valueOf(track.getString("source")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                tracks.add(item);
            }
            // The constructor derives folder from the saved title again, and currentIndex is
            // restored unchecked.
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), tracks);
            playlist.description = json.optString("description", null);
            playlist.coverUrl = json.optString("coverUrl", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
