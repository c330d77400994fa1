package jp.soldeza.tempodeck;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The library's and the queue's values, and the rules of tempo, key, fades, loops and the
 * .tempodeckmix document.
 */
final class Models {
    private Models() {}

    static final class Track {
        final String id, uri, title, artist, album;
        final long duration;
        Track(String id, String uri, String title, String artist, String album, long duration) {
            this.id = id; this.uri = uri; this.title = title; this.artist = artist; this.album = album; this.duration = duration;
        }
    }

    /**
     * A track in the queue with its own settings: tempo, key, and the transition out of it into
     * the next item.
     */
    static final class QueueItem {
        final Track track;
        JSONObject settings;
        QueueItem(Track track, JSONObject settings) { this.track = track; this.settings = settings; }
        boolean manual() { return "manual".equals(settings.optString("transition")); }
        double fade() { return Models.fade(settings.optDouble("fadeSeconds", 6), manual()); }
        double speed() { return tempo(settings.optDouble("tempo", 1)); }
        double pitch() { return key(settings.optDouble("keySemitones", 0)); }
    }

    static JSONObject defaultItem(Track track, double fadeSeconds) {
        try {
            return new JSONObject().put("tempo", 1.0).put("keySemitones", 0.0).put("fadeSeconds", fade(fadeSeconds, false))
                    .put("transition", "automatic").put("transitionCurve", "smooth").put("incomingCueSeconds", 0.0);
        } catch (JSONException exception) { throw new IllegalArgumentException(exception); }
    }

    static final class Playlist {
        final String id;
        String name;
        final List<String> tracks = new ArrayList<>();
        Playlist(String id, String name) { this.id = id; this.name = name; }
    }

    /**
     * A Mix List: the document is the .tempodeckmix file itself, with "name", "autoMix",
     * "defaultFadeSeconds" and "items", one object per queue item holding "title", "artist" and
     * that item's "settings".
     */
    static final class Mix {
        final String id;
        final JSONObject document;
        Mix(String id, JSONObject document) { this.id = id; this.document = document; }
        String name() { return document.optString("name"); }

        static Mix fromQueue(String name, List<QueueItem> queue, boolean autoMix, double fadeSeconds) throws JSONException {
            JSONArray items = new JSONArray();
            for (QueueItem item : queue) items.put(new JSONObject().put("title", item.track.title).put("artist", item.track.artist)
                    .put("settings", new JSONObject(item.settings.toString())));
            return new Mix(UUID.randomUUID().toString(), new JSONObject().put("name", name).put("autoMix", autoMix)
                    .put("defaultFadeSeconds", fadeSeconds).put("items", items));
        }

        static Mix parse(String text) throws JSONException {
            JSONObject document = new JSONObject(text);
            JSONArray items = document.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) items.getJSONObject(i).getJSONObject("settings");
            return new Mix(UUID.randomUUID().toString(), document);
        }

        /** Items are matched to library tracks by title and artist; unmatched items are left out. */
        List<QueueItem> resolve(List<Track> library) throws JSONException {
            List<QueueItem> result = new ArrayList<>();
            JSONArray items = document.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                for (Track track : library) if (track.title.equals(item.optString("title")) && track.artist.equals(item.optString("artist"))) {
                    result.add(new QueueItem(track, new JSONObject(item.getJSONObject("settings").toString())));
                    break;
                }
            }
            return result;
        }
    }

    /**
     * The crossfade out of one queue item into the next, as the outgoing item's settings describe
     * it. Cues are in track milliseconds, duration in seconds of real time.
     */
    static final class Transition {
        final long outgoingCue, incomingCue;
        final double duration;
        private final String curve;

        Transition(QueueItem from, QueueItem to, double speed) {
            this(from, to, speed, from.settings.has("outgoingCueSeconds")
                    ? Math.round(from.settings.optDouble("outgoingCueSeconds") * 1000)
                    : from.track.duration - Math.round(from.fade() * 1000 * speed));
        }

        /** MIX NOW: the fade starts at the given position. */
        Transition(QueueItem from, QueueItem to, double speed, long position) {
            outgoingCue = Math.max(0, position);
            incomingCue = Math.max(0, Math.round(from.settings.optDouble("incomingCueSeconds", 0) * 1000));
            duration = from.fade();
            curve = from.settings.optString("transitionCurve", "smooth");
        }

        /** The outgoing and incoming volume at progress 0..1. */
        double[] gains(double progress) {
            double p = Math.max(0, Math.min(1, progress));
            if (curve.equals("linear")) return new double[]{1 - p, p};
            if (curve.equals("cut")) return p < 0.5 ? new double[]{1, 0} : new double[]{0, 1};
            return new double[]{Math.cos(p * Math.PI / 2), Math.sin(p * Math.PI / 2)};
        }
    }

    static String clock(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    static double tempo(double speed) { return Math.max(0.5, Math.min(2.0, speed)); }
    static double key(double semitones) { return Math.max(-12, Math.min(12, semitones)); }
    static double fade(double seconds, boolean manual) { return Math.max(0, Math.min(manual ? 120 : 12, seconds)); }

    /** A is set, B lies at least 0.1 s after A, and B is within the track. */
    static boolean validLoop(long a, long b, long duration) { return a >= 0 && b - a >= 100 && b <= duration; }
}
