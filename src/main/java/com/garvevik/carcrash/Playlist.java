package com.garvevik.carcrash;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of sounds a screen shows and the playback service plays, with its current index.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for another track; COMPLETION: the current sound ended. */
    public enum TriggerType { MANUAL, COMPLETION }

    public enum PlaylistSource { MANUAL }

    // The name of the last file PlaylistLoader.save wrote, read by hasSaved.
    private static final String PREFS_FILENAME = "com.garvevik.carcrash.Playlist";
    private static final String SAVED_FILE = "SAVED_FILE";

    public String id, title, folder, description, category, ownerClass, filename;
    public int version;
    public PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public Builder.ExpandState expandState;
    public List<AudioItem> items = new ArrayList<>();
    public int playbackPosition;
    private int currentIndex = -1;

    private Playlist(Builder b) {
        id = b.id;
        title = b.title;
        description = b.description;
        category = b.category;
        version = b.version;
        ownerClass = b.ownerClass;
        source = b.source;
        shuffleMode = b.shuffleMode;
        repeatMode = b.repeatMode;
        expandState = b.expandState;
        items = b.items;
    }

    /**
     * Makes the playlist that loader.load read.
     */
    public Playlist(PlaylistLoader loader, Context ctx) {
        JSONObject o = loader.json;
        id = o.optString("id", null);
        title = o.optString("title", null);
        folder = o.optString("folder", null);
        description = o.optString("description", null);
        category = o.optString("category", null);
        ownerClass = o.optString("ownerClass", null);
        filename = o.optString("filename", null);
        version = o.optInt("version");
        source = valueOf(PlaylistSource.class, o.optString("source", null));
        shuffleMode = valueOf(ShuffleMode.class, o.optString("shuffleMode", null));
        repeatMode = valueOf(RepeatMode.class, o.optString("repeatMode", null));
        expandState = valueOf(Builder.ExpandState.class, o.optString("expandState", null));
        playbackPosition = o.optInt("playbackPosition");
        currentIndex = o.optInt("currentIndex", -1);
        JSONArray a = o.optJSONArray("items");
        for(int i = 0; a != null && i < a.length(); i++) {
            JSONObject t = a.optJSONObject(i);
            AudioItem item = new AudioItem(t.optString("url", null), t.optString("title", null),
                    t.optString("description", null), valueOf(AudioItem.Type.class, t.optString("type", null)));
            item.artist = t.optString("artist", null);
            item.album = t.optString("album", null);
            item.year = t.optString("year", null);
            items.add(item);
        }
    }

    private static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
        return name != null ? Enum.valueOf(type, name) : null;
    }

    /**
     * Playlist keeps no state that needs setting up first, so it is always ready.
     */
    public static boolean checkInitialized() {
        return true;
    }

    /**
     * Whether the file the last PlaylistLoader.save wrote is there to load.
     */
    public static boolean hasSaved(Context ctx) {
        String name = ctx.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).getString(SAVED_FILE, null);
        return name != null && ctx.getFileStreamPath(name).exists();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUrl(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.url : null;
    }

    public boolean isPlayable(int i) {
        return getUrl(i) != null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves back one track; false at the first track or with no current one.
     */
    public boolean previous() {
        if(currentIndex <= 0 || !isValidIndex(currentIndex))
            return false;
        currentIndex--;
        return true;
    }

    /**
     * Moves to the track that plays next and tells whether there is one. A manual step wraps from
     * the last track to the first. When a sound ends, ONE_TRACK stays on it, ALL_TRACKS wraps and
     * OFF stops at the last track.
     */
    public boolean advance(TriggerType trigger) {
        int n = size();
        if(n == 0)
            return false;
        if(trigger == TriggerType.COMPLETION) {
            if(repeatMode == RepeatMode.ONE_TRACK)
                return isValidIndex(currentIndex);
            if(repeatMode != RepeatMode.ALL_TRACKS && currentIndex + 1 >= n)
                return false;
        }
        currentIndex = (currentIndex + 1) % n;
        return true;
    }

    /**
     * The same playlist by identity: the same id from the same owner.
     */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(ownerClass, other.ownerClass);
    }

    public static class Builder {

        public enum ExpandState { NOT_EXPANDABLE, PENDING, RUNNING, EXPANDED, CANCELLED }

        public String id, title, description, category, ownerClass;
        public int version;
        public ExpandState expandState;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        private List<AudioItem> items = new ArrayList<>();

        public Builder(Context ctx) {
        }

        /**
         * Adds one track per entry of the parallel arrays; types holds AudioItem.Type names.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for(int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Builds a playlist's tracks anew from resource arrays, for Audio80537_PlaylistManager.
     */
    public static class PlaylistExpander extends Builder {

        public volatile ExpandState state = ExpandState.PENDING;

        PlaylistExpander(String id, String name) {
            super(null);
            this.id = id;
            this.title = name;
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if(state == ExpandState.PENDING)
                state = ExpandState.RUNNING;
            return setTracks(files, titles, descriptions, types);
        }

        @Override
        public Playlist build() {
            if(state != ExpandState.CANCELLED)
                state = ExpandState.EXPANDED;
            expandState = state;
            return super.build();
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's own files.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, LOADED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file; new Playlist(this, ctx) then makes the playlist.
         */
        public void load(Context ctx, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                try(BufferedReader in = new BufferedReader(new InputStreamReader(ctx.openFileInput(fileName), "UTF-8"))) {
                    String line;
                    while((line = in.readLine()) != null)
                        text.append(line);
                }
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
            } catch(JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch(IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            if(state == LoadState.RUNNING)
                state = LoadState.LOADED;
        }

        /**
         * Writes the playlist with its items and current index, and the save time as timestamp.
         */
        public void save(Context ctx, String fileName) throws IOException {
            Playlist p = playlist;
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray a = new JSONArray();
                for(AudioItem item : p.items) {
                    a.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                text = new JSONObject().put("timestamp", timestamp).put("id", p.id).put("title", p.title)
                        .put("folder", p.folder).put("description", p.description).put("category", p.category)
                        .put("ownerClass", p.ownerClass).put("filename", p.filename).put("version", p.version)
                        .put("source", p.source).put("shuffleMode", p.shuffleMode).put("repeatMode", p.repeatMode)
                        .put("expandState", p.expandState).put("playbackPosition", p.playbackPosition)
                        .put("currentIndex", p.currentIndex).put("items", a).toString();
            } catch(JSONException e) {
                throw new IOException(e);
            }
            try(OutputStreamWriter out = new OutputStreamWriter(ctx.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
                out.write(text);
            }
            ctx.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).edit().putString(SAVED_FILE, fileName).commit();
        }
    }
}
