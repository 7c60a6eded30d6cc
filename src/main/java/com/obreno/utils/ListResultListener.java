package com.obreno.utils;

import com.obreno.utils.billing.DictionaryEntry;

import java.util.List;

/** Интерфейс для возврата списка результатов
 */
public interface ListResultListener {
    void onResults(List<DictionaryEntry> result);
}
