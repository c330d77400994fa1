/*
 * Plays local audio documents as a bound and started service, with one active MediaPlayer and an
 * optional second player that is prepared ahead of time and crossfaded in. Callers bind through
 * LocalBinder, drive the queue with play, append, seek, parameters and the loop and queue methods,
 * and get change callbacks. Media session controls, notification buttons, audio focus and noisy
 * events all route into the same toggle, skip, pause and stop methods. Files are opened on a
 * single background executor and handed back through the main-thread handler, and a generation
 * counter plus player identity checks make callbacks from replaced players ignore themselves. A
 * repeating tick drives A-B looping, pre-cue preparation and the volume fade, and publish pushes
 * state to the session, the notification and the listeners.
 */
package jp.soldeza.tempodeck;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Keeps all playback state in fields shared by the tick, the player callbacks and the public
 * methods, so each method resets the flags that its change makes invalid.
 */
public final class PlaybackService extends Service {
  /**
   * Called after every publish with no arguments, so a listener reads the state it needs back from
   * the service.
   */
  interface Listener { void changed(); }
  private static final String CHANNEL = "local-playback";
  /**
   * Intent actions sent by the notification buttons and dispatched in onStartCommand.
   */
  static final String TOGGLE = "jp.soldeza.tempodeck.TOGGLE", NEXT = "jp.soldeza.tempodeck.NEXT", PREVIOUS = "jp.soldeza.tempodeck.PREVIOUS", STOP = "jp.soldeza.tempodeck.STOP";
  private final LocalBinder binder = new LocalBinder();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final List<Listener> listeners = new ArrayList<>();
  private AudioManager audio; private AudioFocusRequest focus; private MediaSession session;
  /**
   * index is -1 when nothing is selected, and incoming is the player prepared for queue item
   * index+1. generation is bumped by load, stop and fail, so late callbacks can tell they are
   * stale.
   */
  private MediaPlayer active, incoming; final List<Models.QueueItem> queue = new ArrayList<>(); int index = -1; private int generation;
  /**
   * loopA and loopB are -1 when no A-B loop is set. fadeSeconds only seeds the settings of
   * appended items, and speed and key mirror the current item.
   */
  boolean autoMix = true, loading; double fadeSeconds = 6, speed = 1, key = 0; long loopA = -1, loopB = -1; String error;
  /**
   * plan is the transition whose gains drive the fade. failedNext holds the queue position of a
   * next item that failed to load, or -1.
   */
  private Models.Transition plan; private int failedNext = -1;
  private boolean wantPlay, ready, resumeOnGain, foreground, transitioning, incomingReady, loopSeeking; private double transitionSeconds; private long transitionStart;
  /**
   * Bumped by cancelIncoming so that a pending mixNow poll can tell its incoming player was
   * dropped.
   */
  private int transitionToken;
  /**
   * Timestamps that publish uses to throttle session and notification updates.
   */
  private long lastNotification, lastSessionUpdate;
  /**
   * A becoming-noisy broadcast pauses as a full loss, so focus is abandoned and no automatic
   * resume follows.
   */
  private final BroadcastReceiver noisy = new BroadcastReceiver() { public void onReceive(Context c, Intent i) { pause(false); } };
  /**
   * Stops rescheduling itself while there is no ready player; the prepared callback posts it
   * again.
   */
  private final Runnable tick = new Runnable() { public void run() {
    if (active == null || !ready) return;
    // While a valid loop is set, the loop branch wins, so no pre-cue or fade starts until the loop
    // is cleared.
    if (playing()) { long p = position(); boolean loop = Models.validLoop(loopA, loopB, duration());
      // loopSeeking keeps later ticks from issuing more seeks before the seek-complete callback
      // clears it.
      if (loop) { if (p >= loopB && !loopSeeking) { loopSeeking = true; active.seekTo(loopA, MediaPlayer.SEEK_CLOSEST); } }
      else if (transitioning) { double progress = (SystemClock.elapsedRealtime()-transitionStart)/(transitionSeconds*1000); double[] gains = plan.gains(progress);
        // Progress is elapsed wall-clock time over the planned fade length, so 3000 ms into a 6 s
        // fade gives 0.5. gains[0] sets the outgoing volume and gains[1] sets the incoming one.
        active.setVolume((float)gains[0], (float)gains[0]); incoming.setVolume((float)gains[1], (float)gains[1]); if (progress >= 1) finishTransition(); }
      else if (autoMix && index+1 < queue.size() && failedNext != index+1) { Models.Transition next = new Models.Transition(queue.get(index), queue.get(index+1), speed);
        // Preparation starts 3000 ms of track time per unit of speed before the cue. For example,
        // a cue at 120000 ms at speed 1.5 gives 115500 ms, and a cue under that lead clamps to 0.
        // failedNext stops a failed next item from being retried until the index changes or the
        // queue is reordered or shortened.
        double precue = Math.max(0.0, next.outgoingCue - speed * 3000.0);
        // Only one incoming player is prepared at a time, and it becomes ready once its seek to
        // the cue completes.
        if (p >= precue && incoming == null) prepareIncoming(next);
        // If the cue passes before the incoming player is ready, the crossfade starts on the first
        // tick after it becomes ready.
        if (incomingReady && p >= next.outgoingCue) beginTransition(next); } }
    // This publish is unforced and so throttled; the tick repeats every 80 ms while playing and
    // every second otherwise.
    publish(false); handler.postDelayed(this, playing() ? 80 : 1000); } };

  /**
   * Creates the focus request, media session, notification channel and noisy receiver that the
   * other methods use.
   */
  public void onCreate() { super.onCreate(); audio = getSystemService(AudioManager.class);
    // Pausing when ducked makes the system send duck events to the listener instead of lowering
    // the volume itself, so ducking pauses here.
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes()).setWillPauseWhenDucked(true)
      .setOnAudioFocusChangeListener(change -> {
        // Regaining focus resumes only if a transient loss paused playback. Every other change
        // pauses, and only transient or duck losses keep focus and arm resumeOnGain.
        if (change == AudioManager.AUDIOFOCUS_GAIN) { if (resumeOnGain) { resumeOnGain = false; resume(); } }
        else pause(change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
      }, handler).build(); session = new MediaSession(this, "TempoDeck"); session.setCallback(new MediaSession.Callback() {
      // Session transport controls map onto the same methods as the notification buttons.
      public void onPlay() { resume(); } public void onPause() { pause(false); } public void onSkipToNext() { skip(1); } public void onSkipToPrevious() { skip(-1); }
      public void onStop() { stop(); } public void onSeekTo(long pos) { seek(pos); } }, handler);
    // Low importance with no sound keeps the ongoing playback notification silent.
    NotificationChannel channel = new NotificationChannel(CHANNEL, "音楽の再生", NotificationManager.IMPORTANCE_LOW); channel.setSound(null, null); getSystemService(NotificationManager.class).createNotificationChannel(channel);
    // From Android 13 the receiver is registered as not exported, so other apps cannot send to it.
    IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisy, filter, RECEIVER_NOT_EXPORTED); else registerReceiver(noisy, filter); }

  public IBinder onBind(Intent i) { return binder; }
  /**
   * After handling the action, the service stops itself for this start id when no player exists,
   * as after a stop button press. START_NOT_STICKY keeps it from being recreated after being
   * killed.
   */
  public int onStartCommand(Intent intent, int flags, int startId) { String action = intent == null ? null : intent.getAction(); if (TOGGLE.equals(action)) toggle(); else if (NEXT.equals(action)) skip(1); else if (PREVIOUS.equals(action)) skip(-1); else if (STOP.equals(action)) stop(); if (active == null) stopSelf(startId); return START_NOT_STICKY; }
  /**
   * Duplicate registrations are ignored, and the listener is called at once so it sees the current
   * state.
   */
  void addListener(Listener listener) { if (!listeners.contains(listener)) listeners.add(listener); listener.changed(); }
  void removeListener(Listener listener) { listeners.remove(listener); }
  Models.Track current() { return index >= 0 && index < queue.size() ? queue.get(index).track : null; }
  boolean playing() { return active != null && ready && active.isPlaying(); }
  /**
   * Reports 0 until the player is prepared, and clamps negative positions to 0.
   */
  long position() { return active == null || !ready ? 0 : Math.max(0, active.getCurrentPosition()); }
  /**
   * Until preparation finishes, the duration stored with the track is used instead.
   */
  long duration() { return active != null && ready ? Math.max(0, active.getDuration()) : current() == null ? 0 : current().duration; }
  boolean mixing() { return transitioning; }

  /**
   * An empty list or an out-of-range start is ignored and leaves the queue untouched.
   */
  void play(List<Models.QueueItem> items, int start) { if (!items.isEmpty() && start >= 0 && start < items.size()) { queue.clear(); queue.addAll(items); load(start); } }
  /**
   * New items get default settings built from the current fadeSeconds.
   */
  void append(Models.Track track) { queue.add(new Models.QueueItem(track, Models.defaultItem(track, fadeSeconds))); publish(true); }
  /**
   * Bumping generation first makes callbacks from the released player and from any pending open
   * ignore themselves. Loop, error and failedNext are reset for the new track.
   */
  private void load(int next) { generation++; cancelIncoming(); release(active); active = null; ready = false; loopSeeking = false; handler.removeCallbacks(tick); index = next; failedNext = -1; loopA = loopB = -1; error = null; loading = true; wantPlay = true;
    // Speed and key come from the item's saved settings. The service is started before promote, so
    // it keeps running as a started service after callers unbind.
    Models.QueueItem item = queue.get(index); speed = item.speed(); key = item.pitch(); startService(new Intent(this, PlaybackService.class)); promote(); session.setActive(true); publish(true);
    // active is assigned before any callback can run, because those callbacks are posted to this
    // thread and check their player against active.
    active = prepare(item.track, 0, false, generation); }

  /**
   * second chooses whether the player is checked against incoming or active, and start is a
   * position to seek to after preparation. loadGeneration ties every callback to the load that
   * created it.
   */
  private MediaPlayer prepare(Models.Track track, long start, boolean second, int loadGeneration) { MediaPlayer result = new MediaPlayer(); result.setAudioAttributes(attributes()); result.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
    // A callback whose generation or slot no longer matches does nothing. Seek completion marks
    // the incoming player ready; for the active player it ends a loop seek and restarts playback
    // if playback is wanted.
    result.setOnPreparedListener(prepared -> { if (loadGeneration != generation || prepared != (second ? incoming : active)) return; prepared.setOnSeekCompleteListener(done -> { if (done == incoming) incomingReady = true; else if (done == active) { loopSeeking = false; if (wantPlay && !done.isPlaying()) startActive(); } });
      // The incoming player stays muted until the fade raises its volume.
      if (second) { prepared.setVolume(0, 0); if (start > 0) prepared.seekTo(start, MediaPlayer.SEEK_CLOSEST); else incomingReady = true; }
      else { ready = true; loading = false; if (start > 0) prepared.seekTo(start, MediaPlayer.SEEK_CLOSEST); else if (wantPlay) startActive(); handler.removeCallbacks(tick); handler.post(tick); } publish(true); });
    // Returning true marks the error as handled, so the completion listener does not also fire. An
    // incoming failure only records failedNext and keeps the current track playing.
    result.setOnErrorListener((player, errorCode, extra) -> { if (player == incoming) { failedNext = index + 1; cancelIncoming(); error = "次の音源を読み込めません。ファイルが移動・削除されていないか確認してください。"; publish(true); } else if (player == active) fail("音源を再生できません。元のファイルを選び直してください。"); return true; });
    // Reaching the end during a fade completes the switch. Without a fade, the next item loads
    // from its start while playback is wanted; otherwise the service pauses.
    result.setOnCompletionListener(done -> { if (done != active) return; if (transitioning && incomingReady) finishTransition(); else if (wantPlay && index + 1 < queue.size()) load(index + 1); else pause(false); });
    // The document is opened off the main thread; a duplicated descriptor is handed back to the player on the main thread.
    io.execute(() -> { try (AssetFileDescriptor descriptor = getContentResolver().openAssetFileDescriptor(Uri.parse(track.uri), "r")) { if (descriptor == null) throw new IOException("Audio document unavailable");
        // The duplicate outlives the try block that closes the original descriptor. A declared
        // length below 0 means the whole file is used.
        ParcelFileDescriptor copy = ParcelFileDescriptor.dup(descriptor.getFileDescriptor()); long offset = descriptor.getStartOffset(), length = descriptor.getDeclaredLength();
        // The duplicate is closed when this block exits, including in the stale case; the player
        // may keep using the source after setDataSource returns.
        handler.post(() -> { try (ParcelFileDescriptor owned = copy) { if (loadGeneration != generation || result != (second ? incoming : active)) return; if (length < 0) result.setDataSource(owned.getFileDescriptor()); else result.setDataSource(owned.getFileDescriptor(), offset, length); result.prepareAsync(); }
          catch (IOException | IllegalArgumentException | IllegalStateException exception) { if (result == incoming) { failedNext = index + 1; cancelIncoming(); error = "次のファイルを開けません。"; publish(true); } else if (result == active) fail("ファイルへのアクセスを失いました。ライブラリから音源を選び直してください。"); } }); }
      catch (IOException | SecurityException exception) { handler.post(() -> { if (result == incoming) { failedNext = index + 1; cancelIncoming(); error = "次のファイルを開けません。"; publish(true); } else if (result == active) fail("音源を開けません。元のファイルを選び直してください。"); }); } }); return result; }

  /**
   * promote runs before the focus request so the service is already in the foreground. A refused
   * request pauses playback and leaves an error for the UI.
   */
  private void startActive() { if (active == null || !ready || !wantPlay) return; promote(); if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { pause(false); error = "別のアプリが音声を使用しています。もう一度再生してください。"; publish(true); return; }
    // Tempo and key are applied on every start, which is how changes made while paused take
    // effect.
    try { apply(active, speed, key); active.start(); session.setActive(true); publish(true); } catch (IllegalArgumentException | IllegalStateException unsupported) { fail("この端末では指定したテンポ・キーで再生できません。設定を戻して再生してください。"); } }
  /**
   * The incoming player opens item index+1 and seeks to the transition's incoming cue.
   */
  private void prepareIncoming(Models.Transition transition) { incomingReady = false; plan = transition; incoming = prepare(queue.get(index + 1).track, transition.incomingCue, true, generation); }
  /**
   * The fade cannot outlast the outgoing track: remaining track time divided by speed gives
   * wall-clock seconds. For example, 12000 ms left at speed 1.5 gives 8 s, so a 10 s fade shrinks
   * to 8 s, and 0.02 s or less cuts straight over.
   */
  private void beginTransition(Models.Transition transition) { if (!incomingReady || incoming == null || !playing()) return; double outgoing = (duration() - position())/1000.0/speed; transitionSeconds = Math.min(transition.duration, outgoing); if (transitionSeconds <= 0.02) { finishTransition(); return; } plan = transition;
    // The incoming player gets its own item's tempo and key before it starts. If the device
    // rejects them, the next item is marked failed.
    try { Models.QueueItem item = queue.get(index + 1); apply(incoming, item.speed(), item.pitch()); incoming.start(); transitioning = true; transitionStart = SystemClock.elapsedRealtime(); publish(true); } catch (IllegalArgumentException | IllegalStateException unsupported) { failedNext = index + 1; cancelIncoming(); error = "次曲のテンポ・キーを適用できません。"; publish(true); } }
  /**
   * The incoming player becomes active and the queue advances by one, with speed and key switching
   * to the new item's settings.
   */
  private void finishTransition() { if (incoming == null || !incomingReady) return; MediaPlayer old = active; active = incoming; incoming = null; incomingReady = false; transitioning = false; index++; speed = queue.get(index).speed(); key = queue.get(index).pitch();
    // failedNext is cleared because index changed. startActive covers the case where the new
    // active player is not yet playing.
    ready = true; loopA = loopB = -1; active.setVolume(1, 1); release(old); failedNext = -1; if (wantPlay && !active.isPlaying()) startActive(); publish(true); }
  /**
   * Builds a transition from the current position. If no incoming player exists, it prepares one
   * and polls for readiness every 50 ms, for up to about 100 retries or roughly five seconds. A
   * pause or a changed transitionToken ends the poll.
   */
  void mixNow() { if (index + 1 >= queue.size() || !playing()) return; loopA = loopB = -1; Models.Transition transition = new Models.Transition(queue.get(index), queue.get(index + 1), speed, position()); if (incoming == null) { prepareIncoming(transition); int token = transitionToken; handler.postDelayed(new Runnable() { int remaining = 100; public void run() { if (wantPlay && incoming != null && token == transitionToken) { if (incomingReady) beginTransition(transition); else if (remaining-- > 0) handler.postDelayed(this, 50); } } }, 50); } else if (incomingReady) beginTransition(transition); }

  /**
   * A load still preparing with playback wanted counts as playing, so toggling then cancels it.
   */
  void toggle() { if (playing() || loading && wantPlay) pause(false); else resume(); }
  /**
   * With no player, as after stop or fail, the current item reloads from its start. Otherwise
   * playback starts now, or when preparation completes.
   */
  private void resume() { if (current() == null) return; if (active == null) { load(index); return; } wantPlay = true; resumeOnGain = false; startService(new Intent(this, PlaybackService.class)); promote(); if (ready) startActive(); publish(true); }
  /**
   * A transient loss keeps focus and arms resumeOnGain only if playback was running or about to
   * run. The notification is detached, so it stays visible after the service leaves the
   * foreground.
   */
  private void pause(boolean transientLoss) { boolean wasPlaying = playing() || loading && wantPlay; wantPlay = false; resumeOnGain = transientLoss && wasPlaying; if (active != null && ready && active.isPlaying()) active.pause(); cancelIncoming(); if (!transientLoss) audio.abandonAudioFocusRequest(focus); if (foreground) { stopForeground(STOP_FOREGROUND_DETACH); foreground = false; } publish(true); }
  /**
   * Keeps the queue and index so a later resume reloads the same item. Bumping generation discards
   * any open still in flight.
   */
  void stop() { wantPlay = false; resumeOnGain = false; generation++; handler.removeCallbacks(tick); cancelIncoming(); release(active); active = null; loading = ready = false; audio.abandonAudioFocusRequest(focus); session.setActive(false); stopForeground(STOP_FOREGROUND_REMOVE); foreground = false; stopSelf(); publish(true); }
  void skip(int direction) { int next = index + direction; if (next >= 0 && next < queue.size()) load(next); }
  /**
   * The target is clamped to the range 0 to duration-1, so 250000 on a 200000 ms track seeks to
   * 199999. The loop and any prepared mix are dropped.
   */
  void seek(long position) { if (active != null && ready) { cancelIncoming(); loopA = loopB = -1; active.seekTo(Math.max(0, Math.min(duration() - 1, position)), MediaPlayer.SEEK_CLOSEST); publish(true); } }
  /**
   * Values pass through Models.tempo and Models.key before being stored in the item's settings
   * under tempo and keySemitones. A paused player picks them up in startActive.
   */
  void parameters(double nextSpeed, double nextKey) { cancelIncoming(); speed = Models.tempo(nextSpeed); key = Models.key(nextKey); if (index >= 0) try { queue.get(index).settings.put("tempo", speed).put("keySemitones", key); } catch (JSONException saveError) { error = "再生設定を保存できませんでした。"; } if (playing()) try { apply(active, speed, key); } catch (IllegalArgumentException | IllegalStateException unsupported) { fail("この端末では指定したテンポ・キーに対応していません。"); } publish(true); }
  /**
   * Setting A clears B, so the loop stays inactive until loopEnd succeeds.
   */
  void loopStart() { if (ready) { cancelIncoming(); loopA = position(); loopB = -1; publish(true); } }
  /**
   * Models.validLoop decides whether the current position can become B; if it cannot, only an
   * error is set.
   */
  void loopEnd() { if (!ready || !Models.validLoop(loopA, position(), duration())) error = "Aより0.1秒以上後でBを指定してください。"; else { cancelIncoming(); loopB = position(); } publish(true); }
  void clearLoop() { loopA = loopB = -1; publish(true); }
  /**
   * Swaps two entries, never the current one, so index keeps naming the same item. A prepared
   * incoming player may now belong to the wrong item, so it is cancelled.
   */
  void move(int from, int to) { if (from >= 0 && to >= 0 && from < queue.size() && to < queue.size() && from != index && to != index) { cancelIncoming(); Collections.swap(queue, from, to); failedNext = -1; publish(true); } }
  /**
   * Removing the current item stops playback and clears the selection. Removing an earlier item
   * shifts index down so it still names the same item.
   */
  void remove(int position) { if (position < 0 || position >= queue.size()) return; if (position == index) { stop(); queue.remove(position); index = -1; } else { cancelIncoming(); queue.remove(position); failedNext = -1; if (position < index) index--; } publish(true); }
  /**
   * The pitch factor is 2 to the power semitones/12, so +12 gives 2.0, -12 gives 0.5 and +7 gives
   * about 1.498.
   */
  private static void apply(MediaPlayer player, double tempo, double pitchSemitones) { player.setPlaybackParams(new PlaybackParams().allowDefaults().setSpeed((float) Models.tempo(tempo)).setPitch((float) Math.pow(2, Models.key(pitchSemitones)/12))); }
  /**
   * Restores full volume on the active player, because a cancelled fade may have left it lowered,
   * and bumps transitionToken to end any mixNow poll.
   */
  private void cancelIncoming() { transitionToken++; release(incoming); incoming = null; transitioning = false; incomingReady = false; if (active != null && ready) active.setVolume(1, 1); }
  /**
   * Works like stop but keeps the error, the session and the service, so the UI can show the
   * message; a later resume reloads the item.
   */
  private void fail(String message) { error = message; resumeOnGain = false; wantPlay = false; generation++; loading = ready = false; handler.removeCallbacks(tick); cancelIncoming(); release(active); active = null; audio.abandonAudioFocusRequest(focus); stopForeground(STOP_FOREGROUND_REMOVE); foreground = false; publish(true); }
  private static void release(MediaPlayer player) { if (player != null) player.release(); }
  private static AudioAttributes attributes() { return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(); }
  /**
   * Does nothing without a current track. The id 41 is shared with publish, so its updates replace
   * this notification.
   */
  private void promote() { if (current() == null) return; Notification notification = notification(); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(41, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); else startForeground(41, notification); foreground = true; }
  /**
   * The toggle uses a foreground-service intent because it can start playback, which calls
   * startForeground. Distinct request codes keep the four actions apart.
   */
  private PendingIntent action(String name, int request) { Intent intent = new Intent(this, PlaybackService.class).setAction(name); if (TOGGLE.equals(name)) return PendingIntent.getForegroundService(this, request, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); return PendingIntent.getService(this, request, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); }
  /**
   * The notification is ongoing only while playing, or loading with playback wanted, so it can be
   * dismissed once paused.
   */
  private Notification notification() { Models.Track track = current(); PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); Notification.Builder builder = new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_music).setContentTitle(track == null ? "TempoDeck" : track.title).setContentText(track == null ? "" : track.artist).setContentIntent(open).setVisibility(Notification.VISIBILITY_PUBLIC).setOnlyAlertOnce(true).setOngoing(playing() || loading && wantPlay);
    builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_media_previous), "前の曲", action(PREVIOUS, 1)).build());
    builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, playing() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play), playing() ? "一時停止" : "再生", action(TOGGLE, 2)).build());
    builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_media_next), "次の曲", action(NEXT, 3)).build());
    builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel), "停止", action(STOP, 4)).build());
    // The compact view shows the previous, toggle and next buttons.
    builder.setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2)); return builder.build(); }
  /**
   * Unforced calls update the session at most every 500 ms and the notification at most every
   * second.
   */
  private void publish(boolean force) { Models.Track track = current(); if (force || SystemClock.elapsedRealtime() - lastSessionUpdate > 500) { session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, track == null ? "" : track.title).putString(MediaMetadata.METADATA_KEY_ARTIST, track == null ? "" : track.artist).putLong(MediaMetadata.METADATA_KEY_DURATION, duration()).build());
    // Loading takes precedence and is reported as buffering. Passing the speed lets controllers
    // extrapolate the position between updates.
    int state = loading ? PlaybackState.STATE_BUFFERING : playing() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED; session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SEEK_TO).setState(state, position(), (float) speed).build()); lastSessionUpdate = SystemClock.elapsedRealtime(); }
    // The notification is reposted only while a player exists, so stop and fail do not recreate
    // it.
    if (active != null && track != null && (force || SystemClock.elapsedRealtime() - lastNotification > 1000)) { getSystemService(NotificationManager.class).notify(41, notification()); lastNotification = SystemClock.elapsedRealtime(); }
    // Iterates over a copy so a listener may unregister itself during changed().
    for (Listener listener : new ArrayList<>(listeners)) listener.changed(); }
  /**
   * stop releases the players and publishes before the session is released.
   */
  public void onDestroy() { stop(); unregisterReceiver(noisy); session.release(); io.shutdownNow(); super.onDestroy(); }

  /**
   * Hands the service object itself back to callers in the same process.
   */
  final class LocalBinder extends Binder { PlaybackService service() { return PlaybackService.this; } }
}
