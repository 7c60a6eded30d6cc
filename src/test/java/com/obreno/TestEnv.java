package com.obreno;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.standin.server.StandInServer;
import com.obreno.utils.App;
import com.obreno.utils.Prefs;
import com.obreno.web.JsonSpiceService;
import com.obreno.web.ServerUrl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests and the start runner: the stand-in server, the app pointed at it,
 * RoboSpice's service bound, and a fresh database for each test.
 */
public final class TestEnv {

    private static StandInServer server;

    private TestEnv() {
    }

    /** Starts the stand-in server once per sandbox and prepares the app for one test. */
    public static StandInServer setUp() throws Exception {
        if (server == null) {
            server = StandInServer.start();
        }
        Application app = RuntimeEnvironment.getApplication();
        // The last test's background work (the base dictionary prefetch) ends before the store is reset.
        awaitTasks();
        Prefs.putString(ServerUrl.PREF_SERVER_URL, server.baseUrl());
        // The binding is registered before the service's create runs the main looper, so a bind
        // that the last test's spice manager made late connects too.
        ServiceController<JsonSpiceService> controller = Robolectric.buildService(JsonSpiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JsonSpiceService.class), controller.get().onBind(null));
        controller.create();
        // After the service's setup, which runs results of the last test's requests that came in late.
        resetStatic(DictionaryStore.class, "instance", null);
        resetStatic(com.obreno.web.ServerApi.class, "instance", null);
        resetStatic(DictionaryStore.class, "res", App.getContext().getResources());
        return server;
    }

    /** Waits for the AsyncTasks started so far, which run one at a time; their results then wait on the main looper. */
    public static void awaitTasks() throws Exception {
        FutureTask<Void> drained = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(20, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds (results of RoboSpice arrive on it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(20);
        }
    }

    /** Opens the drawer with the action bar's menu item and taps a row. */
    public static void drawer(Activity activity, int row) {
        shadowOf(activity).clickMenuItem(R.id.action_menu);
        frames(activity);
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        frames(activity);
    }

    /** Draws the screen frame by frame for a second, as the device does, so that animations settle. */
    private static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void resetStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
