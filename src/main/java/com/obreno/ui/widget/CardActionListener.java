/*
 * Callbacks a word card raises so its owner can close open items, or add, edit, delete or relearn
 * a WordItem.
 */
package com.obreno.ui.widget;

import com.obreno.dictionary.WordItem;

/**
 * Интерфейс для обработчика действий со словами
 */

public interface CardActionListener {
    void onCloseOpenItems();
    void confirmDelete(WordItem item, int childPosition);
    void onAddRequested(WordItem item);
    void onEditRequested(WordItem item);
    void confirmRelearn(WordItem item);
}
