/*
 * Interface through which a host receives the word item the user chose and is told to lock or
 * unlock its interaction.
 */
package com.obreno.ui.activity;

import com.obreno.dictionary.WordItem;

public interface ActivityCallback {
	public void onItemChosen(WordItem item);
	void setLockedState(boolean locked);
}
