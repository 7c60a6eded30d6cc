/*
 * Drives the groups screen and the screens reached from it, starting each test from the app's
 * welcome screen through Study.startGroups. startGroups stores the groups controller in the shared
 * Study.groups field, which open, back, openGroup and restart then use as the caller. Started
 * activities are not launched automatically: the helpers take the next started intent, pause the
 * caller, build the child, and later hand its result back. Tests cover listing by owner, drilling
 * into dictionaries, row swipe actions, the add/edit form, the exam flow and the audio download.
 */
package com.obreno.study;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.obreno.TestEnv;
import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.FlaggedItem;
import com.obreno.dictionary.LanguageItem;
import com.obreno.dictionary.Package;
import com.obreno.dictionary.WordItem;
import com.obreno.ui.activity.AddEditGroupActivity;
import com.obreno.ui.activity.CardActivity;
import com.obreno.ui.activity.ExamActivity;
import com.obreno.ui.activity.GroupsActivity;
import com.obreno.ui.activity.WelcomeActivity;
import com.obreno.utils.AppSettings;
import com.obreno.utils.AudioPlayer;
import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.StoreInternetManager;
import com.obreno.web.model.BaseResponse;
import com.obreno.web.model.SignInRequest;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static com.obreno.study.Study.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The groups screen and what starts from it (jobs 1-3, 8 and 10), reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class GroupsScreenTest {

    /**
     * The current GroupsActivity, read by title(). The exam and audio tests work through
     * Study.groups instead and leave this field unset.
     */
    private GroupsActivity screen;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
    }

    private static String words(String name, int count) {
        // The expected row text for a dictionary, in the same "name: counts" form that rows()
        // builds.
        return name + ": " + str(R.string.groups_row_words, count);
    }

    private static String learned(String name, int learned, int count) {
        // The expected row text for a group inside a dictionary, showing learned out of total.
        return name + ": " + str(R.string.groups_row_learned, learned, count);
    }

    private String title() {
        // Reads the action bar title from the decor view, so it shows which level the screen is
        // on.
        return text(screen.getWindow().getDecorView(), R.id.title_from_actionbar);
    }

    /** The form the groups screen opened, after its name was typed and the button tapped. */
    private AddEditGroupActivity save(String name) {
        // open() takes the intent the groups screen started last, so the form must already have
        // been triggered by the caller.
        AddEditGroupActivity form = open(groups, AddEditGroupActivity.class).get();
        ((EditText) form.findViewById(R.id.group_name)).setText(name);
        // Tapping save lets the form validate the name. An empty name leaves the form open with an
        // error.
        click(form, R.id.add);
        return form;
    }

    @Test
    public void dictionariesAreListedForTheirOwnerAndOpenToTheirGroups() throws Exception {
        screen = startGroups().get();
        // Both items have an empty owner, so they count as ownerless and are listed.
        WordItem group = add("Words", add("Alpha", null, "").id, "");
        DictionaryStore.getInstance().addWord(new LanguageItem(null, "один", "one", null, group.id, "no"));
        // This owner is not the signed-in one, so the dictionary must not appear in the list.
        add("Чужой", null, "someone");
        // Items were added straight to the store, so the screen is paused and resumed to reload
        // its list before the rows are read.
        groups.pause().resume();
        assertEquals(Arrays.asList(words("Alpha", 1), words("Базовый словарь", 9)), rows(screen));

        // Tapping a dictionary swaps the list for its groups inside the same activity, with the
        // dictionary's name as the title.
        tapRow(screen, "Базовый словарь");
        assertEquals("Базовый словарь", title());
        String difficult = str(R.string.group_difficult_name);
        // Each of the three groups holds 3 words, none learned. The empty difficult group comes
        // last.
        assertEquals(Arrays.asList(learned("Еда", 0, 3), learned("Животные", 0, 3), learned("Цвета", 0, 3),
                learned(difficult, 0, 0)), rows(screen));
        // an empty group shows its message instead of cards
        tapRow(screen, difficult);
        assertEquals(str(R.string.group_empty), message());
        // Getting no started intent proves that no card screen was launched for the empty group.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Back at the group level returns to the top-level list instead of finishing the activity.
        screen.onBackPressed();
        idle();
        assertEquals(str(R.string.title_activity_dictionaries), title());
        assertEquals(2, rows(screen).size());
    }

    @Test
    public void screenOfADictionaryDeletedMeanwhileIsRecreatedAtTheTopLevel() throws Exception {
        screen = startGroups().get();
        WordItem alpha = add("Alpha", null, "");
        groups.pause().resume();
        tapRow(screen, "Alpha");
        assertEquals("Alpha", title());
        DictionaryStore.getInstance().deleteGroup(alpha.id);
        // The recreated screen restores the dictionary it was showing. That dictionary no longer
        // exists, so it is expected to fall back to the top level.
        screen = groups.recreate().get(); // the screen comes back with its saved arguments
        idle();
        assertEquals(str(R.string.title_activity_dictionaries), title());
        assertEquals(Arrays.asList(words("Базовый словарь", 9)), rows(screen));
    }

    @Test
    public void rowsOpenByASwipeOnTheirActions() throws Exception {
        screen = startGroups().get();
        WordItem own = add("Alpha", null, "");
        WordItem group = add("Words", own.id, "");
        for (String word : new String[]{"один", "два"}) {
            DictionaryStore.getInstance().addWord(new LanguageItem(null, word, word, null, group.id, "no"));
        }
        DictionaryStore.getInstance().markLearned(id("один"));
        groups.pause().resume();

        // a bought dictionary is neither added to nor edited; Back closes the open row first
        View row = swipeRow(screen, "Базовый словарь");
        assertEquals(View.VISIBLE, row.findViewById(R.id.swipelist_backview).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.groups_row_add).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.groups_row_edit).getVisibility());
        // The first Back only closes the open row, so the activity must not be finishing.
        screen.onBackPressed();
        idle();
        assertFalse(screen.isFinishing());
        // The row is looked up again because the list may have rebound its views.
        assertEquals(View.INVISIBLE, row(screen, "Базовый словарь").findViewById(R.id.swipelist_backview).getVisibility());

        tapRow(screen, "Alpha");
        // One of the group's two words was marked learned before the screen resumed.
        assertTrue(rows(screen).contains(learned("Words", 1, 2)));
        // Relearn asks for confirmation first, and yes resets the learned count to 0.
        swipeRow(screen, "Words").findViewById(R.id.groups_row_relearn).performClick();
        assertEquals(str(R.string.msg_are_you_sure_relearn_group), message());
        yes();
        assertTrue(rows(screen).contains(learned("Words", 0, 2)));

        // Deleting the group removes the group and all its words from the store.
        swipeRow(screen, "Words").findViewById(R.id.groups_row_delete).performClick();
        assertEquals(str(R.string.msg_confirm_delete_group), message());
        yes();
        assertEquals(1, rows(screen).size());
        assertNull(DictionaryStore.getInstance().getGroup(group.id));
        assertEquals(0, DictionaryStore.getInstance().getWordsCountForGroup(group.id));
    }

    @Test
    public void dictionariesAndGroupsAreAddedAndEdited() throws Exception {
        screen = startGroups().get();
        // An empty name keeps the form open with a required-field error. The parent picker is
        // hidden because a dictionary has no parent.
        shadowOf(screen).clickMenuItem(R.id.action_add);
        AddEditGroupActivity form = save("");
        assertEquals(str(R.string.title_activity_add_dictionary), form.getTitle());
        assertEquals(View.GONE, form.findViewById(R.id.view_parent_group).getVisibility());
        assertEquals(str(R.string.field_required), ((EditText) form.findViewById(R.id.group_name)).getError());
        ((EditText) form.findViewById(R.id.group_name)).setText("Beta");
        click(form, R.id.add);
        // Only a valid name finishes the form, and back() then passes its result to the groups
        // screen.
        assertTrue(form.isFinishing());
        back(groups, form);
        shadowOf(screen).clickMenuItem(R.id.action_add);
        back(groups, save("Alpha"));
        // Both new dictionaries are ownerless and empty, so they are listed with 0 words beside
        // the default one.
        assertEquals(Arrays.asList(words("Alpha", 0), words("Beta", 0), words("Базовый словарь", 9)), rows(screen));

        // a dictionary's row adds a group to it
        swipeRow(screen, "Beta").findViewById(R.id.groups_row_add).performClick();
        form = save("Week");
        assertEquals(str(R.string.title_activity_add_group), form.getTitle());
        assertEquals("Beta", ((Spinner) form.findViewById(R.id.parent_group)).getSelectedItem().toString());
        back(groups, form);
        tapRow(screen, "Beta");
        assertEquals(learned("Week", 0, 0), rows(screen).get(0));

        // an edit renames the group and moves it to the dictionary chosen in the spinner
        swipeRow(screen, "Week").findViewById(R.id.groups_row_edit).performClick();
        // The edit action on a row opens the same form, filled in with the group's name.
        form = open(groups, AddEditGroupActivity.class).get();
        assertEquals("Week", ((EditText) form.findViewById(R.id.group_name)).getText().toString());
        ((EditText) form.findViewById(R.id.group_name)).setText("Weekdays");
        Spinner parent = (Spinner) form.findViewById(R.id.parent_group);
        // The spinner is expected to hold two entries here, so 1 minus the position toggles
        // between 0 and 1, moving the selection from Beta to Alpha.
        parent.setSelection(1 - parent.getSelectedItemPosition());
        assertEquals("Alpha", parent.getSelectedItem().toString());
        click(form, R.id.add);
        back(groups, form);
        // After the save, the screen is expected to show the group's new parent dictionary.
        assertEquals("Alpha", title());
        assertEquals(learned("Weekdays", 0, 0), rows(screen).get(0));
    }

    private static ListView choices(Dialog dialog) {
        // Both the dictionary dialog and the group chooser use the same list id.
        return (ListView) dialog.findViewById(R.id.GroupList);
    }

    private static void done(ExamActivity exam) {
        // The done menu item opens a dialog, and idling lets it show before it is read.
        shadowOf(exam).clickMenuItem(R.id.action_done);
        idle();
    }

    @Test
    public void marksArePostponedThenGradedAndMarkOneWordsBecomeDifficult() throws Exception {
        startGroups();
        // Drawer entry 4 is picked, and the next started activity must be ExamActivity.
        TestEnv.drawer(groups.get(), 4);
        ActivityController<ExamActivity> screen = open(groups, ExamActivity.class);
        // left and come back to: the new dictionary dialog alone
        Dialog left = ShadowDialog.getLatestDialog();
        // A dialog shown before the screen was left is expected to be dismissed, and a fresh
        // dictionary dialog shown after the return.
        screen.pause().stop().restart().start().resume();
        assertFalse(left.isShowing());
        ExamActivity exam = screen.get();
        Dialog dictionaries = ShadowDialog.getLatestDialog();
        // Choosing the first dictionary opens the group chooser, which lists the default
        // dictionary's three groups.
        choices(dictionaries).performItemClick(null, 0, 0);
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertEquals(3, choices(chooser).getCount());
        chooser.findViewById(R.id.btn_start).performClick();
        // Starting with no group selected only shows a toast and keeps the chooser open.
        assertEquals(str(R.string.groupnoselect), ShadowToast.getTextOfLatestToast());
        chooser.findViewById(R.id.btn_select_all).performClick();
        chooser.findViewById(R.id.btn_start).performClick();
        idle();
        assertFalse(chooser.isShowing() || dictionaries.isShowing());

        ListView words = list(exam, R.id.WordsList);
        assertEquals(9, words.getCount());
        // Marks 3, 2 and 1 go to the first three rows, and each marked word's id is recorded. The
        // list is measured again after each click so its children are current.
        int[] buttons = {R.id.exam_mark_3, R.id.exam_mark_2, R.id.exam_mark_1};
        String[] marked = new String[3];
        for (int i = 0; i < 3; i++) {
            words.getChildAt(i).findViewById(buttons[i]).performClick();
            marked[i] = ((FlaggedItem) words.getItemAtPosition(i)).id;
            words = list(exam, R.id.WordsList);
        }
        done(exam);
        assertEquals(str(R.string.msg_exam_sure_end), message());
        // The negative answer leaves the exam without ending it, so the marks are kept.
        answer(BUTTON_NEGATIVE);
        assertTrue(exam.isFinishing());

        // the next visit offers to go on, with the marks kept; left and come back to, it asks once
        screen = Robolectric.buildActivity(ExamActivity.class).setup();
        // The continue question shown on the first start must be gone after the screen is stopped
        // and restarted, and asked again only once.
        Dialog asked = dialog();
        screen.pause().stop().restart().start().resume();
        assertFalse(asked.isShowing());
        exam = screen.get();
        assertEquals(str(R.string.msg_exam_continue), message());
        yes();
        for (FlaggedItem word : DictionaryStore.getInstance().getExamWords()) {
            // A word at recorded index 0, 1 or 2 must hold mark 3, 2 or 1; every other word must
            // hold 0.
            int i = Arrays.asList(marked).indexOf(word.id);
            assertEquals(i < 0 ? 0 : 3 - i, word.mark);
        }
        done(exam);
        yes();
        // (100 + 50 + 0) / 9 words
        assertEquals(str(R.string.gradepoint) + " 16%", message());
        yes();
        // After the grade, the app offers to mark the mark-one words as difficult, and yes ends
        // the exam.
        assertEquals(str(R.string.areyousure_mark_as_difficult), message());
        yes();
        assertTrue(exam.isFinishing());
        assertTrue(DictionaryStore.getInstance().getExamWords().isEmpty());
        String difficult = str(R.string.group_difficult_name);
        // Only the single word marked 1 lands in the difficult group.
        assertEquals(1, group("default_dictionary", difficult).count);
        // The exam list is expected to still show the word recorded at row 2 in its third row.
        assertEquals(marked[2], id(text(list(exam, R.id.WordsList).getChildAt(2), R.id.exam_word)));
    }

    /** The app started again by the signed-in user: the groups screen comes up at once. */
    private static void restart() throws Exception {
        // With saved credentials, the welcome screen starts the groups screen by itself. The short
        // idle lets that delayed start run, and Study.groups is replaced.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        TestEnv.awaitTasks();
        idleFor(10);
        groups = Robolectric.buildActivity(GroupsActivity.class, nextIntent(GroupsActivity.class)).setup();
    }

    private static boolean offered() {
        // True only while the latest dialog is showing and asks about downloading audio.
        return dialog() != null && dialog().isShowing()
                && message().equals(str(R.string.msg_dialog_on_start_download_audio));
    }

    @Test
    public void audioNotDownloadedIsOfferedAtTheStartThenPlaysAndGoesWithItsDictionary() throws Exception {
        // the stand-in's account "demo", which got the free dictionary on another device
        HttpRequester.postJson(ServerUrl.buildUrl("/actions/buydictionary"),
                new SignInRequest("demo", "demo", "EN_FIRST", "", "android", "device"), BaseResponse.class);
        // Because credentials are saved, startGroups skips the continue-without-registration
        // click.
        AppSettings.saveCredentials("demo", "demo", "1001");
        String dictionary = "en_first@demo";

        // the app's start, then the dictionary's words without their audio
        startGroups();
        // The store catalogue loads in the background, so the test waits until the entry exists.
        TestEnv.waitFor(() -> StoreInternetManager.getInstance().findDictionaryById("EN_FIRST") != null);
        Package entry = StoreInternetManager.getInstance().findDictionaryById("EN_FIRST");
        StoreInternetManager.getInstance().downloadDictionary(entry, false);
        // The download is done once all 16 words are in and no store transaction is still open.
        TestEnv.waitFor(() -> DictionaryStore.getInstance().countDictionaryWords(dictionary) == 16
                && DictionaryStore.getTransactionDepth() == 0);
        restart();
        // With words but no audio, the next start offers the audio download, and the negative
        // button declines it.
        assertEquals(str(R.string.msg_dialog_on_start_download_audio), message());
        answer(BUTTON_NEGATIVE);

        tapRow(groups.get(), "English: first words");
        CardActivity card = openGroup("Animals").get();
        ImageView audio = (ImageView) card.findViewById(R.id.audio_button);
        // A word without audio shows the sound-off icon, and tapping it only shows a toast.
        assertEquals(R.drawable.icon_sound_off, shadowOf(audio.getDrawable()).getCreatedFromResId());
        audio.performClick();
        assertEquals(str(R.string.msg_have_not_audio), ShadowToast.getTextOfLatestToast());

        restart();
        // Declining once does not stop the offer from appearing on the next start.
        assertTrue(offered());
        yes();
        // Accepting fetches audio until all 16 words have it.
        TestEnv.waitFor(() -> DictionaryStore.getInstance().countDownloadedAudioWords(dictionary) == 16
                && DictionaryStore.getTransactionDepth() == 0);
        restart();
        // Once every word has audio, the start-up offer no longer appears.
        assertFalse(offered());

        tapRow(groups.get(), "English: first words");
        card = openGroup("Animals").get();
        // Swiping the card left by 300 px plays its audio. The cached "pattern" file must match
        // the bundled silence clip byte for byte.
        swipeCard(card, -300, 0);
        assertTrue(AudioPlayer.isPlaying);
        File[] played = card.getCacheDir().listFiles((dir, name) -> name.startsWith("pattern"));
        assertArrayEquals(IOUtils.toByteArray(getClass().getClassLoader().getResourceAsStream("standin/audio/silence.mp3")),
                IOUtils.toByteArray(new FileInputStream(played[0])));

        // deleting the dictionary takes its audio with it, and the store offers it again
        leaveCards(card);
        groups.get().onBackPressed();
        idle();
        // The path of a word's audio file, checked to exist before the delete so its removal can
        // be proved afterwards.
        File sound = new File(DictionaryStore.getInstance().getAudioFilePaths(id("horse")).get(0));
        assertTrue(sound.exists());
        entry = StoreInternetManager.getInstance().findDictionaryById("EN_FIRST");
        // The entry is flagged as downloading so the test can see that deleting the dictionary
        // clears the flag.
        entry.setDownloading(true);
        swipeRow(groups.get(), "English: first words").findViewById(R.id.groups_row_delete).performClick();
        assertEquals(str(R.string.msg_confirm_delete_dict), message());
        yes();
        assertNull(DictionaryStore.getInstance().getGroup(dictionary));
        assertEquals(0, DictionaryStore.getInstance().countDictionaryWords(dictionary));
        assertFalse(sound.exists());
        assertFalse(entry.isDownloading());
        // Only the default dictionary is left at the top level.
        assertEquals(1, rows(groups.get()).size());
    }
}
