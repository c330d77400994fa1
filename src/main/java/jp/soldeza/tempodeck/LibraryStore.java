/*
 * Keeps the library in memory as three lists plus a private cue map, and persists all of it as one
 * JSON document. Each get call builds a new store from library.json: load parses the file, a
 * missing file gives an empty store, and any read or parse failure gives an empty store with error
 * set. inspect turns a picked audio document into a Track with a fresh random id, and add keeps it
 * only if its uri is new, then saves. remove, setCue and direct edits to the lists change memory
 * only, so callers call save afterwards to write the whole state.
 */
package jp.soldeza.tempodeck;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The user's library on the device: tracks, playlists, Mix Lists and hot cues, kept as one JSON
 * file in the app's files dir. Callers change the lists under synchronized (library), then save.
 */
final class LibraryStore {
    /**
     * Tracks keep the order of load and add; remove takes a track out by reference, since Track
     * does not override equals.
     */
    final List<Models.Track> tracks = new ArrayList<>();
    final List<Models.Playlist> playlists = new ArrayList<>();
    /**
     * Each mix keeps its parsed document as it is, and save writes that document back unchanged.
     */
    final List<Models.Mix> mixes = new ArrayList<>();
    /** Four hot cues per track id, -1 meaning unset. */
    private final Map<String, long[]> cues = new HashMap<>();
    /**
     * Null unless get failed to read or parse the file; it then holds the message for the user,
     * and all lists are empty.
     */
    String error;
    /**
     * AtomicFile keeps a backup during a write, so a later openRead sees either the old or the new
     * content.
     */
    private final AtomicFile file;

    private LibraryStore(File file) { this.file = new AtomicFile(file); }

    /** Never null: a library that cannot be read starts empty, with error set. */
    static LibraryStore get(Context context) {
        // Each call reads the file afresh, so tests and callers get a store that reflects what was
        // last saved.
        LibraryStore store = new LibraryStore(new File(context.getFilesDir(), "library.json"));
        try (FileInputStream input = store.file.openRead()) {
            // Integer.MAX_VALUE as the limit means read never rejects the library for its size.
            store.load(new JSONObject(read(input, Integer.MAX_VALUE)));
        } catch (FileNotFoundException first) {
            // No library saved yet: the store starts empty.
        } catch (IOException | JSONException | RuntimeException exception) {
            // load may have filled some lists before it threw, so everything is cleared rather
            // than keeping a half-read library.
            store.tracks.clear(); store.playlists.clear(); store.mixes.clear(); store.cues.clear();
            store.error = "ライブラリを読み込めませんでした。音源を選び直してください。";
        }
        return store;
    }

    private void load(JSONObject saved) throws JSONException {
        // All three top-level arrays are required; if one is missing, JSONException sends get to
        // its empty fallback.
        JSONArray list = saved.getJSONArray("tracks");
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            tracks.add(new Models.Track(t.getString("id"), t.getString("uri"), t.getString("title"), t.getString("artist"), t.getString("album"), t.getLong("duration")));
            JSONArray cue = t.optJSONArray("cues");
            // Cues are optional; if present, the array needs at least four numbers, and any extra
            // numbers are ignored.
            if (cue != null) cues.put(t.getString("id"), new long[]{cue.getLong(0), cue.getLong(1), cue.getLong(2), cue.getLong(3)});
        }
        list = saved.getJSONArray("playlists");
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            Models.Playlist playlist = new Models.Playlist(p.getString("id"), p.getString("name"));
            JSONArray ids = p.getJSONArray("tracks");
            for (int j = 0; j < ids.length(); j++) playlist.tracks.add(ids.getString(j));
            playlists.add(playlist);
        }
        list = saved.getJSONArray("mixes");
        for (int i = 0; i < list.length(); i++) mixes.add(new Models.Mix(list.getJSONObject(i).getString("id"), list.getJSONObject(i).getJSONObject("document")));
    }

    /** Writes a new file beside the old one and swaps them, so a crash mid-write keeps the old file. */
    synchronized void save() throws IOException, JSONException {
        // The whole document is built before startWrite, so a JSONException here leaves the file
        // on disk untouched.
        JSONArray trackList = new JSONArray(), playlistList = new JSONArray(), mixList = new JSONArray();
        for (Models.Track track : tracks) {
            JSONObject t = new JSONObject().put("id", track.id).put("uri", track.uri).put("title", track.title)
                    .put("artist", track.artist).put("album", track.album).put("duration", track.duration);
            long[] cue = cues.get(track.id);
            // Only cues of tracks still in the list are written, so cues left under other ids
            // vanish on the next load.
            if (cue != null) t.put("cues", new JSONArray().put(cue[0]).put(cue[1]).put(cue[2]).put(cue[3]));
            trackList.put(t);
        }
        for (Models.Playlist playlist : playlists) playlistList.put(new JSONObject().put("id", playlist.id).put("name", playlist.name).put("tracks", new JSONArray(playlist.tracks)));
        for (Models.Mix mix : mixes) mixList.put(new JSONObject().put("id", mix.id).put("document", mix.document));
        byte[] bytes = new JSONObject().put("tracks", trackList).put("playlists", playlistList).put("mixes", mixList).toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream output = file.startWrite();
        try {
            output.write(bytes);
            file.finishWrite(output);
        } catch (IOException exception) {
            // failWrite drops the half-written new file and keeps the previous one; the error
            // still reaches the caller.
            file.failWrite(output);
            throw exception;
        }
    }

    /** The whole stream as UTF-8 text; IOException past limit characters. */
    static String read(InputStream input, int limit) throws IOException {
        StringBuilder text = new StringBuilder();
        // The reader is not closed here; whoever opened input owns it and closes it.
        Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8);
        char[] buffer = new char[8192];
        for (int count; (count = reader.read(buffer)) >= 0; ) {
            text.append(buffer, 0, count);
            // The limit is checked after each chunk, so the text can pass it by up to one buffer;
            // e.g. with limit 10000, 8192 characters pass and 16384 throw.
            if (text.length() > limit) throw new IOException("ファイルが大きすぎます。");
        }
        return text.toString();
    }

    /** Reads a picked document's tags and duration; IOException when it is no playable audio. */
    Models.Track inspect(Context context, Uri uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A document without a duration is taken as not audio; this IOException is not a
            // RuntimeException, so it passes the catch below unchanged.
            if (duration == null) throw new IOException("再生できる音源ではありません: " + displayName(context, uri));
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // Each call draws a new UUID, so inspecting the same document twice gives different
            // ids; add therefore deduplicates by uri. A missing or empty title falls back to the
            // display name.
            return new Models.Track(UUID.randomUUID().toString(), uri.toString(), title == null || title.isEmpty() ? displayName(context, uri) : title,
                    text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)), text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)), Long.parseLong(duration));
        } catch (RuntimeException exception) {
            throw new IOException("音源を読み込めませんでした: " + displayName(context, uri), exception);
        } finally {
            // Runs on every path, including the IOException thrown for a missing duration.
            retriever.release();
        }
    }

    private static String text(String value) { return value == null ? "" : value; }

    private static String displayName(Context context, Uri uri) {
        // Only DISPLAY_NAME is requested, so it is column 0.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (RuntimeException ignore) {}
        // For a file uri ending in /notes.mp3 this gives "notes.mp3"; a uri without a path gives
        // "".
        return text(uri.getLastPathSegment());
    }

    /** Adds the track unless its uri is already in the library, and saves. */
    synchronized boolean add(Models.Track track) throws IOException, JSONException {
        // Duplicates compare the uri strings exactly; a duplicate returns false without saving.
        if (usesUri(Uri.parse(track.uri))) return false;
        tracks.add(track);
        save();
        return true;
    }

    synchronized boolean usesUri(Uri uri) {
        for (Models.Track track : tracks) if (track.uri.equals(uri.toString())) return true;
        return false;
    }

    synchronized Models.Track track(String id) {
        // Null when no track has this id.
        for (Models.Track track : tracks) if (track.id.equals(id)) return track;
        return null;
    }

    /**
     * A copy of the list, so callers can iterate it without holding the lock; the Track objects
     * themselves are shared.
     */
    synchronized List<Models.Track> tracksSnapshot() { return new ArrayList<>(tracks); }

    /** The track, its id in every playlist, and its cues. */
    synchronized void remove(Models.Track track) {
        // Matches by reference, so the argument must be the instance held in tracks; nothing is
        // saved here.
        tracks.remove(track);
        for (Models.Playlist playlist : playlists) playlist.tracks.remove(track.id);
        cues.remove(track.id);
    }

    synchronized long cue(String trackId, int index) {
        long[] cue = cues.get(trackId);
        // -1 when the track has no cues; index must be 0 to 3.
        return cue == null ? -1 : cue[index];
    }

    synchronized void setCue(String trackId, int index, long position) {
        // The first cue for a track creates four unset slots; e.g. setCue(id, 2, 5000) gives {-1,
        // -1, 5000, -1}. It is kept in memory until save.
        cues.computeIfAbsent(trackId, id -> new long[]{-1, -1, -1, -1})[index] = position;
    }
}
