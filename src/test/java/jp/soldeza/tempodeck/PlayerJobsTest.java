/*
 * End-to-end tests that drive MainActivity and the bound PlaybackService through the Host helper.
 * Host calls click views by label, optionally by index among matches, and move sliders and fill
 * text fields. Host.run advances time and Host.await waits on service state. Each test checks both
 * service fields (queue, index, speed, key, position) and the text on screen. The cue test also
 * checks what LibraryStore saved. Private MediaPlayer fields are read through reflection and
 * Robolectric shadows to check crossfade volumes.
 */
package jp.soldeza.tempodeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 to 11 of shared/JOBS.md, through MainActivity and the bound PlaybackService. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    /**
     * Root directory handed to Host for generated audio files; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static List<String> titles(PlaybackService service) {
        List<String> titles = new ArrayList<>();
        for (Models.QueueItem item : service.queue) titles.add(item.track.title);
        return titles;
    }

    /**
     * Reads the named private MediaPlayer field of the service, "active" or "incoming". It returns
     * the left volume recorded by the Robolectric shadow, so crossfade gains can be checked
     * without exposing the players.
     */
    private static float volume(PlaybackService service, String name) throws Exception {
        java.lang.reflect.Field field = PlaybackService.class.getDeclaredField(name);
        field.setAccessible(true);
        return shadowOf((MediaPlayer) field.get(service)).getLeftVolume();
    }

    @Test public void playFromTheLibraryQueuesAllTracksAndStartsAtTheTappedOne() throws Exception {
        Host host = new Host().launch();
        host.importAudio(host.audio(folder.getRoot(), "Track 1", "A"), host.audio(folder.getRoot(), "Track 2", "B"), host.audio(folder.getRoot(), "Track 3", "C"));
        // Index 1 picks the play control of the second track. The whole three-track library is
        // queued, with index 1 current.
        host.click("再生", 1);
        Host.await(host.service::playing);
        assertEquals(3, host.service.queue.size());
        assertEquals(1, host.service.index);
        assertTrue(host.screen().contains("Track 2\nB · Album\n"));
        assertTrue(host.screen().contains("TEMPO / KEY"));
    }

    @Test public void transportNotificationFocusAndNoisyOutputDriveTheService() throws Exception {
        Host host = new Host().playing(folder.getRoot(), 2);
        // After 5.2 s the clock reads 0:05 of 1:00, so the generated tracks last 60 s.
        Host.run(5_200);
        assertTrue(host.screen().contains("0:05 / 1:00"));
        // A slider value of 5 000 seeks to about 30 000 ms, the middle of the 60 000 ms track.
        host.slide("曲の再生位置", 5_000);
        assertEquals(30_000, host.service.position(), 200);
        host.click("一時停止");
        assertFalse(host.service.playing());
        host.click("次の曲");
        Host.await(host.service::playing);
        assertEquals(1, host.service.index);
        host.click("前の曲");
        Host.await(host.service::playing);
        assertEquals(0, host.service.index);

        // The saved intents of notification 41's actions are fed back into onStartCommand, as a
        // tap would deliver them. Action 2 moves index from 0 to 1. Action 1 is labelled as pause
        // while playing, and it stops playback.
        Notification notification = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(41);
        assertEquals("一時停止", notification.actions[1].title);
        host.service.onStartCommand(shadowOf(notification.actions[2].actionIntent).getSavedIntent(), 0, 1);
        Host.await(host.service::playing);
        assertEquals(1, host.service.index);
        host.service.onStartCommand(shadowOf(notification.actions[1].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(host.service.playing());

        host.click("再生");
        Host.await(host.service::playing);
        // Robolectric records the last focus request. A transient loss pauses playback and a gain
        // resumes it. The noisy-output broadcast pauses it once 100 ms of time has run.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(host.app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(host.service.playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(host.service.playing());
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.run(100);
        assertFalse(host.service.playing());
        assertTrue(host.screen().contains("Track 2\nArtist 2 · Album\n"));
    }

    @Test public void tempoAndKeyAreSetKeptInTheItemAndReset() throws Exception {
        Host host = new Host().playing(folder.getRoot(), 1);
        // Tempo slider 100 gives 1.5×, and key slider 15 stands for +3 semitones. Both values are
        // written into the current item's settings as well as the service fields.
        host.slide("再生テンポ", 100);
        host.slide("キーの半音数", 15);
        assertEquals(1.5, host.service.speed, 0);
        assertEquals(3, host.service.key, 0);
        JSONObject settings = host.service.queue.get(0).settings;
        assertEquals(1.5, settings.getDouble("tempo"), 0);
        assertEquals(3, settings.getDouble("keySemitones"), 0);
        Host.run(100);
        assertTrue(host.screen().contains("1.50× / +3 semitones"));
        host.click("テンポ・キーをリセット");
        assertEquals(1, host.service.queue.get(0).speed(), 0);
        assertEquals(0, host.service.queue.get(0).pitch(), 0);
    }

    @Test public void hotCuesStoreSeekClearAndAreSavedPerTrack() throws Exception {
        Host host = new Host().playing(folder.getRoot(), 2);
        String id = host.service.current().id;
        Host.run(3_000);
        // The first tap on an empty slot saves the current position, about 3 s, under the track
        // id. A second tap after 4 s seeks back to it. The long press 2 s later overwrites the
        // slot with cue + 2 000.
        host.click("CUE 1");
        long cue = LibraryStore.get(host.app).cue(id, 0);
        assertEquals(3_000, cue, 200);
        assertTrue(host.screen().contains("CUE 1\n0:0"));
        Host.run(4_000);
        host.click("CUE 1");
        assertEquals(cue, host.service.position(), 100);
        Host.run(2_000);
        Host.views(host.root(), new ArrayList<>()).stream().filter(view -> view.getText().toString().startsWith("CUE 1")).findFirst().get().performLongClick();
        assertEquals(cue + 2_000, LibraryStore.get(host.app).cue(id, 0), 200);
        // The confirmation comes only after skipping to the next track. Even so, the cue of the
        // first track's id is the one removed, so the clear targets the track that was current
        // when it was requested.
        host.click("Hot Cueを消去");
        host.service.skip(1);
        Host.await(host.service::playing);
        host.click("実行");
        assertEquals(-1, LibraryStore.get(host.app).cue(id, 0));
        assertTrue(host.screen().contains("CUE 1\nSET"));
    }

    @Test public void abLoopJumpsBackToAAtB() throws Exception {
        Host host = new Host().playing(folder.getRoot(), 1);
        Host.run(1_000);
        host.click("Aを設定");
        // B at the same position as A is refused with a message, matching the 100 ms minimum in
        // validLoop.
        host.click("Bを設定");
        assertTrue(host.screen().contains("Aより0.1秒以上後でBを指定してください。"));
        Host.run(2_000);
        host.click("Bを設定");
        assertTrue(host.screen().contains("A 0:01 / B 0:03"));
        // Without the loop the position would reach about 4.5 s. It stays under 3 s because
        // reaching B jumps back to A.
        Host.run(1_500);
        assertTrue(host.service.position() < 3_000);
        host.click("解除");
        assertTrue(host.screen().contains("A — / B —"));
        Host.run(3_000);
        assertTrue(host.service.position() > 3_000);
    }

    @Test public void automixCrossfadesAtTheOutCueAndMixNowStartsAtOnce() throws Exception {
        Host host = new Host().playing(folder.getRoot(), 3);
        // Item 1 is manual with an out cue at 5 s. Slider value 20 sets 2 s on automatic item 0,
        // while manual item 1 keeps its default 6 s.
        host.service.queue.get(1).settings.put("transition", "manual").put("outgoingCueSeconds", 5);
        host.slide("標準クロスフェード秒数", 20);
        assertEquals(2, host.service.queue.get(0).fade(), 0);
        assertEquals(6, host.service.queue.get(1).fade(), 0);
        // With a 2 s fade at 1× on a 60 s track, the crossfade starts near 58 s. One more second
        // reaches half progress, where the default curve gives both players about √0.5. After 1.2
        // s more the incoming track is active at full volume.
        Host.run(57_000);
        Host.await(host.service::mixing);
        Host.run(1_000);
        assertTrue(host.screen().contains("クロスフェード中"));
        assertEquals(Math.sqrt(0.5), volume(host.service, "active"), 0.1);
        assertEquals(Math.sqrt(0.5), volume(host.service, "incoming"), 0.1);
        Host.run(1_200);
        assertEquals(1, host.service.index);
        assertFalse(host.service.mixing());
        assertEquals(1, volume(host.service, "active"), 0);

        // After the toggle, nothing mixes by itself within 6 s, even though item 1's 5 s out cue
        // is passed. MIX NOW starts a crossfade at once, and it is complete 6.2 s later with index
        // 2.
        host.click("スマートオートミックス");
        Host.run(6_000);
        assertFalse(host.service.mixing());
        host.click("MIX NOW");
        Host.await(host.service::mixing);
        Host.run(6_200);
        assertEquals(2, host.service.index);
    }

    @Test public void queueAppendMoveRemovePlayAndEditTransition() throws Exception {
        Host host = new Host().playing(folder.getRoot(), 3);
        host.click("LIBRARY");
        host.click("曲の操作", 0);
        Host.item(0);
        assertEquals("キューに追加しました。", Host.toast());
        host.click("PLAYER");
        // After the append the queue is [1, 2, 3, 1]. Down at 1 gives [1, 3, 2, 1], and up at 3
        // gives [1, 3, 1, 2]. Deleting index 3 and playing index 1 then leaves Track 3 current.
        host.click("下へ", 1);
        host.click("上へ", 3);
        assertEquals(List.of("Track 1", "Track 3", "Track 1", "Track 2"), titles(host.service));
        host.click("削除", 3);
        host.click("再生", 1);
        Host.await(host.service::playing);
        assertEquals(List.of("Track 1", "Track 3", "Track 1"), titles(host.service));
        assertEquals(1, host.service.index);

        host.click("トランジションを編集", 0);
        // A non-numeric fade is refused with a toast. The valid values below are applied in one
        // step, and the spinner's second entry selects the linear curve.
        host.type("フェード秒数", "abc");
        host.click("適用");
        assertEquals("秒数を確認してください。", Host.toast());
        host.click("手動トランジション");
        host.type("フェード秒数", "30");
        host.type("OUT cue 秒（空欄で曲末から自動）", "40");
        host.type("IN cue 秒", "5");
        Host.views(host.root(), Spinner.class, new ArrayList<>()).get(0).setSelection(1);
        host.click("適用");
        JSONObject settings = host.service.queue.get(0).settings;
        assertTrue(host.service.queue.get(0).manual());
        assertEquals(30, settings.getDouble("fadeSeconds"), 0);
        assertEquals(40, settings.getDouble("outgoingCueSeconds"), 0);
        assertEquals(5, settings.getDouble("incomingCueSeconds"), 0);
        assertEquals("linear", settings.getString("transitionCurve"));
        // Applying also stores the title of the queue item after item 0, here Track 3, as the
        // manual next track.
        assertEquals("Track 3", settings.getString("manualNextTrackTitle"));
    }
}
