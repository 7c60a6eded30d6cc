package com.obreno.ui.widget;

/**
 * Source of the word pairs the card shows.
 */
public interface TextListSource {
    /**
     * Each pair comes as an array of the card's two sides.
     */
    String[] getNextWordPair();

    String[] getPreviousWordPair();
}
