/*
 * Represents one dictionary word with its translation, owner, hidden flag, languages, media URLs,
 * order and counts. It also filters lists of these words for the saved user. filterHidden runs
 * filterByOwner first and then drops words whose hidden is "yes". getCount returns the stored
 * count for words with an rObjId and otherwise asks DictionaryStore. compareTo sorts by order,
 * falling back to the word.
 */
package com.obreno.dictionary;

import com.obreno.database.DictionaryStore;
import com.obreno.utils.AppSettings;
import com.obreno.web.model.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * One dictionary entry.
 */
public class WordItem implements Comparable<WordItem> {
    public String id;
    public String word;
    public String rObjId;
    public int count;
    public String translation;
    public String label;
    public int rank;
    public int level;
    /**
     * With these defaults, a word built by the no-arg constructor passes both filters: its empty
     * owner is kept and its hidden is not "yes".
     */
    public String ownerLogin = "";
    public String hidden = "no";
    public String sourceLanguage;
    public String targetLanguage;
    public String audioUrl;
    public String imageUrl;
    /**
     * compareTo treats 0 as unset only when both compared words have it.
     */
    public int order;
    public String note;


    public WordItem() {

    }

    public WordItem(String id, String word, String rObjId, String hidden, String ownerLogin,
                    String sourceLanguage, String targetLanguage, String audioUrl, String imageUrl, String note, String translation, int order) {
        this.id = id;
        this.word = word;
        this.rObjId = rObjId;
        this.hidden = hidden;
        this.ownerLogin = ownerLogin;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        this.audioUrl = audioUrl;
        this.imageUrl = imageUrl;
        this.note = note;
        this.translation = translation;
        this.order = order;
    }

    /**
     * Differs from the next constructor only in leaving translation null.
     */
    public WordItem(String id, String word, int level, String rObjId, int count, int rank, String ownerLogin, String hidden) {
        this.id = id;
        this.word = word;
        this.level = level;
        this.rObjId = rObjId;
        this.count = count;
        this.rank = rank;
        this.ownerLogin = ownerLogin;
        this.hidden = hidden;
    }

    public WordItem(String id, String word, int level, String rObjId, int count, int rank, String ownerLogin, String hidden, String translation) {
        this.id = id;
        this.word = word;
        this.level = level;
        this.rObjId = rObjId;
        this.count = count;
        this.rank = rank;
        this.ownerLogin = ownerLogin;
        this.hidden = hidden;
        this.translation = translation;
    }

    /**
     * Leaves translation null and hidden "no". A null owner login from the task is kept by
     * filterByOwner.
     */
    public WordItem(Task task) {
        this.id = task.getId();
        this.word = task.getFirstWord();
        this.rObjId = task.getRObjId();
        this.ownerLogin = task.getOwnerLogin();
        this.count = 0;
    }

    /**
     * Items with a null or empty owner are always kept. With no saved credentials, every owned
     * item is dropped. With credentials, items are dropped when the lowercased owner differs from
     * the lowercased saved login. The loop reads the original list while
     * removing from the copy. WordItem does not override equals, so remove matches by identity.
     */
    public static List<WordItem> filterByOwner(ArrayList<WordItem> items) {
        List<WordItem> result = new ArrayList<WordItem>(items);

        for (WordItem wi : items) {
            if (wi.ownerLogin != null) {
                if (AppSettings.hasSavedCredentials() == false && wi.ownerLogin.length() > 0) {
                    result.remove(wi);
                }
                if (AppSettings.hasSavedCredentials() == true) {
                    if (!wi.ownerLogin.toLowerCase().equals(AppSettings.getCredentials().getLogin().toLowerCase()) && wi.ownerLogin.length() > 0) {
                        result.remove(wi);
                    }
                }

            }
        }
        return result;
    }

    /**
     * Example with saved login "alice": A has owner "" and hidden "no", B has owner "bob", C has
     * owner "ALICE" and hidden "yes". filterByOwner keeps A and C, this loop drops C, and the
     * result is [A].
     */
    public static List<WordItem> filterHidden(ArrayList<WordItem> items) {

        // This joins these 2 methods together in one call, removes items that are hidden and from other users.
        items = new ArrayList<WordItem>(filterByOwner(items));

        List<WordItem> result = new ArrayList<WordItem>(items);

        for (WordItem wi : items) {
            // hidden must be non-null here, and only the exact string "yes" hides a word.
            if (wi.hidden.equals("yes")) {
                result.remove(wi);
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return word;
    }

    public String getId() {
        return id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTranslation() {
        return translation;
    }

    /**
     * A word with rObjId "r1" and count 5 returns 5. With a null or empty rObjId, the stored count
     * is ignored and DictionaryStore counts the words for this id instead.
     */
    public int getCount() {
        if (rObjId != null && !rObjId.equals(""))
            return count;
        else
            return DictionaryStore.getInstance().countDictionaryWords(id);
    }

    /**
     * With orders 0 and 3, Integer.compare gives a negative result, so the order-0 word sorts
     * first. When both orders are 0, "apple" sorts before "Banana" because case is ignored.
     */
    @Override
    public int compareTo(WordItem another) {
        if (another.order == 0 && this.order == 0)
            return this.word.compareToIgnoreCase(another.word);
        else
            return Integer.compare(this.order, another.order);
    }
}
