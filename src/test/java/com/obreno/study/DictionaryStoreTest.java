/*
 * Checks the store rules the study screens depend on, using the default dictionary that setUp
 * imports before each test. Groups and words are found through the Study helpers `group` and `id`,
 * which query the same DictionaryStore singleton. Learned and difficult marks made early in a test
 * therefore change what the later assertions in that test see.
 */
package com.obreno.study;

import com.obreno.TestEnv;
import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.LanguageFilter;
import com.obreno.dictionary.LanguageItem;
import com.obreno.dictionary.WordItem;
import com.obreno.utils.AppSettings;
import com.obreno.utils.PairedSlots;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.obreno.study.Study.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The store's rules that the study screens rest on, on the imported default dictionary. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryStoreTest {

    @Before
    public void setUp() throws Exception {
        // The environment is set up before the import; each test assumes the nine-word default
        // dictionary that the import brings.
        TestEnv.setUp();
        DictionaryStore.getInstance().addBaseDictionaries();
    }

    private static WordItem basic(String name) {
        // Looks a group up by its display name among the default dictionary's child groups, and
        // throws AssertionError if no group has that name.
        return group("default_dictionary", name);
    }

    /** The words of a queue, the current one first. */
    private static List<String> words(PairedSlots<LanguageItem> queue) {
        // Walks the circular queue from its current item until the same object comes round again.
        // Each item is listed once, and the queue ends on the item it started on.
        List<String> words = new ArrayList<String>();
        LanguageItem first = queue.getCurrent();
        do {
            words.add(queue.getCurrent().firstWord);
            queue.moveToNext();
        } while (queue.getCurrent() != first);
        return words;
    }

    @Test
    public void theCardQueueHoldsTheNotLearnedWordsInRandomOrderAndTheAskedWordFirst() {
        DictionaryStore store = DictionaryStore.getInstance();
        String animals = basic("Животные").id;
        // With this word learned, two not-learned animals remain, so a queue can only come out in
        // one of two orders.
        store.markLearned(id("птица"));
        Set<List<String>> orders = new HashSet<List<String>>();
        // Both orders must show up across 12 draws. If the two orders are equally likely, the
        // chance that all 12 draws give the same order is 2/4096, or 1 in 2048.
        for (int i = 0; i < 12; i++) {
            orders.add(words(store.getRandomWords(animals, null)));
        }
        assertEquals(new HashSet<List<String>>(Arrays.asList(Arrays.asList("собака", "кошка"),
                Arrays.asList("кошка", "собака"))), orders);
        // a word asked for (a search hit) comes first, learned or not
        assertEquals("птица", words(store.getRandomWords(animals, id("птица"))).get(0));
        // The asked-for learned word is added to the two not-learned words, giving 3.
        assertEquals(3, words(store.getRandomWords(animals, id("птица"))).size());

        // Both words are marked difficult, but only the one not learned is expected in the queue
        // of the dictionary's difficult group.
        store.markDifficult(id("хлеб"));
        store.markDifficult(id("птица"));
        assertEquals(Arrays.asList("хлеб"), words(store.getRandomWords("DIFF#default_dictionary", null)));
    }

    @Test
    public void countsOfTheDictionaryItsGroupsAndItsDifficultWords() {
        DictionaryStore store = DictionaryStore.getInstance();
        // The nine words of the default import; the first parent group reports the same count.
        assertEquals(9, store.getTotalAudioWordsCount("default_dictionary"));
        assertEquals(9, store.getParentGroups().get(0).getCount());
        // The word is both learned and difficult, so it shows in the rank (learned count) of its
        // own group and of the difficult group.
        store.markLearned(id("кошка"));
        store.markDifficult(id("кошка"));
        store.markDifficult(id("хлеб"));
        assertEquals(Arrays.asList(3, 1), Arrays.asList(basic("Животные").count, basic("Животные").rank));
        WordItem difficult = basic(str(R.string.group_difficult_name));
        // The difficult group holds two words (count 2), and the one learned among them gives rank
        // 1.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(difficult.count, difficult.rank));
        assertEquals(2, store.getWordsCountForGroup(difficult.id));
        // Resetting the dictionary's progress is expected to bring the group's rank back to 0.
        store.resetProgress("default_dictionary");
        assertEquals(0, basic("Животные").rank);
    }

    /** The owners lookup takes the top-level dictionaries not bought: not the built-in one. */
    @Test
    public void topLevelGroupsLeaveOutBoughtDictionaries() {
        DictionaryStore store = DictionaryStore.getInstance();
        // A dictionary with no id and no parent, whose owner field is empty. The test reads its id
        // after addGroup, so addGroup is relied on to fill it in.
        WordItem own = new WordItem(null, "Мой словарь", 1, null, 0, 0, "", "no");
        store.addGroup(own);
        List<WordItem> top = store.getTopLevelGroups();
        // The built-in default dictionary is expected to be left out, so only the added one
        // remains.
        assertEquals(1, top.size());
        assertEquals(own.id, top.get(0).id);
    }

    @Test
    public void listsKeepTheItemsOfTheSignedInOwnerAndTheOwnerless() {
        // The owners are "Demo", "someone" and empty, and the last argument is "no", "no" and
        // "yes".
        WordItem mine = new WordItem("1", "mine", 1, null, 0, 0, "Demo", "no");
        WordItem other = new WordItem("2", "other", 1, null, 0, 0, "someone", "no");
        WordItem nobodys = new WordItem("3", "nobodys", 1, null, 0, 0, "", "yes");
        ArrayList<WordItem> items = new ArrayList<WordItem>(Arrays.asList(mine, other, nobodys));
        LanguageFilter hit = new LanguageFilter("w", "word", "t", "g", "group", "dict", "demo");
        ArrayList<LanguageFilter> hits = new ArrayList<LanguageFilter>(Arrays.asList(hit,
                new LanguageFilter("v", "word", "t", "g", "group", "dict", "someone")));

        // Before any sign-in, only the item with no owner passes the owner filter, and no
        // owner-tagged search hit passes.
        assertEquals(Arrays.asList(nobodys), WordItem.filterByOwner(items));
        assertTrue(LanguageFilter.filterByOwner(hits).isEmpty());
        // After sign-in as "demo", the item owned by "Demo" is expected to match despite the case
        // difference.
        AppSettings.saveCredentials("demo", "pw", "1001");
        assertEquals(Arrays.asList(mine, nobodys), WordItem.filterByOwner(items));
        // filterHidden is expected to drop both the other owner's item and the ownerless item
        // flagged "yes".
        assertEquals(Arrays.asList(mine), WordItem.filterHidden(items));
        assertEquals(Arrays.asList(hit), LanguageFilter.filterByOwner(hits));
    }
}
