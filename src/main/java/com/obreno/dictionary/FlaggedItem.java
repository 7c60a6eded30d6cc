package com.obreno.dictionary;

/**
 * LanguageItem with a list position and mutable selection and visibility state for a list row.
 */
public class FlaggedItem extends LanguageItem {
    public int position;
    public boolean selected;
    public boolean hidden;

    /**
     * Calls the six-argument parent constructor, so extra stays null.
     */
    public FlaggedItem(String id, String firstWord, String secondWord, String rObjId, String status, boolean starred, int position, boolean selected) {
        super(id, firstWord, secondWord, rObjId, status, starred);
        this.position = position;
        this.selected = selected;
    }
}
