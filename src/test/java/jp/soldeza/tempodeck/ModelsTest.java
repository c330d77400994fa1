/*
 * Unit tests for the pure helpers in Models, run without an Android runtime. They cover clamping
 * of tempo, key and fade, transition cue and gain arithmetic, A/B loop validation, and the JSON
 * round trip of a mix. Every queue item is built by the item helper, which starts from default
 * settings and overlays only the keys a test names.
 */
package jp.soldeza.tempodeck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ModelsTest {
    private final Models.Track one = new Models.Track("1", "file:///a", "One", "Ann", "", 100_000), two = new Models.Track("2", "file:///b", "Two", "Bob", "", 80_000);

    /**
     * Overlays each key of settings onto Models.defaultItem(track, 6), so any key not named keeps
     * its default. The 6 appears below as the 6-second duration of the automatic transition.
     */
    private static Models.QueueItem item(Models.Track track, String settings) throws JSONException {
        JSONObject values = Models.defaultItem(track, 6);
        JSONObject extra = new JSONObject(settings);
        for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext(); ) { String key = keys.next(); values.put(key, extra.get(key)); }
        return new Models.QueueItem(track, values);
    }

    @Test public void clampsTempoKeyAndFade() throws JSONException {
        assertEquals(0.5, Models.tempo(0.1), 0);
        assertEquals(2.0, Models.tempo(3), 0);
        assertEquals(-12, Models.key(-20), 0);
        assertEquals(12, Models.key(13), 0);
        assertEquals(12, Models.fade(30, false), 0);
        assertEquals(30, Models.fade(30, true), 0);
        assertEquals(120, Models.fade(500, true), 0);
        assertEquals(0, Models.fade(-1, true), 0);
        // The item getters apply the same clamps to stored settings. Tempo 5 becomes 2.0 and key
        // -30 becomes -12. Fade 40 becomes 12 because this item is not manual.
        Models.QueueItem item = item(one, "{\"tempo\":5,\"keySemitones\":-30,\"fadeSeconds\":40}");
        assertEquals(2.0, item.speed(), 0);
        assertEquals(-12, item.pitch(), 0);
        assertEquals(12, item.fade(), 0);
        // 65 000 ms is 1 minute and 5 seconds, and the seconds are zero-padded.
        assertEquals("1:05", Models.clock(65_000));
    }

    @Test public void transitionCuesFollowTheOutgoingItemsSettings() throws JSONException {
        // Automatic: 6 s of real time at 1.5x leaves 9 s of track before the end.
        Models.Transition auto = new Models.Transition(item(one, "{\"incomingCueSeconds\":2.5}"), item(two, "{}"), 1.5);
        // Track one lasts 100 000 ms, so the out cue is 100 000 − 9 000 = 91 000 ms.
        // incomingCueSeconds 2.5 is converted to 2 500 ms.
        assertEquals(91_000, auto.outgoingCue);
        assertEquals(2_500, auto.incomingCue);
        assertEquals(6, auto.duration, 0);
        // In manual mode the out cue comes straight from outgoingCueSeconds (40 s gives 40 000
        // ms). The 30 s fade is kept rather than capped at 12 as for automatic items.
        Models.Transition manual = new Models.Transition(item(one, "{\"transition\":\"manual\",\"fadeSeconds\":30,\"outgoingCueSeconds\":40}"), item(two, "{}"), 1);
        assertEquals(40_000, manual.outgoingCue);
        assertEquals(30, manual.duration, 0);
        // The extra millisecond argument replaces the computed out cue outright.
        assertEquals(12_345, new Models.Transition(item(one, "{}"), item(two, "{}"), 1, 12_345).outgoingCue);
    }

    @Test public void gainsFollowTheCurve() throws JSONException {
        // The default curve gives equal power: at progress 0.5 both gains are √0.5, not 0.5.
        double[] smooth = new Models.Transition(item(one, "{}"), item(two, "{}"), 1).gains(0.5);
        assertEquals(Math.sqrt(0.5), smooth[0], 1e-9);
        assertEquals(Math.sqrt(0.5), smooth[1], 1e-9);
        Models.Transition linear = new Models.Transition(item(one, "{\"transitionCurve\":\"linear\"}"), item(two, "{}"), 1);
        // The linear curve gives the outgoing side 1 − p and the incoming side p. Progress beyond
        // 1 is clamped, giving {0, 1}.
        assertArrayEquals(new double[]{0.75, 0.25}, linear.gains(0.25), 1e-9);
        assertArrayEquals(new double[]{0, 1}, linear.gains(1.5), 1e-9);
        Models.Transition cut = new Models.Transition(item(one, "{\"transitionCurve\":\"cut\"}"), item(two, "{}"), 1);
        // The cut curve switches fully from outgoing to incoming somewhere between progress 0.4
        // and 0.6.
        assertArrayEquals(new double[]{1, 0}, cut.gains(0.4), 0);
        assertArrayEquals(new double[]{0, 1}, cut.gains(0.6), 0);
    }

    @Test public void loopNeedsATenthOfASecondWithinTheTrack() {
        // B must be at least 100 ms after A. A gap of 1 000 to 1 100 passes and 1 000 to 1 099
        // fails. A negative A, or a B past the 60 000 ms track, is rejected.
        assertTrue(Models.validLoop(1_000, 1_100, 60_000));
        assertFalse(Models.validLoop(1_000, 1_099, 60_000));
        assertFalse(Models.validLoop(-1, 5_000, 60_000));
        assertFalse(Models.validLoop(1_000, 61_000, 60_000));
    }

    @Test public void mixListRoundTripResolvesByTitleAndArtist() throws JSONException {
        List<Models.QueueItem> queue = Arrays.asList(item(one, "{\"tempo\":1.25}"), item(two, "{}"));
        // fromQueue builds the document, toString serialises it and parse rebuilds it. The false
        // and 4.5 arguments come back as autoMix and defaultFadeSeconds.
        Models.Mix read = Models.Mix.parse(Models.Mix.fromQueue("Night", queue, false, 4.5).document.toString());
        assertEquals("Night", read.name());
        assertFalse(read.document.getBoolean("autoMix"));
        assertEquals(4.5, read.document.getDouble("defaultFadeSeconds"), 0);
        Models.Track sameTags = new Models.Track("9", "file:///c", "One", "Ann", "", 1), otherArtist = new Models.Track("8", "file:///d", "Two", "Eve", "", 1);
        // resolve matches entries against the library by title and artist, not by id or URI.
        // sameTags matches "One"/"Ann". otherArtist shares the title "Two" but not the artist
        // "Bob", so that entry is dropped. The surviving item keeps its tempo of 1.25.
        List<Models.QueueItem> resolved = read.resolve(Arrays.asList(otherArtist, sameTags));
        assertEquals(1, resolved.size());
        assertEquals(sameTags, resolved.get(0).track);
        assertEquals(1.25, resolved.get(0).speed(), 0);
        // A document holding only a name is rejected, as is text that is not JSON at all.
        assertThrows(JSONException.class, () -> Models.Mix.parse("{\"name\":\"x\"}"));
        assertThrows(JSONException.class, () -> Models.Mix.parse("not json"));
    }
}
