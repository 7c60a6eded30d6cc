package com.obreno.shell;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obreno.TestEnv;
import com.obreno.activity.R;
import com.obreno.database.DatabaseOpenHelper;
import com.obreno.database.DictionaryStore;
import com.obreno.ui.activity.GroupsActivity;
import com.obreno.ui.activity.SetOwnersActivity;
import com.obreno.ui.activity.SettingsSyncActivity;
import com.obreno.ui.activity.StoreActivity;
import com.obreno.ui.activity.TryGetUserIdAndAuthActivity;
import com.obreno.ui.activity.WelcomeActivity;
import com.obreno.utils.AppSettings;
import com.obreno.utils.Prefs;
import com.obreno.web.ServerUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the account and shell jobs rest on: start routing, credentials, drawer per sign-in state. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        AppSettings.loggedOut = false;
        DatabaseOpenHelper.isAccessible = true;
        Prefs.putBoolean("first_start", false);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void nothingStarted() {
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static String lastDrawerRow(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals(7, list.getAdapter().getCount());
        return ((TextView) list.getAdapter().getView(6, null, list).findViewById(R.id.text)).getText().toString();
    }

    /** Later starts: nothing saved, saved credentials, logged out, a saved pair without a user id. */
    @Test
    public void startRouting() throws Exception {
        WelcomeActivity welcome = Screens.start();
        assertEquals(string(R.string.btn_continue_without_reg), Screens.text(welcome, R.id.continue_without_reg));
        nothingStarted();

        AppSettings.saveCredentials("demo", "demo", "1001");
        Screens.start();
        Screens.expectStarted(GroupsActivity.class);

        AppSettings.loggedOut = true;
        welcome = Screens.start();
        assertEquals(string(R.string.btn_get_in_without_login), Screens.text(welcome, R.id.continue_without_reg));
        nothingStarted();

        Prefs.putString("userId", "");
        AppSettings.loggedOut = false;
        Screens.start();
        Screens.expectStarted(TryGetUserIdAndAuthActivity.class);
    }

    /** A database upgrade in this process sends the start to the owners lookup, once. */
    @Test
    public void ownersLookupAfterUpgrade() throws Exception {
        SQLiteDatabase db = new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.setVersion(8);
        db.close();
        Screens.start();
        Screens.next(SetOwnersActivity.class);
        TestEnv.waitFor(() -> "no".equals(AppSettings.getNeedFindOut()));
        Screens.next(WelcomeActivity.class);
        nothingStarted();
    }

    /** A version-1 database, which no step migrates, is built anew when the store opens it. */
    @Test
    public void versionOneDatabaseIsRebuilt() {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("Words", 0, null);
        db.execSQL("create table Groupp ( _id integer PRIMARY KEY, Name TEXT NOT NULL)");
        db.setVersion(1);
        db.close();
        assertNotNull(DictionaryStore.getInstance().getDeviceId());
    }

    /** A stored pair the server refuses: logged out, owners looked up, then the login screen (no loop). */
    @Test
    public void userIdLookupWithWrongPassword() throws Exception {
        Prefs.putString("login", "demo");
        Prefs.putString("pass", "old");
        Screens.start();
        Screens.next(TryGetUserIdAndAuthActivity.class);
        TestEnv.waitFor(() -> AppSettings.loggedOut);
        assertEquals(string(R.string.msg_login_password_couple_is_incorrect), ShadowToast.getTextOfLatestToast());
        Screens.next(SetOwnersActivity.class);
        TestEnv.waitFor(() -> "no".equals(AppSettings.getNeedFindOut()));
        WelcomeActivity welcome = Screens.next(WelcomeActivity.class);
        assertNotNull(welcome.findViewById(R.id.sign_in));
        nothingStarted();
    }

    /** The lookup request fails while the device is online: the pair counts as refused, the owners are looked up. */
    @Test
    public void userIdLookupFailingOnline() throws Exception {
        Prefs.putString("login", "demo");
        Prefs.putString("pass", "demo");
        Screens.start();
        Prefs.putString(ServerUrl.PREF_SERVER_URL, Prefs.getString(ServerUrl.PREF_SERVER_URL, "") + "/down");
        TryGetUserIdAndAuthActivity lookup = Screens.next(TryGetUserIdAndAuthActivity.class);
        TestEnv.waitFor(() -> AppSettings.loggedOut || lookup.findViewById(R.id.try_again).isEnabled());
        assertTrue(AppSettings.loggedOut);
        Screens.expectStarted(SetOwnersActivity.class);
    }

    /**
     * Plays a database upgrade on another thread, as DatabaseOpenHelper.onUpgrade does; it holds
     * upgradeLock, and the open's lock (DictionaryStore.class while the store is being opened),
     * once this returns, and ends on the latch.
     */
    private static Thread upgrade(CountDownLatch end, Object open) throws InterruptedException {
        DatabaseOpenHelper.isAccessible = false;
        DatabaseOpenHelper.isReady = false;
        CountDownLatch held = new CountDownLatch(1);
        Thread thread = new Thread(() -> {
            synchronized (open) {
                synchronized (DatabaseOpenHelper.upgradeLock) {
                    held.countDown();
                    try {
                        end.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    DatabaseOpenHelper.upgradeLock.notify();
                    DatabaseOpenHelper.isReady = true;
                }
            }
        });
        thread.start();
        held.await();
        return thread;
    }

    /** The start needs the owners lookup while an upgrade runs: the screen is not held up, the lookup opens after it. */
    @Test
    public void ownersLookupDuringUpgrade() throws Exception {
        CountDownLatch end = new CountDownLatch(1);
        Thread upgrade = upgrade(end, DictionaryStore.class);
        // The start's database open waits for the upgrade off the main thread, which stays free.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertFalse(DatabaseOpenHelper.isReady);
        end.countDown();
        upgrade.join();
        TestEnv.awaitTasks();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Screens.expectStarted(SetOwnersActivity.class);
    }

    /** The user id lookup answers while an upgrade runs: the screen is not held up, the owners lookup opens after it. */
    @Test
    public void userIdLookupDuringUpgrade() throws Exception {
        Prefs.putString("login", "demo");
        Prefs.putString("pass", "demo");
        Screens.start();
        CountDownLatch end = new CountDownLatch(1);
        // The store was opened by the start already.
        Thread upgrade = upgrade(end, new Object());
        TryGetUserIdAndAuthActivity lookup = Screens.next(TryGetUserIdAndAuthActivity.class);
        TestEnv.waitFor(lookup::isFinishing);
        assertFalse(DatabaseOpenHelper.isReady);
        end.countDown();
        upgrade.join();
        Screens.expectStarted(SetOwnersActivity.class);
    }

    /** A pair without a password is not saved; a saved pair with its user id needs no lookup. */
    @Test
    public void credentialChecks() {
        AppSettings.saveCredentials("demo", "", "1001");
        assertFalse(AppSettings.hasSavedCredentials());
        AppSettings.saveCredentials("demo", "demo", "1001");
        assertTrue(AppSettings.hasSavedCredentials());
        assertFalse(AppSettings.needsUserIdLookup());
    }

    /** Signed in: "log out" row; not signed in or logged out: "sign in" row, which opens the login screen, and the sync screen's panel. */
    @Test
    public void drawerAndSyncPerSignInState() throws Exception {
        AppSettings.saveCredentials("demo", "demo", "1001");
        Screens.start();
        GroupsActivity groups = Screens.next(GroupsActivity.class);
        assertEquals(string(R.string.btn_log_out), lastDrawerRow(groups));

        AppSettings.logout();
        shadowOf(groups).clickMenuItem(R.id.sync);
        SettingsSyncActivity sync = Screens.next(SettingsSyncActivity.class);
        assertEquals(string(R.string.btn_sign_in), lastDrawerRow(sync));
        assertEquals(View.GONE, sync.findViewById(R.id.view_sync).getVisibility());
        TestEnv.drawer(sync, 6);
        Screens.expectStarted(WelcomeActivity.class);
    }

    /** The store sends a user who is not signed in to the login screen; "continue" goes back to the store. */
    @Test
    public void continueBackToStore() throws Exception {
        Screens.click(Screens.start(), R.id.continue_without_reg);
        TestEnv.drawer(Screens.next(GroupsActivity.class), 1);
        StoreActivity store = Screens.next(StoreActivity.class);
        store.startAuthorization(); // what buying a dictionary does when nobody is signed in
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Screens.click(store, R.id.continue_without_reg);
        Screens.expectStarted(StoreActivity.class);
        assertFalse(StoreActivity.sessionFlag);
    }
}
