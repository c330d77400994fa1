/*
 * Builds the whole UI in code for an on-device music player with three routes: player, library and
 * mix lists. The render method tears the view tree down and rebuilds it for the current route. A
 * LibraryStore is loaded on a single background executor, and only then does the activity bind to
 * PlaybackService. Until the library and the service exist, screens show placeholders, and
 * activity results that arrive earlier are parked and replayed. Most library edits go through
 * mutate, which applies the change and saves while holding the library's monitor, then re-renders.
 * Playback changes come back through a listener into updatePlayer, which refreshes labels in place
 * and rebuilds the queue list only when a signature of the queue changes. File import and export
 * use the storage access framework, with the I/O on the executor and results posted back to the
 * main looper.
 */
package jp.soldeza.tempodeck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.UriPermission;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Palette used by the view helpers. ACID marks the selected tab, section headings, set cue
     * pads and slider tints. PINK marks errors, and MUTED marks secondary text and unset pads.
     */
    private static final int BG = 0xff10110f, SURFACE = 0xff191b17, ACID = 0xffd8ff43, PINK = 0xffff6b8b, MUTED = 0xffa9b29f;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to
     * choose the import or export branch.
     */
    private static final int IMPORT_AUDIO = 10, IMPORT_MIX = 11, EXPORT_MIX = 12;
    /**
     * Posts results from the executor back to the UI thread. Views must only be touched from
     * there.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so the library load, audio imports, mix imports and exports run one at a
     * time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LibraryStore library;
    /**
     * Null until onServiceConnected and again after a disconnect. Screens and dialog actions check
     * it before use.
     */
    private PlaybackService player;
    /**
     * Kept as one instance because each evaluation of a method reference may create a new object.
     * The same reference must be passed to addListener and removeListener, or removal would miss.
     */
    private final PlaybackService.Listener playbackListener = this::updatePlayer;
    /**
     * True only if bindService accepted the binding, so onDestroy unbinds only a connection it
     * actually started.
     */
    private boolean bound;
    /**
     * 0 shows the player, 1 the library, and any other value the mix lists. It survives recreation
     * through the saved-state bundle.
     */
    private int route;
    private LinearLayout body, queueView, shell;
    /**
     * References into the current player screen. renderLocked nulls most of them, so updatePlayer
     * can tell from trackTitle whether that screen is built.
     */
    private TextView trackTitle, artist, time, mixStatus, errorLabel, parameterLabel, loopLabel;
    private SeekBar progress, speedSlider, keySlider;
    private Button playButton;
    private final Button[] pads = new Button[4];
    /**
     * updating is raised while updatePlayer moves the sliders programmatically, so their actions
     * do not push the same values back into the player. dragging stops updatePlayer from moving
     * the progress bar while the user holds its thumb.
     */
    private boolean updating, dragging;
    /**
     * The mix chosen for export must outlive the document picker, whose result arrives later in
     * onActivityResult. restoreExportId carries its id across recreation until the library is
     * loaded and the object can be found again.
     */
    private Models.Mix exportMix;
    private String restoreExportId;
    /**
     * An activity result that arrives before the library has loaded is stored here and replayed
     * once loading finishes.
     */
    private int pendingRequest, pendingResult;
    private Intent pendingData;
    /**
     * Built from the current index plus each item's track id and settings JSON. Setting it to the
     * empty string forces the next updatePlayer to rebuild the queue views.
     */
    private String queueSignature = "";

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the service's local binder, so the service object is called
            // directly in the same process.
            player = ((PlaybackService.LocalBinder) binder).service();
            player.addListener(playbackListener);
            render();
        }
        // Clears the service reference and re-renders, so the player route falls back to its
        // placeholder text.
        @Override public void onServiceDisconnected(ComponentName name) { player = null; render(); }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // On recreation, the route and the pending export id come from the bundle written by
        // onSaveInstanceState.
        if (state != null) {
            route = state.getInt("route", 0);
            restoreExportId = state.getString("exportId");
        }
        shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(BG);
        setContentView(shell);
        // Pads the shell by the system bar insets so content stays clear of status and navigation
        // bars. API 30 and above read WindowInsets.Type.systemBars, while older versions use the
        // system-window inset getters. The insets are returned unconsumed.
        shell.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        // This label is all the user sees until the library arrives, because render returns early
        // while library is null.
        TextView splash = label("TempoDeck", 32, Color.WHITE);
        splash.setPadding(dp(24), dp(32), dp(24), dp(32));
        shell.addView(splash);
        // LibraryStore.get runs on the executor, and its result is handed to the main thread
        // through main.post.
        io.execute(() -> {
            LibraryStore loaded = LibraryStore.get(this);
            main.post(() -> {
                // The activity may have finished while the load ran, and in that case nothing here
                // should touch it.
                if (isFinishing() || isDestroyed()) return;
                library = loaded;
                // The lookup holds the library monitor, the same lock that mutate and render use
                // around library changes.
                synchronized (library) {
                    if (restoreExportId != null) {
                        for (Models.Mix mix : library.mixes) if (mix.id.equals(restoreExportId)) exportMix = mix;
                    }
                }
                render();
                // Binding starts only after library is set, so the render triggered by
                // onServiceConnected has a library to draw.
                bound = bindService(new Intent(this, PlaybackService.class), connection, BIND_AUTO_CREATE);
                // pendingData is cleared before the replay. The replayed call now sees a non-null
                // library and handles the result instead of parking it again.
                if (pendingData != null) {
                    Intent delayed = pendingData;
                    pendingData = null;
                    onActivityResult(pendingRequest, pendingResult, delayed);
                }
            });
        });
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("route", route);
        // Only the id is saved. The Mix object is looked up again from the reloaded library in
        // onCreate.
        if (exportMix != null) outState.putString("exportId", exportMix.id);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onDestroy() {
        // The listener is detached before unbinding, so updatePlayer is not registered with the
        // service once the activity is gone.
        if (player != null) player.removeListener(playbackListener);
        if (bound) unbindService(connection);
        // shutdown rejects new tasks but lets tasks already submitted run to completion.
        io.shutdown();
        super.onDestroy();
    }

    /**
     * Rendering holds the library monitor, so the screens read lists that are not changed under
     * the same lock while the views are built.
     */
    private void render() {
        if (library == null) return;
        synchronized (library) { renderLocked(); }
    }

    private void renderLocked() {
        if (library == null) return;
        // Every render discards the previous tree and builds all views again from current state.
        shell.removeAllViews();
        LinearLayout top = row();
        top.setPadding(dp(20), dp(18), dp(20), dp(12));
        TextView wordmark = label("TempoDeck", 28, Color.WHITE);
        wordmark.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        top.addView(wordmark, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView device = label("ON DEVICE", 10, ACID);
        device.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        top.addView(device);
        shell.addView(top);

        LinearLayout tabs = row();
        tabs.setPadding(dp(12), 0, dp(12), dp(8));
        String[] names = {"PLAYER", "LIBRARY", "MIX LISTS"};
        for (int i = 0; i < names.length; i++) {
            int index = i;
            // Each tab captures its own index, stores it as the route and rebuilds the screen.
            Button tab = button(names[i], () -> { route = index; render(); });
            tab.setTextColor(route == i ? BG : MUTED);
            tab.setBackgroundTintList(android.content.res.ColorStateList.valueOf(route == i ? ACID : SURFACE));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, dp(48), 1));
        }
        shell.addView(tabs);
        shell.addView(button("データとプライバシー", this::privacy));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = column();
        body.setPadding(dp(20), dp(12), dp(20), dp(40));
        scroll.addView(body);
        shell.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (library.error != null) {
            body.addView(label(library.error, 14, PINK));
        }
        // Clearing these makes updatePlayer a no-op on the library and mix routes, since it bails
        // out when trackTitle is null.
        mixStatus = errorLabel = parameterLabel = time = artist = trackTitle = null;
        loopLabel = null;
        queueView = null;
        // Any route value other than 0 or 1 falls through to the mix lists screen.
        if (route == 0) playerScreen();
        else if (route == 1) libraryScreen();
        else mixesScreen();
    }

    private void privacy() {
        new AlertDialog.Builder(this)
                .setTitle("データとプライバシー")
                .setMessage("選んだ音源と曲情報、再生設定はこの端末で扱い、開発者へ送信しません。アカウント・広告・利用状況の追跡はありません。Mix Listの書き出しには音源を含めず、保存先はご自身で選びます。クラウドの保存先を選ぶと、そのサービスに保存されます。")
                .setNegativeButton("閉じる", null)
                .setPositiveButton("ポリシーを開く", (dialog, which) -> {
                    // If no app can handle the view intent, a toast is shown instead of letting
                    // the exception escape the dialog callback.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy.html")));
                    } catch (ActivityNotFoundException exception) {
                        message("ブラウザーを開けませんでした。");
                    }
                })
                .show();
    }

    private void playerScreen() {
        // With no service yet, the player screen is only a waiting message. onServiceConnected
        // renders again once the service arrives.
        if (player == null) { body.addView(label("プレイヤーを準備しています。", 16, MUTED)); return; }
        LinearLayout left = column();
        LinearLayout right = column();
        // At 840dp or wider, the controls and the queue sit side by side with equal weight.
        // Narrower screens stack the queue below the controls.
        if (getResources().getConfiguration().screenWidthDp >= 840) {
            LinearLayout split = row();
            split.setGravity(Gravity.TOP);
            split.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            split.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            body.addView(split);
        } else {
            body.addView(left);
            body.addView(right);
        }

        LinearLayout now = card();
        TextView art = label("◎", 96, ACID);
        art.setGravity(Gravity.CENTER);
        now.addView(art, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160)));
        trackTitle = label("音源を選んでください", 26, Color.WHITE);
        trackTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        now.addView(trackTitle);
        artist = label("", 14, MUTED);
        now.addView(artist);
        left.addView(now);

        progress = new SeekBar(this);
        // The bar runs on a fixed 0–10000 scale, independent of track length. For example, with
        // duration 200000 and the thumb at 2500, the seek goes to 200000 × 2500 / 10000 = 50000.
        progress.setMax(10000);
        progress.setContentDescription("曲の再生位置");
        progress.setProgressTintList(android.content.res.ColorStateList.valueOf(ACID));
        progress.setThumbTintList(android.content.res.ColorStateList.valueOf(ACID));
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {}
            // Seeking happens only when the thumb is released. While dragging is true,
            // updatePlayer leaves the bar alone so it does not snap back under the finger.
            public void onStartTrackingTouch(SeekBar bar) { dragging = true; }
            public void onStopTrackingTouch(SeekBar bar) {
                if (player != null) player.seek((long) (player.duration() * bar.getProgress() / 10000.0));
                dragging = false;
            }
        });
        left.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        time = label("0:00 / 0:00", 13, MUTED);
        time.setTypeface(Typeface.MONOSPACE);
        left.addView(time);

        LinearLayout buttons = row();
        buttons.addView(button("前の曲", () -> player.skip(-1)), new LinearLayout.LayoutParams(0, dp(56), 1));
        // toggle lets the service decide between play and pause. The label is then corrected by
        // updatePlayer.
        playButton = button("再生", () -> player.toggle());
        playButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(ACID));
        playButton.setTextColor(BG);
        buttons.addView(playButton, new LinearLayout.LayoutParams(0, dp(56), 1));
        buttons.addView(button("次の曲", () -> player.skip(1)), new LinearLayout.LayoutParams(0, dp(56), 1));
        left.addView(buttons);

        LinearLayout pitch = card();
        pitch.addView(section("TEMPO / KEY"));
        parameterLabel = label("1.00× / +0 semitones", 16, ACID);
        pitch.addView(parameterLabel);
        pitch.addView(label("テンポ 0.50–2.00×", 12, MUTED));
        // Progress 0–150 maps to (p + 50) / 100, which is 0.50× to 2.00×. The initial 50 gives
        // 1.00×. The current key is passed unchanged.
        speedSlider = slider(150, 50, "再生テンポ", value -> { if (!updating) player.parameters((value + 50) / 100.0, player.key); });
        pitch.addView(speedSlider);
        pitch.addView(label("キー −12–+12", 12, MUTED));
        // Progress 0–24 maps to p − 12 semitones, and the initial 12 gives 0. The current speed is
        // passed unchanged.
        keySlider = slider(24, 12, "キーの半音数", value -> { if (!updating) player.parameters(player.speed, value - 12); });
        pitch.addView(keySlider);
        pitch.addView(button("テンポ・キーをリセット", () -> player.parameters(1.0, 0)));
        left.addView(pitch);

        LinearLayout cues = card();
        cues.addView(section("HOT CUES"));
        cues.addView(label("タップで移動。未設定のパッド、または長押しで現在位置を保存。", 12, MUTED));
        LinearLayout padRow = row();
        for (int i = 0; i < 4; i++) {
            int index = i;
            // A tap only seeks when the pad is already set. A long press always overwrites the pad
            // with the current position, and returning true consumes the press so no click
            // follows.
            pads[i] = button("CUE " + (i + 1), () -> hotCue(index, false));
            pads[i].setOnLongClickListener(view -> { hotCue(index, true); return true; });
            padRow.addView(pads[i], new LinearLayout.LayoutParams(0, dp(56), 1));
        }
        cues.addView(padRow);
        cues.addView(button("Hot Cueを消去", () -> {
            Models.Track track = player.current();
            // Writing −1 to all four slots clears them, since cue readers treat any negative value
            // as unset.
            if (track != null) confirm("この曲の4つのHot Cueを消去しますか？", () -> mutate(() -> {
                for (int i = 0; i < 4; i++) library.setCue(track.id, i, -1);
            }));
        }));
        left.addView(cues);

        LinearLayout loop = card();
        loop.addView(section("A / B LOOP"));
        loopLabel = label("ループ未設定", 13, MUTED);
        loop.addView(loopLabel);
        LinearLayout loopButtons = row();
        loopButtons.addView(button("Aを設定", () -> player.loopStart()), new LinearLayout.LayoutParams(0, dp(48), 1));
        loopButtons.addView(button("Bを設定", () -> player.loopEnd()), new LinearLayout.LayoutParams(0, dp(48), 1));
        loopButtons.addView(button("解除", () -> player.clearLoop()), new LinearLayout.LayoutParams(0, dp(48), 1));
        loop.addView(loopButtons);
        left.addView(loop);

        LinearLayout mixCard = card();
        mixCard.addView(section("SMART AUTOMIX"));
        Switch automix = new Switch(this);
        automix.setText(R.string.automix);
        automix.setTextColor(Color.WHITE);
        automix.setChecked(player.autoMix);
        automix.setMinHeight(dp(48));
        automix.setOnCheckedChangeListener((switchView, checked) -> {
            // The flag is written straight into the service. Turning it off re-seeks to the
            // current position, the same call editTransition makes after changing item settings.
            player.autoMix = checked;
            if (!checked) player.seek(player.position());
        });
        mixCard.addView(automix);
        TextView fadeLabel = label(String.format(Locale.ROOT, "標準クロスフェード %.1f秒", player.fadeSeconds), 13, MUTED);
        mixCard.addView(fadeLabel);
        // Progress is tenths of a second on a 0–120 scale, so 65 gives 6.5 s. The new value is
        // copied into the settings of every queue item that is not manual, and manual items keep
        // their own fade.
        mixCard.addView(slider(120, (int) (player.fadeSeconds * 10), "標準クロスフェード秒数", value -> {
            player.fadeSeconds = value / 10.0;
            fadeLabel.setText(String.format(Locale.ROOT, "標準クロスフェード %.1f秒", player.fadeSeconds));
            for (Models.QueueItem item : player.queue) if (!item.manual()) {
                try { item.settings.put("fadeSeconds", player.fadeSeconds); } catch (org.json.JSONException exception) { message("フェードを設定できません。"); }
            }
        }));
        mixStatus = label("", 13, ACID);
        mixCard.addView(mixStatus);
        mixCard.addView(button("MIX NOW", () -> player.mixNow()));
        left.addView(mixCard);
        errorLabel = label("", 14, PINK);
        left.addView(errorLabel);

        right.addView(section("QUEUE"));
        // Saves a Mix built from the live queue plus the current automix flag and default fade. It
        // goes through mutate, so the change is saved and the screen redrawn.
        right.addView(button("キューをMix Listに保存", () -> nameDialog("Mix Listの名前", name ->
                mutate(() -> library.mixes.add(Models.Mix.fromQueue(name, player.queue, player.autoMix, player.fadeSeconds))))));
        queueView = column();
        right.addView(queueView);
        // The new queueView is empty, so the signature is reset to force updatePlayer to fill it.
        queueSignature = "";
        updatePlayer();
        // When nothing has been imported yet, the player screen offers the same import action as
        // the library screen.
        if (library.tracks.isEmpty()) left.addView(button("音源を読み込む", this::pickAudio));
    }

    private void updatePlayer() {
        // Called both by the service listener and at the end of playerScreen. It returns unless
        // the player screen is currently built.
        if (player == null || trackTitle == null || route != 0) return;
        Models.Track track = player.current();
        trackTitle.setText(track == null ? "あなたの音源から始める" : track.title);
        artist.setText(track == null ? "LIBRARYから音源を読み込んでください。" : track.artist + (track.album.isEmpty() ? "" : " · " + track.album));
        playButton.setText(player.loading ? "読込中…" : (player.playing() ? "一時停止" : "再生"));
        // Maps position onto the 0–10000 bar. A zero or unknown duration shows 0 instead of
        // dividing by zero.
        if (!dragging) progress.setProgress(player.duration() > 0 ? (int) (player.position() * 10000.0 / player.duration()) : 0);
        time.setText(getString(R.string.playback_time, Models.clock(player.position()), Models.clock(player.duration())));
        // These progress values invert the slider mappings. Speed 1.25 gives round(125) − 50 = 75,
        // and key −3 gives −3 + 12 = 9.
        updating = true;
        speedSlider.setProgress((int) Math.round(player.speed * 100) - 50);
        keySlider.setProgress((int) Math.round(player.key) + 12);
        updating = false;
        parameterLabel.setText(String.format(Locale.ROOT, "%.2f× / %+.0f semitones", player.speed, player.key));
        // Negative loop points mean unset and show a dash instead of a clock time.
        loopLabel.setText(getString(R.string.loop_positions, player.loopA < 0 ? "—" : Models.clock(player.loopA), player.loopB < 0 ? "—" : Models.clock(player.loopB)));
        mixStatus.setText(player.mixing() ? "クロスフェード中" : "2つの音源を重ねて次の曲へ。");
        errorLabel.setText(player.error == null ? "" : player.error);
        for (int i = 0; i < 4; i++) {
            // With no current track, every pad reads as unset (−1).
            long cue = track == null ? -1 : library.cue(track.id, i);
            pads[i].setText(getString(R.string.cue_pad, i + 1, cue < 0 ? "SET" : Models.clock(cue)));
            pads[i].setTextColor(cue < 0 ? MUTED : ACID);
        }
        // Only a change in index, order, track ids or any item's settings yields a new string.
        // Most listener calls therefore just update labels without rebuilding the queue cards.
        StringBuilder signature = new StringBuilder().append(player.index);
        for (Models.QueueItem item : player.queue) signature.append('|').append(item.track.id).append(item.settings);
        if (!signature.toString().equals(queueSignature)) {
            queueSignature = signature.toString();
            renderQueue();
        }
    }

    /**
     * Each card captures its position at build time and passes it to the service. The next
     * signature change rebuilds the cards with fresh positions.
     */
    private void renderQueue() {
        queueView.removeAllViews();
        if (player.queue.isEmpty()) {
            queueView.addView(label("ライブラリの曲・Playlistを再生すると、ここに表示されます。", 14, MUTED));
            return;
        }
        for (int i = 0; i < player.queue.size(); i++) {
            Models.QueueItem item = player.queue.get(i);
            LinearLayout card = card();
            card.addView(label((i == player.index ? "▶ " : "") + (i + 1) + "  " + item.track.title, 15, i == player.index ? ACID : Color.WHITE));
            card.addView(label(item.track.artist, 12, MUTED));
            LinearLayout controls = row();
            int index = i;
            // Play hands the service a copy of the queue, starting at this card's position.
            controls.addView(button("再生", () -> player.play(new ArrayList<>(player.queue), index)), new LinearLayout.LayoutParams(0, dp(48), 1));
            controls.addView(button("上へ", () -> player.move(index, index - 1)), new LinearLayout.LayoutParams(0, dp(48), 1));
            controls.addView(button("下へ", () -> player.move(index, index + 1)), new LinearLayout.LayoutParams(0, dp(48), 1));
            controls.addView(button("削除", () -> player.remove(index)), new LinearLayout.LayoutParams(0, dp(48), 1));
            card.addView(controls);
            card.addView(button("トランジションを編集", () -> editTransition(item)));
            queueView.addView(card);
        }
    }

    /**
     * Edits one queue item's transition settings in a dialog. The positive button's listener is
     * replaced after the dialog is shown, so a validation failure keeps it open, where the default
     * handler would dismiss it.
     */
    private void editTransition(Models.QueueItem item) {
        LinearLayout form = column();
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        Switch manual = new Switch(this);
        manual.setText(R.string.manual_transition);
        manual.setTextColor(Color.WHITE);
        manual.setChecked(item.manual());
        form.addView(manual);
        EditText fade = input("フェード秒数", Double.toString(item.fade()));
        // An absent outgoing cue stays blank. A blank field later removes the key again.
        EditText outCue = input("OUT cue 秒（空欄で曲末から自動）", item.settings.has("outgoingCueSeconds") ? item.settings.optString("outgoingCueSeconds") : "");
        EditText inCue = input("IN cue 秒", item.settings.optString("incomingCueSeconds", "0"));
        for (EditText field : Arrays.asList(fade, outCue, inCue)) {
            field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            form.addView(field);
        }
        Spinner curve = new Spinner(this);
        curve.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"smooth", "linear", "cut"}));
        form.addView(curve);
        String selected = item.settings.optString("transitionCurve", "smooth");
        // Any stored curve name other than linear or cut selects smooth.
        curve.setSelection(selected.equals("linear") ? 1 : selected.equals("cut") ? 2 : 0);
        form.addView(label("波形編集・低域のハンドオフはAndroid版の次の対応です。読み込んだ設定は書き出し時も保持します。", 12, MUTED));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(item.track.title).setView(form)
                .setNegativeButton("キャンセル", null).setPositiveButton("適用", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                double fadeValue = Double.parseDouble(fade.getText().toString());
                // Non-finite or negative fades are rejected, as are fades above 120 s for manual
                // items or 12 s for automatic ones. For example, 15 is rejected unless the manual
                // switch is on. The accepted value then goes through Models.fade.
                if (!Double.isFinite(fadeValue) || fadeValue < 0 || fadeValue > (manual.isChecked() ? 120 : 12)) throw new NumberFormatException();
                // Edits a parsed copy, so a failure part-way leaves item.settings untouched. Keys
                // the form does not show are carried over unchanged.
                org.json.JSONObject values = new org.json.JSONObject(item.settings.toString());
                values.put("transition", manual.isChecked() ? "manual" : "automatic")
                        .put("fadeSeconds", Models.fade(fadeValue, manual.isChecked()))
                        .put("transitionCurve", curve.getSelectedItem().toString());
                if (outCue.getText().toString().trim().isEmpty()) values.remove("outgoingCueSeconds");
                else values.put("outgoingCueSeconds", positive(outCue));
                values.put("incomingCueSeconds", positive(inCue));
                // The next track's title and artist are recorded only when this item is still in
                // the queue and not last.
                int position = player.queue.indexOf(item);
                if (position >= 0 && position + 1 < player.queue.size()) {
                    Models.Track next = player.queue.get(position + 1).track;
                    values.put("manualNextTrackTitle", next.title).put("manualNextTrackArtist", next.artist);
                }
                item.settings = values;
                // After the new settings replace the old object, the re-seek and cleared signature
                // make the queue views rebuild at once.
                player.seek(player.position());
                queueSignature = "";
                updatePlayer();
                dialog.dismiss();
            } catch (NumberFormatException | org.json.JSONException exception) { message("秒数を確認してください。"); }
        }));
        dialog.show();
    }

    /**
     * Parses a seconds field and rejects non-finite or negative values with NumberFormatException.
     * Zero passes. A blank field also throws, from parseDouble itself, so the IN cue cannot be
     * left empty.
     */
    private double positive(EditText field) {
        double value = Double.parseDouble(field.getText().toString());
        if (!Double.isFinite(value) || value < 0) throw new NumberFormatException();
        return value;
    }

    /**
     * Does nothing without a current track. Otherwise a long press, or a tap on an unset pad,
     * stores the current position through mutate, and a tap on a set pad seeks there.
     */
    private void hotCue(int index, boolean create) {
        Models.Track track = player.current();
        if (track == null) return;
        long existing = library.cue(track.id, index);
        if (create || existing < 0) mutate(() -> library.setCue(track.id, index, player.position()));
        else player.seek(existing);
    }

    private void libraryScreen() {
        body.addView(section("YOUR MUSIC"));
        body.addView(label("選んだ音源だけを端末内で管理します。この版は最大128ファイルです。ファイルを移動・削除した場合は、もう一度選び直してください。", 14, MUTED));
        body.addView(button("音源を読み込む", this::pickAudio));
        body.addView(section("PLAYLISTS"));
        // New playlists get a random UUID as their id and start from the entered name.
        body.addView(button("Playlistを作成", () -> nameDialog("Playlistの名前", name -> mutate(() -> library.playlists.add(new Models.Playlist(UUID.randomUUID().toString(), name))))));
        for (Models.Playlist playlist : new ArrayList<>(library.playlists)) {
            LinearLayout card = card();
            card.addView(label(playlist.name, 20, Color.WHITE));
            card.addView(label(playlist.tracks.size() + " tracks", 12, MUTED));
            // Playlist ids that no longer resolve to a library track are dropped before playback.
            // An empty result shows a toast instead of playing.
            card.addView(button("再生", () -> playTracks(tracks(playlist))));
            card.addView(button("編集", () -> playlistDialog(playlist)));
            body.addView(card);
        }
        body.addView(section("ALL TRACKS  /  " + library.tracks.size()));
        for (Models.Track track : library.tracksSnapshot()) {
            LinearLayout row = card();
            row.addView(label(track.title, 18, Color.WHITE));
            row.addView(label(track.artist + " · " + Models.clock(track.duration), 13, MUTED));
            row.addView(button("再生", () -> {
                if (player == null) return;
                // Queues the whole library and starts at this track's position in library.tracks,
                // then switches to the player route.
                List<Models.QueueItem> items = queueItems(library.tracksSnapshot());
                player.play(items, library.tracks.indexOf(track));
                route = 0;
                render();
            }));
            row.addView(button("曲の操作", () -> trackDialog(track)));
            body.addView(row);
        }
        if (library.tracks.isEmpty()) body.addView(label("MP3・WAV・AAC・M4Aなど、端末が再生できる音源を読み込めます。音源の配信・アップロードは行いません。", 15, MUTED));
    }

    private void trackDialog(Models.Track track) {
        String[] actions = {"キューの末尾に追加", "Playlistに追加", "ライブラリから削除（元ファイルは保持）"};
        new AlertDialog.Builder(this).setTitle(track.title).setItems(actions, (dialog, which) -> {
            // Appending needs the service. Without it this choice silently does nothing.
            if (which == 0 && player != null) {
                player.append(track);
                message("キューに追加しました。");
            } else if (which == 1) {
                if (library.playlists.isEmpty()) { message("先にPlaylistを作成してください。"); return; }
                String[] names = new String[library.playlists.size()];
                for (int i = 0; i < names.length; i++) names[i] = library.playlists.get(i).name;
                // The chosen entry is picked by position in library.playlists. A track already in
                // that playlist is not added twice.
                new AlertDialog.Builder(this).setTitle("追加先").setItems(names, (d, i) -> mutate(() -> {
                    Models.Playlist playlist = library.playlists.get(i);
                    if (!playlist.tracks.contains(track.id)) playlist.tracks.add(track.id);
                })).show();
            } else if (which == 2) {
                confirm("ライブラリから削除しますか？ 元の音源は削除されません。", () -> mutate(() -> {
                    if (player != null) {
                        // Walks the queue backwards so each removal does not shift the positions
                        // still to be checked.
                        for (int i = player.queue.size() - 1; i >= 0; i--) if (player.queue.get(i).track.id.equals(track.id)) player.remove(i);
                    }
                    // Only the library entry is removed. The audio file itself is never deleted
                    // here.
                    library.remove(track);
                    // Gives up the persisted read grant once the track is gone from the library.
                    // This frees a slot under the 128-grant cap. A grant that is already gone has
                    // nothing to free.
                    try { getContentResolver().releasePersistableUriPermission(Uri.parse(track.uri), Intent.FLAG_GRANT_READ_URI_PERMISSION); }
                    catch (SecurityException noGrant) { }
                }));
            }
        }).show();
    }

    private void playlistDialog(Models.Playlist playlist) {
        String[] actions = {"曲を削除・並べ替え", "名前を変更", "Playlistを削除"};
        new AlertDialog.Builder(this).setTitle(playlist.name).setItems(actions, (dialog, which) -> {
            if (which == 1) nameDialog("Playlistの名前", name -> mutate(() -> playlist.name = name));
            else if (which == 2) confirm("このPlaylistを削除しますか？", () -> mutate(() -> library.playlists.remove(playlist)));
            else playlistTracksDialog(playlist);
        }).show();
    }

    /**
     * Each row's buttons change playlist.tracks, then dismiss and reopen this dialog so the rows
     * show the new order. The one-element holder lets those lambdas reach a dialog created after
     * them. Rows for ids with no library track are skipped, but index still counts them, so it
     * matches the id's position in the list.
     */
    private void playlistTracksDialog(Models.Playlist playlist) {
        final AlertDialog[] holder = new AlertDialog[1];
        LinearLayout layout = column();
        for (int i = 0; i < playlist.tracks.size(); i++) {
            Models.Track track = library.track(playlist.tracks.get(i));
            if (track == null) continue;
            LinearLayout row = card();
            row.addView(label(track.title, 16, Color.WHITE));
            LinearLayout controls = row();
            int index = i;
            // Moving the first row up or the last row down does nothing and leaves the dialog
            // open.
            controls.addView(button("上へ", () -> { if (index > 0) { mutate(() -> Collections.swap(playlist.tracks, index, index - 1)); holder[0].dismiss(); playlistTracksDialog(playlist); } }), new LinearLayout.LayoutParams(0, dp(48), 1));
            controls.addView(button("下へ", () -> { if (index + 1 < playlist.tracks.size()) { mutate(() -> Collections.swap(playlist.tracks, index, index + 1)); holder[0].dismiss(); playlistTracksDialog(playlist); } }), new LinearLayout.LayoutParams(0, dp(48), 1));
            controls.addView(button("削除", () -> { mutate(() -> playlist.tracks.remove(index)); holder[0].dismiss(); playlistTracksDialog(playlist); }), new LinearLayout.LayoutParams(0, dp(48), 1));
            row.addView(controls);
            layout.addView(row);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        holder[0] = new AlertDialog.Builder(this).setTitle(playlist.name).setView(scroll).setPositiveButton("完了", null).show();
    }

    /**
     * Resolves ids in playlist order and skips ids that no longer have a library track.
     */
    private List<Models.Track> tracks(Models.Playlist playlist) {
        ArrayList<Models.Track> result = new ArrayList<>();
        for (String id : playlist.tracks) {
            Models.Track track = library.track(id);
            if (track != null) result.add(track);
        }
        return result;
    }

    private List<Models.QueueItem> queueItems(List<Models.Track> tracks) {
        ArrayList<Models.QueueItem> result = new ArrayList<>();
        // Each track gets default item settings using the service's current fade, or 6 s when no
        // service is bound.
        for (Models.Track track : tracks) result.add(new Models.QueueItem(track, Models.defaultItem(track, player == null ? 6 : player.fadeSeconds)));
        return result;
    }

    private void playTracks(List<Models.Track> tracks) {
        if (player == null) return;
        // A missing service returns silently, while an empty track list shows a toast.
        if (tracks.isEmpty()) { message("音源がありません。"); return; }
        player.play(queueItems(tracks), 0);
        route = 0;
        render();
    }

    private void mixesScreen() {
        body.addView(section("MIX LISTS"));
        body.addView(label("Apple版と同じ.tempodeckmix形式。音源そのものは含みません。同じ曲名・アーティストの音源を先に読み込んでください。", 14, MUTED));
        body.addView(button(".tempodeckmixを読み込む", () -> pick(IMPORT_MIX, "*/*", false)));
        if (player != null && !player.queue.isEmpty()) body.addView(button("現在のキューから作成", () -> nameDialog("Mix Listの名前", name ->
                mutate(() -> library.mixes.add(Models.Mix.fromQueue(name, player.queue, player.autoMix, player.fadeSeconds))))));
        for (Models.Mix mix : new ArrayList<>(library.mixes)) {
            LinearLayout card = card();
            card.addView(label(mix.name(), 22, Color.WHITE));
            try {
                int count = mix.document.getJSONArray("items").length();
                // The count of unmatched entries is the document's item count minus the entries
                // that resolve against current tracks. For example, 10 items with 7 resolved
                // reports 3.
                card.addView(label(count + " tracks · " + (count - mix.resolve(library.tracksSnapshot()).size()) + "曲の音源が未登録", 13, MUTED));
            } catch (org.json.JSONException exception) {
                card.addView(label("Mix Listを確認できません。", 13, PINK));
            }
            card.addView(button("再生", () -> {
                try {
                    List<Models.QueueItem> items = mix.resolve(library.tracksSnapshot());
                    if (items.isEmpty()) { message("対応する音源を先に読み込んでください。"); return; }
                    if (player != null) {
                        // The mix's own automix flag and default fade replace the service's values
                        // before playback starts. If either key is missing, the JSONException
                        // becomes a toast.
                        player.autoMix = mix.document.getBoolean("autoMix");
                        player.fadeSeconds = mix.document.getDouble("defaultFadeSeconds");
                        player.play(items, 0);
                        route = 0;
                        render();
                    }
                } catch (org.json.JSONException exception) { message("Mix Listを読み込めません。"); }
            }));
            card.addView(button("書き出す", () -> {
                // Remembered here because the document picker reports back later in
                // onActivityResult, possibly after recreation.
                exportMix = mix;
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .setType("application/json").addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_TITLE, mix.name() + ".tempodeckmix");
                startActivityForResult(create, EXPORT_MIX);
            }));
            card.addView(button("Mix Listを削除", () -> confirm("このMix Listを削除しますか？", () -> mutate(() -> library.mixes.remove(mix)))));
            body.addView(card);
        }
    }

    private void pickAudio() { pick(IMPORT_AUDIO, "audio/*", true); }

    /**
     * Requests read access with a persistable grant, so imported audio stays readable after
     * restarts. Multiple selection is enabled only for audio.
     */
    private void pick(int request, String type, boolean multiple) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), request);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers and results without data are ignored.
        if (result != RESULT_OK || data == null) return;
        // Parks the result when the library has not loaded yet. onCreate replays it once loading
        // finishes.
        if (library == null) { pendingRequest = request; pendingResult = result; pendingData = data; return; }
        if (request == IMPORT_AUDIO) {
            ArrayList<Uri> uris = new ArrayList<>();
            // Multi-select results come back as ClipData, while a single choice comes back in
            // getData.
            if (data.getClipData() != null) {
                ClipData clip = data.getClipData();
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) uris.add(data.getData());
            message("音源を読み込んでいます。");
            io.execute(() -> {
                int added = 0;
                String warning = null;
                for (Uri uri : uris) {
                    boolean persisted = false;
                    try {
                        boolean existing = false;
                        // A URI that already holds a read grant does not count as new. A new URI
                        // is refused once 128 grants exist, and because the catch is inside the
                        // loop, the remaining URIs are still tried.
                        List<UriPermission> existingGrants = getContentResolver().getPersistedUriPermissions();
                        for (UriPermission grant : existingGrants) {
                            if (grant.getUri().equals(uri) && grant.isReadPermission()) existing = true;
                        }
                        if (!existing && existingGrants.size() >= 128) throw new IOException("この版は128ファイルまでです。既存の音源を保護するため追加を停止しました。");
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // True only when this pass created the grant, so the rollback below
                        // releases only new grants, and only when the library does not reference
                        // the URI.
                        persisted = !existing;
                        // added counts only the tracks that library.add reports as added.
                        if (library.add(library.inspect(this, uri))) added++;
                    } catch (IOException | org.json.JSONException | SecurityException exception) {
                        // Only the last failure's message survives to the summary toast.
                        warning = exception.getMessage();
                        if (persisted && !library.usesUri(uri)) try {
                            getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (SecurityException ignore) {}
                    }
                }
                // Copies into effectively final locals so the posted lambda can read them.
                final int count = added;
                final String finalWarning = warning;
                main.post(() -> {
                    if (isDestroyed()) return;
                    message(count + "曲を追加しました。" + (finalWarning == null ? "" : "\n" + finalWarning));
                    render();
                });
            });
            return;
        }
        if (request == IMPORT_MIX && data.getData() != null) {
            Uri uri = data.getData();
            io.execute(() -> {
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    Models.Mix mix = Models.Mix.parse(LibraryStore.read(input, 2_000_000));
                    // This runs on the executor, so the add and save take the same monitor that
                    // mutate and render use.
                    synchronized (library) {
                        library.mixes.add(mix);
                        library.save();
                    }
                    main.post(() -> { message("Mix Listを読み込みました。"); render(); });
                } catch (IOException | org.json.JSONException | SecurityException exception) {
                    main.post(() -> message("Mix Listを読み込めませんでした。"));
                }
            });
            return;
        }
        if (request == EXPORT_MIX && data.getData() != null && exportMix != null) {
            Uri uri = data.getData();
            // The JSON text is captured on the main thread before the write is handed to the
            // executor.
            String text = exportMix.document.toString();
            io.execute(() -> {
                // Mode "wt" truncates the target, so a shorter export does not leave the tail of
                // an older file behind.
                try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                    // openOutputStream may return null, and that case is reported like any other
                    // write failure.
                    if (output == null) throw new IOException("Output unavailable");
                    output.write(text.getBytes(StandardCharsets.UTF_8));
                    main.post(() -> message("Mix Listを書き出しました。"));
                } catch (IOException | SecurityException exception) {
                    main.post(() -> message("書き出せませんでした。保存先を確認してください。"));
                }
            });
        }
    }

    /**
     * Applies a change and saves the library under its monitor, then re-renders after the lock is
     * released. On failure the exception's message is shown, or a fallback text when it has none,
     * and no re-render happens.
     */
    private void mutate(Mutation mutation) {
        try {
            synchronized (library) {
                mutation.run();
                library.save();
            }
            render();
        } catch (IOException | org.json.JSONException | SecurityException exception) { message(exception.getMessage() == null ? "変更を保存できませんでした。" : exception.getMessage()); }
    }

    /**
     * These callback types exist so lambdas can throw the checked exceptions that mutate catches.
     */
    interface Mutation { void run() throws IOException, org.json.JSONException; }
    interface SliderAction { void changed(int value); }
    interface NameAction { void accept(String value); }

    /**
     * The input is trimmed and must be 1 to 500 characters. Invalid input shows a toast, and the
     * dialog still closes because the default positive handler is used.
     */
    private void nameDialog(String title, NameAction action) {
        EditText field = input(title, "");
        new AlertDialog.Builder(this).setTitle(title).setView(field).setNegativeButton("キャンセル", null)
                .setPositiveButton("保存", (dialog, which) -> {
                    String value = field.getText().toString().trim();
                    if (value.isEmpty() || value.length() > 500) { message("1〜500文字の名前を入力してください。"); return; }
                    action.accept(value);
                }).show();
    }

    /**
     * Runs the action only when the positive button is pressed. Cancel does nothing.
     */
    private void confirm(String message, Runnable action) {
        new AlertDialog.Builder(this).setMessage(message).setNegativeButton("キャンセル", null)
                .setPositiveButton("実行", (dialog, which) -> action.run()).show();
    }

    private void message(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
    private LinearLayout column() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.VERTICAL); return value; }
    private LinearLayout row() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.HORIZONTAL); value.setGravity(Gravity.CENTER_VERTICAL); return value; }
    /**
     * A rounded surface panel that fills the parent's width, with its own margins already set in
     * its layout params.
     */
    private LinearLayout card() {
        LinearLayout value = column();
        value.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(SURFACE);
        background.setCornerRadius(dp(18));
        value.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(4), dp(8), dp(4), dp(8));
        value.setLayoutParams(params);
        return value;
    }
    private TextView label(String text, int size, int color) { TextView value = new TextView(this); value.setText(text); value.setTextSize(size); value.setTextColor(color); value.setPadding(0, dp(4), 0, dp(4)); return value; }
    private TextView section(String text) { TextView value = label(text, 13, ACID); value.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); value.setPadding(0, dp(20), 0, dp(12)); return value; }
    /**
     * Every button gets a 48dp minimum height and a dark tint, and runs its action on click.
     */
    private Button button(String text, Runnable action) {
        Button value = new Button(this);
        value.setText(text);
        value.setAllCaps(false);
        value.setTextColor(Color.WHITE);
        value.setTextSize(13);
        value.setMinHeight(dp(48));
        value.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xff252a20));
        value.setOnClickListener(view -> action.run());
        return value;
    }
    private EditText input(String hint, String initial) { EditText value = new EditText(this); value.setHint(hint); value.setContentDescription(hint); value.setText(initial); value.setTextColor(Color.WHITE); value.setHintTextColor(MUTED); value.setMinHeight(dp(48)); return value; }
    /**
     * Only user-driven changes call the action. Programmatic setProgress calls from updatePlayer
     * do not reach it.
     */
    private SeekBar slider(int maximum, int initial, String description, SliderAction action) {
        SeekBar value = new SeekBar(this);
        value.setMax(maximum);
        value.setProgress(initial);
        value.setContentDescription(description);
        value.setProgressTintList(android.content.res.ColorStateList.valueOf(ACID));
        value.setThumbTintList(android.content.res.ColorStateList.valueOf(ACID));
        value.setMinimumHeight(dp(48));
        value.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progressValue, boolean fromUser) { if (fromUser) action.changed(progressValue); }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        return value;
    }
    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, dp(16) = round(44.0)
     * = 44.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
