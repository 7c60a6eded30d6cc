package com.obreno.ui.widget;

import com.obreno.dictionary.WordItem;

/**
 * Интерфейс для обработчика действий со словами
 */

public interface CardActionListener {
    void registerFinishReceiver();
    void onSwiped(WordItem item, int newPosition);
    void onMarkLearned(WordItem item);
    void onMarkDifficult(WordItem item);
    void onRemove(WordItem item);
}
