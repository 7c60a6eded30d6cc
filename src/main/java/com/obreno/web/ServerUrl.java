package com.obreno.web;

import android.text.TextUtils;

import com.obreno.activity.R;
import com.obreno.utils.App;
import com.obreno.utils.Prefs;

/**
 * Address of the app's server: the app's Prefs key "server_url" when set, else the string
 * resource server_url.
 */
public class ServerUrl {

    public static final String PREF_SERVER_URL = "server_url";

    public static String buildUrl(String path) {
        return getBaseUrl() + path;
    }

    public static String getBaseUrl() {
        String base = Prefs.getString(PREF_SERVER_URL, "");
        if (TextUtils.isEmpty(base))
            base = App.getContext().getString(R.string.server_url);
        return base;
    }
}
