package com.obreno.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obreno.TestEnv;
import com.obreno.ui.activity.WelcomeActivity;
import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.RegisterRequest;
import com.obreno.web.model.UserIdLookupResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Follows the app's own routing from screen to screen (the host's part, not a test). */
final class Screens {

    private Screens() {
    }

    /** Launches WelcomeActivity and lets its start routing run (3 s logo on a first start). */
    static WelcomeActivity start() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TestEnv.awaitTasks();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        return welcome;
    }

    /** Creates the activity that the app started last, which must be of the given class. */
    static <T extends Activity> T next(Class<T> type) throws Exception {
        T activity = Robolectric.buildActivity(type, expectStarted(type)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /** The intent of the activity the app started last, which must be of the given class. */
    static Intent expectStarted(Class<?> type) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The owners lookup is started from a worker thread once the database is ready.
        TestEnv.waitFor(() -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Creates an account on the stand-in server, as another device would. */
    static void account(String login, String password, String email) throws Exception {
        RegisterRequest request = new RegisterRequest();
        request.setUserName(login);
        request.setPassword(password);
        request.setEmail(email);
        HttpRequester.postJson(ServerUrl.buildUrl("/actions/register"), request, UserIdLookupResponse.class);
    }

    /** Waits until the dialog shown last has this message. */
    static void expectMessage(String message) throws Exception {
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /** Answers "yes" (or OK) to the dialog shown last, which must have this message. */
    static void yes(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
