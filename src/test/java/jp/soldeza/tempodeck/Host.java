package jp.soldeza.tempodeck;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The host's part that Android plays for the app: binding, decoders, pickers. */
final class Host {
    static final long DURATION = 60_000;
    final Application app = RuntimeEnvironment.getApplication();
    PlaybackService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    Host() { ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) DURATION, 0)); }

    /** Starts PlaybackService, hands its binder to bindService, launches MainActivity and waits for the library. */
    Host launch() {
        if (service == null) service = Robolectric.buildService(PlaybackService.class).create().get();
        Intent intent = new Intent(app, PlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, PlaybackService.class), service.onBind(intent));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ready();
        return this;
    }

    void ready() { await(() -> screen().contains("PLAYER") && !screen().contains("プレイヤーを準備しています。")); }

    /** Runs the main looper and the clock in step with real time, letting worker threads finish, until the condition holds (5 s at most). */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            idleFor(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Advances the clock in steps of 100 ms, giving the worker threads time to answer. */
    static void run(long ms) {
        for (long t = 0; t < ms; t += 100) {
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new AssertionError(e); }
            idleFor(100);
        }
    }

    static <T extends View> List<T> views(View root, Class<T> kind, List<T> into) {
        if (kind.isInstance(root) && root.isShown()) into.add(kind.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), kind, into);
        return into;
    }

    static List<TextView> views(View root, List<TextView> into) { return views(root, TextView.class, into); }

    View root() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    String screen() {
        StringBuilder text = new StringBuilder();
        for (TextView view : views(activity.getWindow().getDecorView(), new ArrayList<>())) text.append(view.getText()).append('\n');
        return text.toString();
    }

    /** Clicks the n-th shown button whose text starts so, in the open dialog if there is one. */
    void click(String text, int n) {
        for (TextView view : views(root(), new ArrayList<>())) if (view instanceof Button && view.getText().toString().startsWith(text) && n-- == 0) {
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("no button " + text);
    }

    void click(String text) { click(text, 0); }

    /** Types into the shown field with this hint, or the first one for null. */
    void type(String hint, String text) {
        for (TextView view : views(root(), new ArrayList<>())) if (view instanceof EditText && (hint == null || hint.contentEquals(view.getHint()))) { view.setText(text); return; }
        throw new AssertionError("no field " + hint);
    }

    /** Moves the slider with this description as the user does. */
    void slide(String description, int value) {
        for (SeekBar bar : views(root(), SeekBar.class, new ArrayList<>())) if (description.contentEquals(bar.getContentDescription())) {
            bar.setProgress(value);
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value, true);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("no slider " + description);
    }

    /** Picks an item of the open list dialog. */
    static void item(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    /** Answers the picker that the last click opened with these documents. */
    void pick(Uri... uris) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        if (uris.length == 1) data.setData(uris[0]);
        else {
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** An audio document with the tags that the decoder reports for it. */
    Uri audio(File folder, String title, String artist) throws Exception {
        File file = new File(folder, title + ".mp3");
        Files.write(file.toPath(), new byte[64]);
        Uri uri = Uri.fromFile(file);
        DataSource source = DataSource.toDataSource(app, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(DURATION));
        return uri;
    }

    /** Imports n tracks, "Track 1" by "Artist 1" and on, and plays the first from the library. */
    Host playing(File folder, int n) throws Exception {
        launch();
        Uri[] uris = new Uri[n];
        for (int i = 0; i < n; i++) uris[i] = audio(folder, "Track " + (i + 1), "Artist " + (i + 1));
        importAudio(uris);
        click("再生");
        await(service::playing);
        return this;
    }

    /** Imports these documents through the library screen and waits for the toast. */
    void importAudio(Uri... uris) {
        click("LIBRARY");
        click("音源を読み込む");
        pick(uris);
        await(() -> toast().contains("曲を追加しました。"));
    }
}
