/*
 * Callback that receives the list of loaded Package items.
 */
package com.obreno.utils;

import com.obreno.dictionary.Package;

import java.util.ArrayList;

public interface ItemsCallback {

    public void onItemsLoaded(ArrayList<Package> items);
}
