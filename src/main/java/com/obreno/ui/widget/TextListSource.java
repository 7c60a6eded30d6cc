package com.obreno.ui.widget;

/**
 * Source of name and label lists.
 */
public interface TextListSource {
    /**
     * Names and labels come as two separate arrays of strings.
     */
    String[] getNames();

    String[] getLabels();
}
