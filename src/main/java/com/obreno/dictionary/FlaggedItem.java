package com.obreno.dictionary;

/**
 * LanguageItem with its exam mark, whether it has audio, and the hidden state of its list row.
 */
public class FlaggedItem extends LanguageItem {
    public int mark;
    public boolean hasAudio;
    public boolean hidden;

    /**
     * Calls the six-argument parent constructor, so extra stays null.
     */
    public FlaggedItem(String id, String firstWord, String secondWord, String rObjId, String status, boolean starred, int mark, boolean hasAudio) {
        super(id, firstWord, secondWord, rObjId, status, starred);
        this.mark = mark;
        this.hasAudio = hasAudio;
    }
}
