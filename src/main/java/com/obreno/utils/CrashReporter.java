/*
 * Turns crashes and non-fatal errors into ErrorReport objects, saves each through
 * PendingRequestStore and then asks it to send a stored report. The constructor records the
 * previous default handler and static app and device details, which later reports read. Fatal
 * reports carry a text log with version, device and root-cause stack trace, and the exception is
 * then passed to the previous handler. Non-fatal reports carry only the caller's message.
 */
package com.obreno.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.obreno.database.DictionaryStore;
import com.obreno.web.model.ErrorReport;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private static Context appContext;
    /**
     * The handler that was default before this one; fatal crashes go to it after their report is
     * queued.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * These keep their defaults (name "0", code 0, device fields null) if the package lookup
     * throws.
     */
    private static String appVersionName = "0", manufacturer, model, androidVersion;
    private static int appVersionCode = 0;

    public CrashReporter(Context context)
    {
        //remember context
        appContext = context.getApplicationContext();

        //remember original handler
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        //get info about application and device
        PackageManager manager = context.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            appVersionName = info.versionName;
            appVersionCode = info.versionCode;
            manufacturer = Build.MANUFACTURER;
            model = Build.MODEL;
            androidVersion = Build.VERSION.RELEASE;

        } catch (PackageManager.NameNotFoundException e)
        {
        }
    }

    /**
     * nonFatal picks the branch. True stores info as the message unchanged. False builds the full
     * log from ex and uses info only when ex is null.
     */
    public static void reportCrash(Thread thread, Throwable ex, String info, boolean nonFatal)
    {
        if(nonFatal)
        {
            ErrorReport request = new ErrorReport();

            //add username
            if(AppSettings.hasSavedCredentials())
            {
                final AppSettings.Credentials credentials = AppSettings.getCredentials();
                request.setUserName(credentials != null ? credentials.getLogin() : "");
            }
            else
                request.setUserName("");

            //add device ID
            request.setDeviceId(DictionaryStore.getInstance().getDeviceId());

            //add OS
            request.setOS("android");

            //add time
            SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
            request.setErrorTime(formatDate.format(new Date()));

            //add level
            request.setErrorLevel("1");

            //add message
            request.setErrorMessage(info);

            // Key is the current time in milliseconds; another report in the same millisecond
            // writes to the same file.
            PendingRequestStore.savePendingRequest(String.valueOf(System.currentTimeMillis()), request);
            PendingRequestStore.sendPendingRequest();
        }
        else
        {
            //retrieve original exception
            if(ex != null)
                while(ex.getCause() != null)
                    ex = ex.getCause();
            // ex is now the deepest cause, so the message and stack describe the root error, not
            // its wrappers; a null ex gives an empty stack string.
            String stack = Log.getStackTraceString(ex);

            //get current date
            SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
            // One timestamp feeds both the log text and the report field, so they match.
            String errorTime = formatDate.format(new Date());

            //cast general raw exception to human-readable one
            String fullErrorLog = "Date: " + errorTime + " \n "
                    + " Modic version: " + appVersionName + " \n "
                    + " Modic version code: " + appVersionCode + " \n "
                    + " Manufacturer: " + manufacturer + " \n "
                    + " Model: " + model + " \n "
                    + " Android version: " + androidVersion + "\n"
                    + " Exception: " + (ex != null ? ex.getMessage() : info) + "\n"
                    + " StackTrace: " + stack;


            ErrorReport request = new ErrorReport();

            //add username
            if(AppSettings.hasSavedCredentials())
            {
                final AppSettings.Credentials credentials = AppSettings.getCredentials();
                request.setUserName(credentials != null ? credentials.getLogin() : "");
            }
            else
                request.setUserName("");

            //add device ID
            request.setDeviceId(DictionaryStore.getInstance().getDeviceId());

            //add OS
            request.setOS("android");

            //add time
            request.setErrorTime(errorTime);

            //add level
            request.setErrorLevel("1");

            //add message
            request.setErrorMessage(fullErrorLog);

            PendingRequestStore.savePendingRequest(String.valueOf(System.currentTimeMillis()), request);
            PendingRequestStore.sendPendingRequest();

            // Lets the previous handler finish the crash as it normally would; skipped when called
            // without a thread or exception.
            if (defaultHandler != null && thread != null && ex != null)
                defaultHandler.uncaughtException(thread, ex);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // Uncaught exceptions always take the fatal branch, with no extra info.
        reportCrash(thread, ex, null, false);
    }

}
