package com.obreno.utils;

public class FirstStartPrefs extends Prefs {

    public static boolean isFirstStart()
    {
        boolean isFirstStart = getBoolean2("first_start", true);
        if (isFirstStart)
            putBoolean2("first_start", false);
        return isFirstStart;
    }
}
