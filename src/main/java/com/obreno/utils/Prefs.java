/*
 * Static access to one private SharedPreferences file, which AppSettings and FirstStartPrefs build
 * on. Each put uses commit, so the value is written before the method returns.
 */
package com.obreno.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    public static SharedPreferences getPreferences(){
        // Requires App.onCreate to have run, since the context comes from App.
        return App.getContext().getSharedPreferences("MoDic_Settings", Context.MODE_PRIVATE);
    }

    public static String getString(String prefName, String defaultValue){
        return getPreferences().getString(prefName, defaultValue);
    }

    public static boolean getBoolean(String prefName, boolean defaultValue){
        return getPreferences().getBoolean(prefName, defaultValue);
    }

    public static SharedPreferences.Editor getEditor(){
        return getPreferences().edit();
    }

    public static void putString(String prefName, String prefValue){
        getEditor().putString(prefName, prefValue).commit();
    }

    public static void putBoolean(String prefName, boolean prefValue){
        getEditor().putBoolean(prefName, prefValue).commit();
    }

}
