/*
 * Reads the stored IAB init flag, treating an unset flag as true.
 */
package com.obreno.utils;

public class IabState {
    public static boolean isIabInitialized(){
        return Prefs.getBoolean("is_successfull_iab_init", true);
    }
}
