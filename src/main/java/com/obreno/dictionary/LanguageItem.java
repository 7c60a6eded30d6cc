/*
 * Holds one entry with two words, an optional extra text, an rObjId, a status string and starred
 * and downloaded flags. It is built from separate values or from a Task.
 */
package com.obreno.dictionary;

import com.obreno.web.model.Task;

public class LanguageItem {
    public String id;
    public String firstWord;
    public String secondWord;

    public String extra;
    public String rObjId;
    /**
     * Starts as "no". The Task constructor and the no-arg constructor leave it that way.
     */
    public String status = "no";
    public boolean starred;
    public boolean downloaded;

    public LanguageItem() {

    }

    public LanguageItem(String id, String firstWord, String secondWord, String extra, String rObjId, String status) {
        this.id = id;
        this.firstWord = firstWord;
        this.secondWord = secondWord;
        this.extra = extra;
        this.rObjId = rObjId;
        this.status = status;
    }

    public LanguageItem(String id, String firstWord, String secondWord, String extra, String rObjId, boolean downloaded, boolean starred) {
        this(id, firstWord, secondWord, extra, rObjId, "no");
        this.downloaded = downloaded;
        this.starred = starred;
    }


    /**
     * Has the same six-parameter shape as the first constructor, but with no extra and with rObjId
     * in fourth place. The final boolean decides which of the two a call binds to. FlaggedItem
     * uses this one.
     */
    public LanguageItem(String id, String firstWord, String secondWord, String rObjId, String status, boolean starred) {
        this.id = id;
        this.firstWord = firstWord;
        this.secondWord = secondWord;
        this.rObjId = rObjId;
        this.status = status;
        this.starred = starred;
    }

    /**
     * Leaves status "no", extra null and both flags false.
     */
    public LanguageItem(Task task) {
        this.id = task.getId();
        this.firstWord = task.getFirstWord();
        this.secondWord = task.getSecondWord();
        this.rObjId = task.getRObjId();
    }

}
