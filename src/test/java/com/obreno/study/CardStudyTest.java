/*
 * Runs the word and card screens under Robolectric, starting from the app's start and going
 * through the groups screen. Helpers from Study open the groups, cards and forms, perform swipes,
 * clicks and dialog answers, and read the face of the current card. DictionaryStore is used to
 * change data behind the screens and to check the results. Swipes stand for the gestures on a
 * card: a vertical swipe moves to another card, a horizontal one turns it, and a zero swipe
 * toggles the bars. The basic dictionary's Животные group holds three words whose second sides
 * begin with the matching entry of SOUNDS.
 */
package com.obreno.study;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.obreno.TestEnv;
import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.WordItem;
import com.obreno.ui.activity.AddEditWordsActivity;
import com.obreno.ui.activity.CardActivity;
import com.obreno.ui.widget.CardRenderer;
import com.obreno.utils.AudioPlayer;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertArrayEquals;
import static com.obreno.study.Study.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Words and cards (jobs 4-7 and 9), reached from the app's start through the groups screen. */
@RunWith(RobolectricTestRunner.class)
public class CardStudyTest {

    /**
     * ANIMALS and SOUNDS are parallel lists, so index i of one is the translation of index i of
     * the other; sound("кошка") returns "cat".
     */
    private static final List<String> ANIMALS = Arrays.asList("собака", "кошка", "птица");
    private static final List<String> SOUNDS = Arrays.asList("dog", "cat", "bird");
    private static final String BASIC = "Базовый словарь";

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
    }

    private static String sound(String word) {
        return SOUNDS.get(ANIMALS.indexOf(word));
    }

    private static WordItem animals() {
        return group("default_dictionary", "Животные");
    }

    /**
     * A leftward swipe turns the card to its second side, where the learn button is tapped.
     */
    private static void learn(CardActivity card) {
        swipeCard(card, -300, 0);
        click(card, R.id.learn_imgView);
    }

    @Test
    public void cardsMoveFlipSoundShowTheirBarsAndKeepTheFirstSide() throws Exception {
        startGroups();
        // With птица marked learned before the group opens, four upward swipes can only show the
        // two remaining words.
        DictionaryStore.getInstance().markLearned(id("птица"));
        tapRow(groups.get(), BASIC);
        CardActivity card = openGroup("Животные").get();
        // the card layout is inflated once: its view animator and the overlay card
        assertEquals(2, ((ViewGroup) card.findViewById(R.id.card)).getChildCount());
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < 4; i++) {
            seen.add(face(card));
            swipeCard(card, 0, -300);
        }
        // the learned word stays out
        assertEquals(new HashSet<String>(Arrays.asList("собака", "кошка")), seen);
        // A swipe up and then a swipe down must bring the same word back.
        String now = face(card);
        swipeCard(card, 0, -300);
        assertNotEquals(now, face(card));
        swipeCard(card, 0, 300);
        assertEquals(now, face(card));
        swipeCard(card, -300, 0);
        // The second side starts with the English word, then a line break and an opening bracket.
        assertTrue(face(card).startsWith(sound(now) + "\n["));
        // the second side plays the word's sound, decrypted
        assertTrue(AudioPlayer.isPlaying);
        assertEquals(1f, card.findViewById(R.id.audio_button).getAlpha(), 0f);
        // The played copy sits in the cache directory under a name starting with pattern, and its
        // bytes must equal the raw resource named after the English word.
        File[] played = card.getCacheDir().listFiles((dir, name) -> name.startsWith("pattern"));
        int raw = card.getResources().getIdentifier(sound(now), "raw", card.getPackageName());
        assertArrayEquals(IOUtils.toByteArray(card.getResources().openRawResource(raw)),
                IOUtils.toByteArray(new FileInputStream(played[0])));
        // The player is kept so the test can check that the flip later releases it.
        MediaPlayer sounding = AudioPlayer.player;
        swipeCard(card, 300, 0);
        assertEquals(now, face(card));

        // Two zero-length swipes must toggle the action bar and then restore its first state.
        boolean bars = card.getActionBar().isShowing();
        swipeCard(card, 0, 0);
        assertEquals(!bars, card.getActionBar().isShowing());
        swipeCard(card, 0, 0);
        assertEquals(bars, card.getActionBar().isShowing());

        // The flip button changes which side shows first: the face now starts with the English
        // word, the firstside preference holds the second entry of firstsidelist, and reopening
        // the group still starts on that side.
        click(card, R.id.button_flip);
        assertTrue(face(card).startsWith(sound(now)));
        // the flip stops the sound and frees its player
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sounding).getState());
        assertEquals(card.getResources().getStringArray(R.array.firstsidelist)[1],
                PreferenceManager.getDefaultSharedPreferences(card).getString("firstside", ""));
        assertEquals(2, animals().level);
        leaveCards(card);
        assertTrue(face(openGroup("Животные").get()).contains("\n["));
    }

    /** A card wider than the 400 dp cap keeps its text size however often it is laid out again. */
    @Test
    public void cardTextKeepsItsSizeWhenACappedCardIsResizedAgain() throws Exception {
        // A width of 1000 is over the cap, and textSize is read by reflection after each resize to
        // show that the second layout does not shrink the text again.
        CardRenderer cards = new CardRenderer(RuntimeEnvironment.getApplication());
        cards.setTextSize(24);
        cards.resize(1000, 1600);
        Object size = field(cards, "textSize");
        cards.resize(1000, 1600);
        assertEquals(size, field(cards, "textSize"));
    }

    @Test
    public void learnedWordsLeaveAndAPassEndsWhenEveryCardWasShown() throws Exception {
        CardActivity card = openCards(BASIC, "Животные");
        String learned = face(card);
        learn(card);
        // rank counts this group's learned words, so it rises to 1 after one learn and drops back
        // to 0 when a new round starts.
        assertEquals(1, animals().rank);
        Set<String> shown = new HashSet<String>(Arrays.asList(face(card)));
        swipeCard(card, 0, -300);
        shown.add(face(card));
        assertEquals(0, ShadowToast.shownToastCount());
        // Two words remain, so the second swipe ends the pass and shows the group-complete toast,
        // and no toast may appear before that.
        swipeCard(card, 0, -300);
        assertEquals(str(R.string.groupcomplete), ShadowToast.getTextOfLatestToast());
        assertEquals(2, shown.size());
        assertFalse(shown.contains(learned));

        // Learning the last two words brings up the all-learned question, and the negative answer
        // starts a new round with no word learned.
        learn(card);
        learn(card);
        assertEquals(str(R.string.alllearned), message());
        answer(BUTTON_NEGATIVE);
        assertEquals(0, animals().rank);
        assertTrue(ANIMALS.contains(face(card))); // the new round starts on the first side
        assertNotEquals(View.VISIBLE, card.findViewById(R.id.learn_imgView).getVisibility());
    }

    @Test
    public void difficultWordsAreMarkedAndUnmarkedAndButtonsExplainThemselves() throws Exception {
        CardActivity card = openCards(BASIC, "Животные");
        String word = face(card);
        // A long press on the card asks whether to mark the word as difficult.
        longPress(card.findViewById(R.id.card));
        assertEquals(str(R.string.areyousure_mark_as_difficult), message());
        yes();
        // a word marked once is not offered again
        click(card, R.id.button_difficult);
        assertFalse(dialog().isShowing());
        // A long press on a button shows its label as a toast.
        card.findViewById(R.id.button_flip).performLongClick();
        assertEquals(str(R.string.btn_flip_card), ShadowToast.getTextOfLatestToast());
        leaveCards(card);
        String difficult = str(R.string.group_difficult_name);
        // The difficult group's row on the groups screen shows 0 learned of 1 word.
        assertTrue(rows(groups.get()).contains(difficult + ": " + str(R.string.groups_row_learned, 0, 1)));

        card = openGroup(difficult).get();
        assertEquals(word, face(card));
        // Unmarking the only difficult word empties the group, so the app reports that no words
        // are left and finishes the card screen.
        click(card, R.id.button_delete);
        assertEquals(str(R.string.areyousure_mark_as_nondifficult), message());
        yes();
        assertEquals(str(R.string.msg_no_more_words_group), message());
        yes();
        assertTrue(card.isFinishing());
        assertEquals(0, group("default_dictionary", difficult).count);
    }

    @Test
    public void wordsAreAddedInARowEditedMovedAndDeleted() throws Exception {
        startGroups();
        // add with a null parent creates a dictionary and with a dictionary id creates a group in
        // it; the group Одна, alone in Второй, is deleted later.
        WordItem dictionary = add("Мой словарь", null, "");
        add("Глаголы", dictionary.id, "");
        add("Прочее", dictionary.id, "");
        WordItem gone = add("Одна", add("Второй", null, "").id, "");
        // Pausing and resuming the groups screen makes it show the rows just added.
        groups.pause().resume();
        tapRow(groups.get(), "Мой словарь");
        swipeRow(groups.get(), "Глаголы").findViewById(R.id.groups_row_add).performClick();
        AddEditWordsActivity form = open(groups, AddEditWordsActivity.class).get();
        EditText word = (EditText) form.findViewById(R.id.word);
        EditText translation = (EditText) form.findViewById(R.id.translation);
        translation.setText("to run");
        // An add with an empty word sets the field_required error on the word field, and each
        // successful add empties the word field for the next entry.
        click(form, R.id.add);
        assertEquals(str(R.string.field_required), word.getError());
        for (String[] pair : new String[][]{{"бежать", "to run"}, {"идти", "to go"}}) {
            word.setText(pair[0]);
            translation.setText(pair[1]);
            click(form, R.id.add);
            assertEquals("", word.getText().toString());
        }
        form.onBackPressed();
        back(groups, form);
        assertTrue(rows(groups.get()).contains("Глаголы: " + str(R.string.groups_row_learned, 0, 2)));

        // an edit on the card screen moves the word to the group chosen
        ActivityController<CardActivity> cards = openGroup("Глаголы");
        String shown = face(cards.get());
        click(cards.get(), R.id.button_edit);
        form = open(cards, AddEditWordsActivity.class).get();
        // a dictionary whose last group went meanwhile (the drawer leads to the groups screen) takes nothing
        DictionaryStore.getInstance().deleteGroup(gone.id);
        Spinner dictionaries = (Spinner) form.findViewById(R.id.dictionary);
        int mine = dictionaries.getSelectedItemPosition();
        // There are two dictionaries, so 1 - mine selects the other one, whose only group was just
        // deleted; Add must then toast and keep the form open.
        dictionaries.setSelection(1 - mine);
        idle();
        click(form, R.id.add);
        assertEquals(str(R.string.msg_list_of_groups_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        dictionaries.setSelection(mine);
        idle();
        ((EditText) form.findViewById(R.id.word)).setText(shown + "!");
        ((Spinner) form.findViewById(R.id.group)).setSelection(1);
        click(form, R.id.add);
        back(cards, form);
        assertEquals(shown + "!", face(cards.get()));
        assertEquals(1, group(dictionary.id, "Прочее").count);

        // a word of an own dictionary is deleted and the deletion queued for the sync
        String left = id(shown + "!");
        click(cards.get(), R.id.button_delete);
        assertEquals(str(R.string.areyousuredelpair), message());
        yes();
        assertNull(DictionaryStore.getInstance().getWord(left));
        assertNotEquals(left, id(face(cards.get())));
        Cursor tasks = DictionaryStore.getInstance().getTasksCursor();
        boolean queued = false;
        // Columns 2 and 3 of the tasks cursor hold the action and the word id, and any matching
        // delete row counts as queued.
        for (; !tasks.isAfterLast(); tasks.moveToNext()) {
            queued |= "delete".equals(tasks.getString(2)) && left.equals(tasks.getString(3));
        }
        tasks.close();
        assertTrue(queued);
    }

    @Test
    public void searchListsHitsWithTheirPlaceAndOpensTheCardAtOne() throws Exception {
        startGroups();
        // searchItem is a private field of the groups screen, so it is read by reflection.
        MenuItem item = (MenuItem) field(groups.get(), "searchItem");
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        search.findViewById(search.getResources().getIdentifier("android:id/search_src_text", null, null)).requestFocus();
        // A query that matches nothing shows the empty view.
        search.setQuery("zz", false);
        idle();
        assertEquals(View.VISIBLE, groups.get().findViewById(R.id.view_list_empty).getVisibility());
        // ко matches two words; the second hit is яблоко, and its group label shows the dictionary
        // and the group Еда.
        search.setQuery("ко", false);
        idle();
        ListView hits = list(groups.get(), android.R.id.list);
        assertEquals(2, hits.getChildCount());
        View hit = hits.getChildAt(1);
        assertEquals(str(R.string.lb_search_result_groups_hierarchy, BASIC, "Еда"), text(hit, R.id.group_name));
        assertEquals("яблоко", text(hit, R.id.word1));
        assertEquals("apple", text(hit, R.id.word2));
        // Tapping a hit opens the card screen on the hit's group with that word showing.
        hit.performClick();
        CardActivity card = open(groups, CardActivity.class).get();
        assertEquals("Еда", card.getTitle());
        assertEquals("яблоко", face(card));
    }
}
