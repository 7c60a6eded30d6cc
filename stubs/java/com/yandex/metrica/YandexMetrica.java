package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service's client (not available to this build). It sends nothing
 * anywhere; it only logs the calls the app makes.
 */
public final class YandexMetrica {

    private static final String TAG = "YandexMetrica";

    private YandexMetrica() {
    }

    public static void activate(Context context, String apiKey) {
        Log.i(TAG, "activate (stand-in, nothing is sent)");
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "enableActivityAutoTracking (stand-in, nothing is tracked)");
    }
}
