/*
 * Persists a library through one LibraryStore and reads it back through later LibraryStore.get
 * calls. The round trip covers tracks, playlists, mixes and hot cues. A removal and save must then
 * leave no trace of the removed track in playlists or cues. A second test pins down how the read
 * limit counts input.
 */
package jp.soldeza.tempodeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void everythingComesBackAfterANewStartAndRemovalCleansUp() throws Exception {
        LibraryStore store = LibraryStore.get(context);
        Models.Track one = new Models.Track("1", "file:///a.mp3", "One", "Ann", "LP", 1_000), two = new Models.Track("2", "file:///b.mp3", "Two", "Bob", "", 2_000);
        assertTrue(store.add(one));
        assertTrue(store.add(two));
        // add returns false for a track whose URI is already stored, even though its id and title
        // differ.
        assertFalse(store.add(new Models.Track("3", "file:///a.mp3", "Again", "Ann", "", 1_000)));
        Models.Playlist playlist = new Models.Playlist("p", "Road");
        playlist.tracks.add("1");
        playlist.tracks.add("2");
        store.playlists.add(playlist);
        store.mixes.add(new Models.Mix("m", new JSONObject().put("name", "Night")));
        store.setCue("2", 3, 1_500);
        store.save();

        LibraryStore again = LibraryStore.get(context);
        assertNull(again.error);
        assertEquals(2, again.tracks.size());
        assertEquals("LP", again.track("1").album);
        assertEquals(2_000, again.track("2").duration);
        assertEquals("Road", again.playlists.get(0).name);
        assertEquals("Night", again.mixes.get(0).name());
        assertEquals("m", again.mixes.get(0).id);
        assertEquals(1_500, again.cue("2", 3));
        assertEquals(-1, again.cue("2", 0));

        // Removing track 2 must also drop its id from the playlist and clear its cues. Both are
        // checked only after a save and a fresh get.
        again.remove(again.track("2"));
        again.save();
        LibraryStore last = LibraryStore.get(context);
        assertEquals(1, last.tracks.size());
        assertEquals(1, last.playlists.get(0).tracks.size());
        assertEquals(-1, last.cue("2", 3));
    }

    @Test public void readStopsPastTheLimit() throws Exception {
        // Three characters pass with a limit of 3 although they take nine UTF-8 bytes, while four
        // ASCII characters fail. So the limit counts characters, not bytes.
        assertEquals("日本語", LibraryStore.read(new ByteArrayInputStream("日本語".getBytes(StandardCharsets.UTF_8)), 3));
        assertThrows(IOException.class, () -> LibraryStore.read(new ByteArrayInputStream("abcd".getBytes(StandardCharsets.UTF_8)), 3));
    }
}
