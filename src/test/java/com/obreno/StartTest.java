/*
 * Drives a first launch of WelcomeActivity under Robolectric. It checks that the login buttons
 * appear only after the logo delay, and that a dictionary with id "default_dictionary" becomes the
 * first parent group in the DictionaryStore. Each test first drains the AsyncTasks the start
 * queued with TestEnv.awaitTasks. It then moves the paused main looper's clock forward and polls
 * the store with TestEnv.waitFor until the import has landed.
 */
package com.obreno;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;

import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.WordItem;
import com.obreno.ui.activity.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The first start: logo, then the login screen, with the built-in dictionary imported. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * TestEnv.setUp points the app at the test server and resets the DictionaryStore and ServerApi
     * singletons, so each test sees a fresh store.
     */
    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
    }

    @Test
    public void firstStartShowsLogoThenLoginAndImportsDefaultDictionary() throws Exception {
        // setup() runs create, start and resume. awaitTasks then lets the start's background tasks
        // finish, whose results wait on the main looper.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TestEnv.awaitTasks();
        // The looper clock has not moved yet, so the logo is still showing and the login layout is
        // not inflated.
        assertNull(welcome.findViewById(R.id.sign_in));
        // 3100 ms carries the clock past the 3 s logo with a 100 ms margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertNotNull((Button) welcome.findViewById(R.id.sign_in));
        assertNotNull((Button) welcome.findViewById(R.id.sign_up));
        assertNotNull((Button) welcome.findViewById(R.id.continue_without_reg));
        // The import result arrives on the main looper, so waitFor idles it and polls every 20 ms
        // for up to 20 s.
        TestEnv.waitFor(() -> !DictionaryStore.getInstance().getParentGroups().isEmpty());
        List<WordItem> dictionaries = DictionaryStore.getInstance().getParentGroups();
        assertEquals("default_dictionary", dictionaries.get(0).id);
    }

    @Test
    public void firstStartTurnedDuringLogoStillShowsLoginAndImportsDefaultDictionary() throws Exception {
        // The controller is kept so the same activity can be recreated, and the new instance read
        // through get().
        ActivityController<WelcomeActivity> start = Robolectric.buildActivity(WelcomeActivity.class).setup();
        TestEnv.awaitTasks();
        // 1000 ms is still inside the 3 s logo, so the recreation below happens while the logo
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        start.recreate();
        TestEnv.awaitTasks();
        // A further 3100 ms passes the logo's 3 s even if the recreated instance counts it from
        // the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertNotNull(start.get().findViewById(R.id.sign_in));
        TestEnv.waitFor(() -> !DictionaryStore.getInstance().getParentGroups().isEmpty());
    }
}
