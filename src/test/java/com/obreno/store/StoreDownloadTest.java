package com.obreno.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.obreno.TestEnv;
import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.WordItem;
import com.obreno.ui.activity.Dialog3Activity;
import com.obreno.ui.activity.GroupsActivity;
import com.obreno.ui.activity.StoreActivity;
import com.obreno.ui.dictionary.GroupsFragment;
import com.obreno.utils.AppSettings;
import com.obreno.utils.CryptoUtils;
import com.obreno.utils.FileUtils;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.obreno.store.StoreScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Store jobs 7-11: words and audio downloads, updates, opening, and the re-check of bought dictionaries. */
@RunWith(RobolectricTestRunner.class)
public class StoreDownloadTest {
    private static final String WORDS_TOAST =
            "Словарь English: first words загружен. Аудио к нему загружается отдельно.";
    private static final String AUDIO_TOAST = "Аудио к словарю English: first words загружено";
    private String user;

    @Before
    public void setUp() throws Exception {
        StoreScreens.setUp();
        ownFreeDictionary(newUser());
        user = AppSettings.getCredentials().getLogin().toLowerCase(); // the local keys' login part
    }

    /**
     * Download on the free dictionary's details, then "without audio"; back on the list once the
     * words are in and the store's refetch that follows has come.
     */
    private StoreActivity downloadWords() throws Exception {
        StoreActivity store = openStore();
        row(store, 0).performClick();
        idle();
        store.findViewById(R.id.container).findViewById(R.id.b_download).performClick();
        wordsWithoutAudio();
        store.getFragmentManager().popBackStackImmediate(); // Back to the list
        idle();
        return store;
    }

    private static void wordsWithoutAudio() throws Exception {
        TestEnv.waitFor(() -> nextAppStartPeek() != null);
        downloadDialog().findViewById(R.id.btnWithoutAudio).performClick();
        TestEnv.waitFor(() -> WORDS_TOAST.equals(ShadowToast.getTextOfLatestToast()));
        waitForList();
    }

    /**
     * Job 7: the row's Download; the toast names it; all pages of the dictionary (19 records, pages of 15)
     * are stored under the user's login.
     */
    @Test
    public void wordsDownloadStoresEveryPageUnderTheLogin() throws Exception {
        StoreActivity store = openStore();
        assertTrue(shown(row(store, 0), R.id.b_download));
        row(store, 0).findViewById(R.id.b_download).performClick();
        wordsWithoutAudio();
        WordItem dictionary = DictionaryStore.getInstance().getGroup("en_first@" + user);
        assertEquals("English: first words", dictionary.word);
        assertTrue(WordItem.filterByOwner(new ArrayList<>(DictionaryStore.getInstance().getParentGroups())).stream()
                .anyMatch(group -> group.id.equals(dictionary.id))); // listed on the groups screen
        assertEquals(2, DictionaryStore.getInstance().getDictionaryGroups("en_first@" + user).size());
        assertEquals(16, DictionaryStore.getInstance().countDictionaryWords("en_first@" + user));
        assertEquals("кошка", DictionaryStore.getInstance().getWord("en_first_w01@" + user).firstWord);
        assertTrue(shown(row(store, 0), R.id.b_open));
        // the dialog's screen restored after the process was killed, with nothing pending, closes
        Dialog3Activity.setPendingFragment(null);
        assertTrue(Robolectric.buildActivity(Dialog3Activity.class).setup(new Bundle()).get().isFinishing());
    }

    /** Job 10: a downloaded dictionary opens on the groups screen from its row and from its details. */
    @Test
    public void downloadedDictionaryOpensFromRowAndDetails() throws Exception {
        StoreActivity store = downloadWords();
        row(store, 0).findViewById(R.id.b_open).performClick();
        assertOpensDictionary(store);
        row(store, 0).performClick();
        idle();
        store.findViewById(R.id.container).findViewById(R.id.b_open).performClick();
        assertOpensDictionary(store);
    }

    private void assertOpensDictionary(StoreActivity store) {
        GroupsActivity groups = follow(store, GroupsActivity.class);
        idle();
        GroupsFragment shown = (GroupsFragment) groups.getFragmentManager().findFragmentByTag("group_fragment");
        assertEquals("en_first@" + user, shown.getParentGroup().id);
    }

    /** Job 9: the store's version 10 against the bought 9 shows Update; confirming downloads version 10. */
    @Test
    public void newerStoreVersionShowsUpdateAndConfirmingReplacesTheDictionary() throws Exception {
        server.setDictionaryVersion("EN_FIRST", "9");
        StoreActivity store = downloadWords();
        assertFalse(shown(row(store, 0), R.id.b_update));

        addStaleGroup();
        server.setDictionaryVersion("EN_FIRST", "10");
        store = fromDrawer(store);
        View row = row(store, 0);
        assertTrue(shown(row, R.id.b_update));
        assertFalse(shown(row, R.id.b_open));
        row.findViewById(R.id.b_update).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Обновить словарь? Отметки о выученных словах в нём будут сброшены.",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> DictionaryStore.getInstance().getBoughtDictionaryVersions().size() == 1
                && "10".equals(DictionaryStore.getInstance().getBoughtDictionaryVersions().get(0).getVersion()));
        assertEquals(16, DictionaryStore.getInstance().countDictionaryWords("en_first@" + user));
        assertNull(DictionaryStore.getInstance().getGroup("en_first_old@" + user)); // the old copy is gone
        TestEnv.waitFor(() -> AUDIO_TOAST.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Job 9 from the details: confirming Update there replaces the local copy as well. */
    @Test
    public void updateFromTheDetailsReplacesTheLocalCopy() throws Exception {
        server.setDictionaryVersion("EN_FIRST", "9");
        StoreActivity store = downloadWords();
        addStaleGroup();
        server.setDictionaryVersion("EN_FIRST", "10");
        store = fromDrawer(store);
        row(store, 0).performClick();
        idle();
        store.findViewById(R.id.container).findViewById(R.id.b_update).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> DictionaryStore.getInstance().getBoughtDictionaryVersions().size() == 1
                && "10".equals(DictionaryStore.getInstance().getBoughtDictionaryVersions().get(0).getVersion()));
        assertNull(DictionaryStore.getInstance().getGroup("en_first_old@" + user));
        TestEnv.waitFor(() -> AUDIO_TOAST.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A group of the bought version that the next version no longer has. */
    private void addStaleGroup() {
        DictionaryStore.getInstance().insertGroup(new WordItem("en_first_old@" + user, "Old", "en_first@" + user,
                "yes", user, "EN", "RU", "0", "yes", "", "", 0));
    }

    /** Job 11: a full fetch removes the local copy of a dictionary the server does not list as bought. */
    @Test
    public void fullFetchRemovesDictionariesTheServerNoLongerListsAsBought() throws Exception {
        StoreActivity store = downloadWords();
        DictionaryStore.getInstance().insertGroup(new WordItem("en_travel@" + user, "English for travel", "", "yes",
                user, "EN", "RU", "8", "yes", "2", "0.01", 0));
        fromDrawer(store);
        TestEnv.waitFor(() -> DictionaryStore.getInstance().getGroup("en_travel@" + user) == null);
        assertNotNull(DictionaryStore.getInstance().getGroup("en_first@" + user));
    }

    /**
     * Job 8: the row's audio button fetches the sounds; Stop ends the chain, resuming (a bad checksum
     * retried) finishes, and a sound decrypts for the cards.
     */
    @Test
    public void audioDownloadStopsResumesRetriesAChecksumAndPlays() throws Exception {
        StoreActivity store = downloadWords();
        // One main-looper task at a time: Stop is tapped right after the file map's listener sent
        // the audio pack request (each request is logged), so the pack's answer finds it stopped.
        int requests = ShadowLog.getLogsForTag("StoreInternetManager").size();
        startAudio(store);
        runTasksUntil(() -> ShadowLog.getLogsForTag("StoreInternetManager").size() == requests + 2);
        rowNow(store, 0).findViewById(R.id.download_button).performClick();
        TestEnv.waitFor(() -> metricCodes().contains("3"));
        assertEquals("Загрузка аудио остановлена", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DictionaryStore.getInstance().countDownloadedAudioWords("EN_FIRST"));

        server.failNextAudioChecksum();
        startAudio(store);
        TestEnv.waitFor(() -> AUDIO_TOAST.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(16, DictionaryStore.getInstance().countDownloadedAudioWords("EN_FIRST"));
        assertEquals(16, DictionaryStore.getInstance().getDownloadedAudioWordsCount("EN_FIRST"));
        Cursor words = DictionaryStore.getInstance().getWordsCursor("en_first_g1@" + user);
        String path = DictionaryStore.getInstance().getAudioFilePaths(words.getString(0)).get(0);
        words.close();
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest(CryptoUtils.getEncryptionKey().getBytes()), 16);
        assertArrayEquals(IOUtils.toByteArray(getClass().getClassLoader().getResourceAsStream(
                "standin/audio/silence.mp3")), CryptoUtils.decrypt(key, FileUtils.readFileBytes(new File(path))));
    }

    /**
     * Job 8: "with audio" in the download dialog; a checksum that keeps failing gives up with its message and
     * a report.
     */
    @Test
    public void audioGivesUpAfterTheRetryLimitOfChecksumMismatches() throws Exception {
        for (int i = 0; i < 7; i++) {
            server.failNextAudioChecksum();
        }
        audioDownloadGivesUp();
        TestEnv.waitFor(() -> server.recorded("errorreport").stream().anyMatch(
                report -> user.equalsIgnoreCase((String) report.get("UserName"))
                        && report.get("ErrorMessage").toString().contains("MD5")));
        assertEquals(0, DictionaryStore.getInstance().countDownloadedAudioWords("EN_FIRST"));
    }

    /** Job 8: an archive that keeps coming cut short (its MD5 matching) gives up the same way. */
    @Test
    public void audioGivesUpAfterTheRetryLimitOfUnreadableArchives() throws Exception {
        for (int i = 0; i < 7; i++) {
            server.truncateNextAudioArchive();
        }
        audioDownloadGivesUp();
        assertEquals(0, DictionaryStore.getInstance().countDownloadedAudioWords("EN_FIRST"));
    }

    /** "With audio" from the first row's Download, until the download gives up with its message. */
    private static void audioDownloadGivesUp() throws Exception {
        StoreActivity store = openStore();
        row(store, 0).findViewById(R.id.b_download).performClick();
        TestEnv.waitFor(() -> nextAppStartPeek() != null);
        downloadDialog().findViewById(R.id.btnWithAudio).performClick();
        String message = "Архив с аудио повреждён: контрольная сумма не совпала. Попробуйте скачать ещё раз.";
        TestEnv.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Job 7: a later page of words that comes back with an error shows the server's message and stores nothing. */
    @Test
    public void wordsDownloadStopsOnALaterPageWithAnError() throws Exception {
        Map<String, Object> busy = new java.util.HashMap<>();
        busy.put("State", 503);
        busy.put("ErrorMessage", "Сервер занят");
        server.replaceReply("/actions/getdictionary", 1, 1, busy);
        StoreActivity store = openStore();
        row(store, 0).findViewById(R.id.b_download).performClick();
        TestEnv.waitFor(() -> nextAppStartPeek() != null);
        downloadDialog().findViewById(R.id.btnWithoutAudio).performClick();
        TestEnv.waitFor(() -> "Сервер занят".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, DictionaryStore.getInstance().countDictionaryWords("en_first@" + user));
        assertEquals(0, DictionaryStore.getTransactionDepth());
    }

    private static void runTasksUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /** Taps the row's audio button and confirms while nothing is downloaded yet. */
    private static void startAudio(StoreActivity store) {
        row(store, 0).findViewById(R.id.download_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private List<Object> metricCodes() {
        List<Object> codes = new ArrayList<>();
        for (Map<String, Object> metric : server.recorded("metrics")) {
            if (user.equalsIgnoreCase((String) metric.get("UserName"))) {
                codes.add(metric.get("Code"));
            }
        }
        return codes;
    }

    private static Intent nextAppStartPeek() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }
}
