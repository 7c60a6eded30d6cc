/*
 * Returns true once: the first call stores false, so later calls return false.
 */
package com.obreno.utils;

public class FirstStartPrefs extends Prefs {

    public static boolean isFirstStart()
    {
        boolean isFirstStart = getBoolean("first_start", true);
        if (isFirstStart)
            putBoolean("first_start", false);
        return isFirstStart;
    }
}
