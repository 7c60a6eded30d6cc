/*
 * Application subclass that stores itself as a static context and installs CrashReporter as the
 * default uncaught-exception handler. It then activates YandexMetrica with activity tracking and
 * registers a lifecycle handler. Helpers read the context through getContext(), so they need
 * onCreate to have run.
 */
package com.obreno.utils;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.yandex.metrica.YandexMetrica;

public class App extends Application {

    public static boolean initialized = true;

    private static Context context;
    private static CrashReporter errorHandler;

    private static String metricsApiKey = "YOUR_APPMETRICA_API_KEY";

    public static Context getContext() {
        return context;
    }
    public static CrashReporter getErrorHandler() {
        return errorHandler;
    }

    public static float getFreeSpaceMb(){
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        // Bytes become megabytes, minus 105: 300 MB available gives 300.0 - 105 = 195.0, and less
        // than 105 MB gives a negative result.
        return bytesAvailable / 1024 / 1024.0F - 105.0F;
    }

    @Override
    public void onCreate() {
        initialized = true;
        context = this;
        // CrashReporter saves whatever handler is default at this point; the next line replaces
        // it, and fatal crashes are later forwarded to the saved one.
        errorHandler = new CrashReporter(getContext());
        Thread.setDefaultUncaughtExceptionHandler(errorHandler);
        super.onCreate();

        YandexMetrica.activate(getApplicationContext(), metricsApiKey);
        // Отслеживание активности пользователей.
        YandexMetrica.enableActivityAutoTracking(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());
    }

}
