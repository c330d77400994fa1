/*
 * Drives the app end to end under Robolectric through Host. Each test launches MainActivity
 * against a bound PlaybackService, clicks buttons and list entries by text or position, answers
 * pickers with files from a TemporaryFolder, and waits for toasts or screen text. Results are
 * checked on screen, in the service's queue, in the persisted URI grants, and by reading
 * library.json again through LibraryStore.get. A second Host created after the activity is
 * destroyed models a fresh start, because it builds a new service, which reads the saved library
 * again.
 */
package jp.soldeza.tempodeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 4 and 12 to 16 of shared/JOBS.md, through MainActivity and the bound PlaybackService. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    /**
     * Holds the audio documents, broken files and exported mix files; it is emptied after each
     * test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Lists the read grants the app has persisted; a successful import adds one per track, and
     * removing a track gives its grant up.
     */
    private static List<Uri> grants(Host host) {
        List<Uri> uris = new ArrayList<>();
        for (UriPermission grant : host.app.getContentResolver().getPersistedUriPermissions()) uris.add(grant.getUri());
        return uris;
    }

    /**
     * Opens a name dialog with the button, types into its first field and confirms.
     */
    private static void name(Host host, String button, String name) {
        host.click(button);
        host.type(null, name);
        host.click("保存");
    }

    /**
     * Writes a UTF-8 text file, used for a non-audio .mp3 and for mix files.
     */
    private File text(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test public void startShowsTheBarTabsPrivacyTheConnectedPlayerAndALibraryError() throws Exception {
        Host host = new Host();
        // Broken JSON written before launch sends LibraryStore.get into its catch, so the error
        // message must appear next to the normal start screen.
        Files.write(new File(host.app.getFilesDir(), "library.json").toPath(), "{broken".getBytes(StandardCharsets.UTF_8));
        String screen = host.launch().screen();
        for (String text : new String[]{"TempoDeck", "PLAYER", "LIBRARY", "MIX LISTS", "データとプライバシー", "ライブラリを読み込めませんでした。", "あなたの音源から始める"}) assertTrue(text, screen.contains(text));
    }

    @Test public void privacyOpensThePolicyOrSaysThereIsNoBrowser() {
        Host host = new Host().launch();
        host.click("データとプライバシー");
        host.click("ポリシーを開く");
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/privacy.html", view.getDataString());
        // With checkActivities(true), Robolectric throws when no activity resolves the intent, so
        // the second attempt must end in the no-browser toast.
        shadowOf(host.app).checkActivities(true);
        host.click("データとプライバシー");
        host.click("ポリシーを開く");
        assertEquals("ブラウザーを開けませんでした。", Host.toast());
    }

    @Test public void importInspectsGrantsAddsOnceAndReleasesTheGrantOfABadFile() throws Exception {
        Host host = new Host().launch();
        Uri one = host.audio(folder.getRoot(), "Track 1", "Ann"), two = host.audio(folder.getRoot(), "Track 2", "Bob"), bad = Uri.fromFile(text("notes.mp3", "text"));
        host.click("音源を読み込む");
        host.pick(one, two);
        Host.await(() -> Host.toast().equals("2曲を追加しました。"));
        host.click("LIBRARY");
        assertTrue(host.screen().contains("Track 1\nAnn · 1:00\n"));
        assertTrue(host.screen().contains("Track 2\nBob · 1:00\n"));
        host.click("音源を読み込む");
        // one is already in the library and is skipped by its uri, and bad has no duration
        // metadata, so inspect fails; the toast counts 0 and names the bad file.
        host.pick(one, bad);
        Host.await(() -> Host.toast().startsWith("0曲を追加しました。\n"));
        assertTrue(Host.toast().contains("notes.mp3"));
        assertTrue(host.screen().contains("ALL TRACKS  /  2"));
        // The bad file's grant is not kept, so only the two imported tracks hold grants.
        assertEquals(2, grants(host).size());
        assertTrue(grants(host).containsAll(List.of(one, two)));
        // i runs from 2 to 127, adding 126 grants; 2 + 126 = 128 are then held, the limit the next
        // import runs into.
        for (int i = 2; i < 128; i++) host.app.getContentResolver().takePersistableUriPermission(Uri.parse("file:///held/" + i), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        host.click("音源を読み込む");
        host.pick(host.audio(folder.getRoot(), "Track 3", "Cy"));
        Host.await(() -> Host.toast().contains("この版は128ファイルまでです。"));
        // The refused import takes no new grant, so the count stays at 128.
        assertEquals(128, grants(host).size());
    }

    @Test public void tracksPlaylistsMixListsAndCuesAreThereAfterANewStart() throws Exception {
        Host host = new Host().playing(folder.getRoot(), 2);
        host.click("CUE 1");
        name(host, "キューをMix Listに保存", "Night");
        host.click("LIBRARY");
        name(host, "Playlistを作成", "Road");
        // Uses the second track's menu; after the restart, "1 tracks" shows that this added Track
        // 2 to Road.
        host.click("曲の操作", 1);
        Host.item(1);
        Host.item(0);
        // Destroys the activity; the new Host builds a new service, which reads library.json
        // again.
        host.controller.pause().stop().destroy();

        Host again = new Host().launch();
        again.click("LIBRARY");
        assertTrue(again.screen().contains("Road\n1 tracks\n"));
        assertTrue(again.screen().contains("ALL TRACKS  /  2\nTrack 1\n"));
        again.click("再生");
        Host.await(again.service::playing);
        // Road holds only Track 2, so playing it must start that track.
        assertEquals("Track 2", again.service.current().title);
        again.click("MIX LISTS");
        // Zero missing tracks: both items of Night still match library tracks by title and artist.
        assertTrue(again.screen().contains("Night\n2 tracks · 0曲の音源が未登録"));
        again.click("LIBRARY");
        again.click("再生", 1);
        // The first cue, set while playing before the restart, shows as 0:00, so it was saved with
        // the tracks.
        Host.await(() -> again.screen().contains("CUE 1\n0:00"));
    }

    @Test public void playlistsAreCreatedFilledPlayedEditedAndDeleted() throws Exception {
        Host host = new Host().launch();
        host.importAudio(host.audio(folder.getRoot(), "Track 1", "Ann"), host.audio(folder.getRoot(), "Track 2", "Bob"));
        // A name made only of spaces is rejected with the length message.
        name(host, "Playlistを作成", "   ");
        assertEquals("1〜500文字の名前を入力してください。", Host.toast());
        name(host, "Playlistを作成", "Road");
        for (int track = 0; track < 2; track++) {
            host.click("曲の操作", track);
            Host.item(1);
            Host.item(0);
        }
        assertTrue(host.screen().contains("Road\n2 tracks\n"));
        host.click("編集");
        Host.item(0);
        // Moving the first entry down gives Track 2, Track 1; deleting the second row then removes
        // Track 1, so playing Road queues only Track 2.
        host.click("下へ", 0);
        host.click("削除", 1);
        host.click("完了");
        host.click("再生");
        Host.await(host.service::playing);
        assertEquals(1, host.service.queue.size());
        assertEquals("Track 2", host.service.current().title);
        host.click("LIBRARY");
        // The second edit entry renames the playlist; the third deletes it after confirmation.
        host.click("編集");
        Host.item(1);
        host.type(null, "Drive");
        host.click("保存");
        assertTrue(host.screen().contains("Drive\n1 tracks\n"));
        host.click("編集");
        Host.item(2);
        host.click("実行");
        assertFalse(host.screen().contains("Drive"));
        // A fresh read shows that the deletion was saved.
        assertTrue(LibraryStore.get(host.app).playlists.isEmpty());
    }

    @Test public void removingATrackTakesItFromQueueAndLibraryAndGivesUpItsGrant() throws Exception {
        Host host = new Host().playing(folder.getRoot(), 2);
        // The uri is taken before removal so its grant can be checked afterwards.
        Uri second = Uri.parse(host.service.queue.get(1).track.uri);
        host.click("LIBRARY");
        host.click("曲の操作", 1);
        Host.item(2);
        host.click("実行");
        assertEquals(1, host.service.queue.size());
        assertTrue(host.screen().contains("ALL TRACKS  /  1"));
        assertFalse(grants(host).contains(second));
        // The removal was saved, not only shown.
        assertEquals(1, LibraryStore.get(host.app).tracks.size());
    }

    @Test public void mixListsAreSavedCountedPlayedAndDeleted() throws Exception {
        Host host = new Host().playing(folder.getRoot(), 3);
        name(host, "キューをMix Listに保存", "Night");
        host.click("MIX LISTS");
        name(host, "現在のキューから作成", "Day");
        host.click("LIBRARY");
        // Removing the third track leaves one Night item without a match: all 3 items are still
        // listed, with 1 reported missing.
        host.click("曲の操作", 2);
        Host.item(2);
        host.click("実行");
        host.click("MIX LISTS");
        assertTrue(host.screen().contains("Night\n3 tracks · 1曲の音源が未登録"));
        // The service is set away from Night's values, so playing Night must restore autoMix and
        // the 6 s fade from the document.
        host.service.autoMix = false;
        host.service.fadeSeconds = 2;
        host.click("再生");
        Host.await(host.service::playing);
        // Only 2 are queued, because the unmatched item is left out.
        assertEquals(2, host.service.queue.size());
        assertTrue(host.service.autoMix);
        assertEquals(6, host.service.fadeSeconds, 0);
        host.click("MIX LISTS");
        // The first delete button removes Night; a fresh read shows Day remains.
        host.click("Mix Listを削除");
        host.click("実行");
        assertFalse(host.screen().contains("Night"));
        assertEquals("Day", LibraryStore.get(host.app).mixes.get(0).name());
    }

    @Test public void mixListFilesAreWrittenAndReadBack() throws Exception {
        Host host = new Host().playing(folder.getRoot(), 2);
        name(host, "キューをMix Listに保存", "Night");
        host.click("MIX LISTS");
        host.click("書き出す");
        Intent create = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // The suggested file name is the mix name plus the .tempodeckmix extension.
        assertEquals("Night.tempodeckmix", create.getStringExtra(Intent.EXTRA_TITLE));
        File exported = new File(folder.getRoot(), "Night.tempodeckmix");
        shadowOf(host.activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        Host.await(() -> Host.toast().equals("Mix Listを書き出しました。"));
        assertEquals(2, new JSONObject(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8)).getJSONArray("items").length());

        host.click(".tempodeckmixを読み込む");
        // A document without "items" cannot be parsed, so the import ends in the error toast.
        host.pick(Uri.fromFile(text("bad.tempodeckmix", "{\"name\":\"Bad\"}")));
        Host.await(() -> Host.toast().equals("Mix Listを読み込めませんでした。"));
        host.click(".tempodeckmixを読み込む");
        host.pick(Uri.fromFile(exported));
        Host.await(() -> Host.toast().equals("Mix Listを読み込みました。"));
        // Splitting into 3 parts means the Night line appears twice: the original and the imported
        // copy.
        assertEquals(3, host.screen().split("Night\n2 tracks · 0曲の音源が未登録").length);
        assertEquals(2, LibraryStore.get(host.app).mixes.size());
    }

    @Test public void tabAndPendingExportSurviveRecreationAndAnEarlyResultWaitsForTheLibrary() throws Exception {
        Host host = new Host().playing(folder.getRoot(), 1);
        name(host, "キューをMix Listに保存", "Night");
        host.click("MIX LISTS");
        host.click("書き出す");
        Bundle state = new Bundle();
        // The export is still waiting for its file when the state is saved and the activity
        // destroyed.
        host.controller.saveInstanceState(state).pause().stop().destroy();
        host.controller = Robolectric.buildActivity(MainActivity.class).create(state);
        host.activity = host.controller.get();
        File exported = new File(folder.getRoot(), "out.tempodeckmix");
        // The result, with request code 12, reaches the recreated activity before start, so the
        // export has to wait for the library and finish after ready.
        host.activity.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        host.controller.start().resume().visible();
        host.ready();
        Host.await(() -> Host.toast().equals("Mix Listを書き出しました。"));
        // The Mix Lists tab is still selected after recreation.
        assertTrue(host.screen().contains("MIX LISTS\nApple版"));
        assertTrue(exported.length() > 0);
    }
}
