/*
 * Checks the app shell reached after the start: drawer navigation and logout, the settings
 * fragment, sync between two app data sets, the FAQ pager with its dot indicator, the support
 * form, and server messages with crash reports. Tests reach GroupsActivity either through
 * signedIn, where saved credentials with a user id route a later start straight there, or through
 * "continue without registration". Drawer rows are addressed by index through TestEnv.drawer: 0
 * groups, 1 store, 2 settings, 3 FAQ, 4 exam, 5 support, and 6 sign in or log out. Requests the
 * server received are read back with server.recorded.
 */
package com.obreno.shell;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obreno.TestEnv;
import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.LanguageItem;
import com.obreno.dictionary.WordItem;
import com.obreno.standin.server.StandInServer;
import com.obreno.ui.activity.ExamActivity;
import com.obreno.ui.activity.FAQActivity;
import com.obreno.ui.activity.GroupsActivity;
import com.obreno.ui.activity.SettingsActivity;
import com.obreno.ui.activity.SettingsSyncActivity;
import com.obreno.ui.activity.SignInActivity;
import com.obreno.ui.activity.StoreActivity;
import com.obreno.ui.activity.SupportActivity;
import com.obreno.ui.activity.WelcomeActivity;
import com.obreno.ui.dictionary.SettingsFragment;
import com.obreno.ui.widget.MessageDialog;
import com.obreno.ui.widget.PageIndicator;
import com.obreno.utils.App;
import com.obreno.utils.AppSettings;
import com.obreno.utils.CrashReporter;
import com.obreno.utils.Prefs;
import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.StoreInternetManager;
import com.obreno.web.model.CredentialsRequest;
import com.obreno.web.model.MessagesResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app shell from the groups screen: drawer, settings, sync, tips, support, server messages. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Returned by TestEnv.setUp; read for recorded requests and synced tasks.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // TestEnv.setUp also resets the DictionaryStore singleton, so each test opens the store
        // afresh.
        server = TestEnv.setUp();
        AppSettings.loggedOut = false;
        // Marks the start as a later one, so WelcomeActivity routes by the saved credentials
        // instead of taking the first-start path.
        Prefs.putBoolean("first_start", false);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A later start with the demo account saved: straight to the groups screen. */
    private static GroupsActivity signedIn() throws Exception {
        // The user id is saved with the pair, so no user id lookup is needed and the start goes
        // straight to GroupsActivity.
        AppSettings.saveCredentials("demo", "demo", "1001");
        Screens.start();
        return Screens.next(GroupsActivity.class);
    }

    /** Lets the dialogs' own posts run (they wait for a frame). */
    private static void settle() {
        // Advances the main looper 100 ms, enough for the posts the dialogs make for their next
        // frame.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /**
     * Last recorded request; fails with an index error if nothing was recorded.
     */
    private static Map<String, Object> last(java.util.List<Map<String, Object>> recorded) {
        return recorded.get(recorded.size() - 1);
    }

    /**
     * A row counts as highlighted when its label's typeface is bold; a null typeface counts as not
     * highlighted.
     */
    private static boolean highlighted(android.app.Activity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        TextView label = (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.text);
        return label.getTypeface() != null && label.getTypeface().getStyle() == Typeface.BOLD;
    }

    @Test
    public void drawer() throws Exception {
        GroupsActivity groups = signedIn();
        // On the groups screen only its own row, 0, is bold.
        assertTrue(highlighted(groups, 0));
        assertFalse(highlighted(groups, 1));
        Class<?>[] screens = {GroupsActivity.class, StoreActivity.class, SettingsActivity.class,
                FAQActivity.class, ExamActivity.class, SupportActivity.class};
        // Rows 0 to 5 each start their screen. The started activities are not created, so the same
        // groups activity drives the drawer for every row.
        for (int row = 0; row < screens.length; row++) {
            TestEnv.drawer(groups, row);
            Screens.expectStarted(screens[row]);
        }

        // With the store's depth raised, a confirmed logout is refused with msg_sorry_cant_logout
        // and the groups screen stays open. The depth is lowered again before the real logout
        // below.
        DictionaryStore.incrementDepth();
        TestEnv.drawer(groups, 6);
        Screens.yes(string(R.string.msg_confirm_logout));
        assertEquals(string(R.string.msg_sorry_cant_logout), ShadowToast.getTextOfLatestToast());
        assertFalse(groups.isFinishing());
        DictionaryStore.decrementDepth();

        // logout from a dictionary's details: the finishing store pauses and stops as the system does
        TestEnv.drawer(groups, 1);
        ActivityController<StoreActivity> store =
                Robolectric.buildActivity(StoreActivity.class, Screens.expectStarted(StoreActivity.class)).setup();
        // The store list is filled asynchronously; its rows exist only once storeLoading is false.
        TestEnv.waitFor(() -> !StoreInternetManager.storeLoading);
        ListView rows = store.get().findViewById(android.R.id.list);
        // Clicking the first row opens that dictionary's details inside the store, where the
        // logout is then confirmed.
        rows.getAdapter().getView(0, null, rows).performClick();
        TestEnv.drawer(store.get(), 6);
        Screens.yes(string(R.string.msg_confirm_logout));
        // The logout finishes both the groups screen and the store.
        assertTrue(groups.isFinishing() && store.get().isFinishing());
        store.pause().stop();
        // After the store's stop, the next started activity must be WelcomeActivity, showing the
        // login buttons.
        WelcomeActivity welcome = Screens.next(WelcomeActivity.class);
        assertNotNull(welcome.findViewById(R.id.sign_in));
    }

    @Test
    public void settings() throws Exception {
        Screens.click(Screens.start(), R.id.continue_without_reg);
        TestEnv.drawer(Screens.next(GroupsActivity.class), 2);
        // recreated, as on a rotation: the restored list alone
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                Screens.expectStarted(SettingsActivity.class)).setup().recreate().get();
        // After recreation the container holds one child, the restored fragment, not a second one
        // added on top.
        assertEquals(1, ((ViewGroup) settings.findViewById(R.id.container)).getChildCount());
        assertTrue(highlighted(settings, 2));
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("settings");
        for (String key : new String[]{"textsize", "firstside", "Hide_transcription", "Auto_audio",
                "Card_animation", "Card_texture", "Hide_actionbar", "Large_card"})
            assertNotNull(key, fragment.findPreference(key));
        ListPreference size = (ListPreference) fragment.findPreference("textsize");
        // Before any change the text size summary is the default "24".
        assertEquals("24", size.getSummary());

        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // List position 1 opens the text size dialog; its choice at index 2 sets the summary to
        // "30".
        list.performItemClick(null, 1, 1);
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        settle();
        assertEquals("30", size.getSummary());
        // List position 3 turns Hide_transcription on; both values are stored in the default
        // shared preferences.
        list.performItemClick(null, 3, 3);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("30", prefs.getString("textsize", "24"));
        assertTrue(prefs.getBoolean("Hide_transcription", false));
    }

    /** Not signed in: the panel; signed in: a word added here reaches another device; a server error. */
    @Test
    public void sync() throws Exception {
        // A second account with no e-mail, created over HTTP before the app starts.
        Screens.account("syncer", "pw", null);
        Screens.click(Screens.start(), R.id.continue_without_reg);
        GroupsActivity groups = Screens.next(GroupsActivity.class);
        shadowOf(groups).clickMenuItem(R.id.sync);
        // recreated from its saved state, as on a rotation: the restored panel alone
        android.content.Intent open = Screens.expectStarted(SettingsSyncActivity.class);
        android.os.Bundle state = new android.os.Bundle();
        // The first instance only saves its state into the bundle. The second is built from that
        // bundle, as after a rotation.
        Robolectric.buildActivity(SettingsSyncActivity.class, open).setup().saveInstanceState(state);
        SettingsSyncActivity sync = Robolectric.buildActivity(SettingsSyncActivity.class, open).setup(state).get();
        assertEquals(View.GONE, sync.findViewById(R.id.view_sync).getVisibility());
        // Not signed in, the sync views are hidden and the sign-in panel is present once, not
        // duplicated by the restore.
        assertEquals(1, ((ViewGroup) sync.findViewById(R.id.view_not_auth_container)).getChildCount());
        Screens.click(sync, R.id.sign_in);
        SignInActivity signIn = Screens.next(SignInActivity.class);
        Screens.type(signIn, R.id.login, "syncer");
        Screens.type(signIn, R.id.pass, "pw");
        Screens.click(signIn, R.id.sign_in);
        TestEnv.waitFor(AppSettings::hasSavedCredentials);
        groups = Screens.next(GroupsActivity.class);

        WordItem travel = new WordItem();
        travel.word = "Travel";
        travel.ownerLogin = "syncer";
        // A group owned by "syncer" and one word in it, both added only on this device before
        // syncing.
        DictionaryStore.getInstance().addGroup(travel);
        LanguageItem apple = new LanguageItem(null, "apple", "яблоко", "", travel.id, "no");
        DictionaryStore.getInstance().addWord(apple);
        shadowOf(groups).clickMenuItem(R.id.sync);
        SettingsSyncActivity sync2 = Screens.next(SettingsSyncActivity.class);
        assertEquals("syncer", Screens.text(sync2, R.id.user_name));
        Screens.click(sync2, R.id.sync);
        Screens.expectMessage(string(R.string.msg_sync_success));
        // After the sync the server holds two tasks for "syncer".
        assertEquals(2, server.syncedTasks("syncer").size());

        // Another device: a fresh app data set with its own device id.
        RuntimeEnvironment.getApplication().deleteDatabase("Words");
        TestEnv.setUp();
        Screens.click(sync2, R.id.sync);
        Screens.expectMessage(string(R.string.msg_sync_success));
        assertEquals("apple", DictionaryStore.getInstance().getWord(apple.id).firstWord);

        // The saved password no longer matches the server's. The sync fails, and the server's
        // message is formatted into msg_error_sync.
        AppSettings.saveCredentials("syncer", "changed", "1001");
        Screens.click(sync2, R.id.sync);
        Screens.expectMessage(String.format(string(R.string.msg_error_sync), "Wrong user name or password."));
    }

    @Test
    public void faq() throws Exception {
        Screens.click(Screens.start(), R.id.continue_without_reg);
        TestEnv.drawer(Screens.next(GroupsActivity.class), 3);
        FAQActivity faq = Screens.next(FAQActivity.class);
        ViewPager pager = (ViewPager) faq.findViewById(R.id.view_pager);
        android.view.ViewGroup dots = (android.view.ViewGroup) faq.findViewById(R.id.indicator);
        // 11 pages, and one indicator dot per page.
        assertEquals(11, pager.getAdapter().getCount());
        assertEquals(11, dots.getChildCount());
        assertTrue(faq.findViewById(R.id.text_title).getLeft() >= 0); // the title shows whole
        pager.setCurrentItem(4);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After moving to page 4, only that dot uses the active drawable; dot 0 falls back to the
        // plain one.
        assertEquals(R.drawable.tips_sliderdot_active, shadowOf(((ImageView) dots.getChildAt(4)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.tips_sliderdot, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // a pager whose adapter has no pages yet is taken without a crash
        ViewPager empty = new ViewPager(faq);
        // An adapter with zero pages; setupWithViewPager must accept it without throwing.
        empty.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return false;
            }
        });
        ((PageIndicator) dots).setupWithViewPager(empty, R.drawable.tips_sliderdot, R.drawable.tips_sliderdot_active);
        Screens.click(faq, R.id.close);
        assertTrue(faq.isFinishing());
    }

    @Test
    public void support() throws Exception {
        TestEnv.drawer(signedIn(), 5);
        SupportActivity support = Screens.next(SupportActivity.class);
        // An empty message gives field_required on the device, and nothing reaches the server.
        Screens.click(support, R.id.button_send);
        assertEquals(string(R.string.field_required), ((TextView) support.findViewById(R.id.edit_message)).getError().toString());
        assertTrue(server.recorded("supportmessage").isEmpty());
        Screens.type(support, R.id.edit_message, "The audio is too quiet.");
        Screens.click(support, R.id.button_send);
        TestEnv.waitFor(() -> support.findViewById(R.id.text_complete).getVisibility() == View.VISIBLE);
        Map<String, Object> sent = server.recorded("supportmessage").get(0);
        assertEquals("The audio is too quiet.", sent.get("message"));
        // The recorded support request carries the typed message and the signed-in login.
        assertEquals("demo", sent.get("UserName"));
    }

    /** A crash saved while the server is away is sent at the next start; the device is registered; messages are shown and marked read. */
    @Test
    public void serverMessagesAndCrashReport() throws Exception {
        String url = Prefs.getString(ServerUrl.PREF_SERVER_URL, "");
        // With "/down" on the URL the crash report cannot be sent. ServerApi logs "not sent", and
        // the report stays as one file in the "ImageToSend" directory.
        Prefs.putString(ServerUrl.PREF_SERVER_URL, url + "/down");
        CrashReporter.reportCrash(null, new IllegalStateException("boom"), null, false);
        File reports = App.getContext().getDir("ImageToSend", 0);
        TestEnv.waitFor(() -> ShadowLog.getLogsForTag("ServerApi").stream().anyMatch(log -> log.msg.contains("not sent")));
        assertEquals(1, reports.listFiles().length);
        // Restoring the URL before the next start lets that start send the stored report.
        Prefs.putString(ServerUrl.PREF_SERVER_URL, url);

        signedIn();
        // The report is sent and its file removed, and the start also registers the device through
        // "logstat" with the store's device id.
        TestEnv.waitFor(() -> !server.recorded("errorreport").isEmpty() && reports.listFiles().length == 0);
        assertTrue(((String) last(server.recorded("errorreport")).get("ErrorMessage")).contains("boom"));
        assertEquals(DictionaryStore.getInstance().getDeviceId(), last(server.recorded("logstat")).get("DeviceId"));

        // Two server messages are shown one after another in MessageDialogs; each must be closed
        // before the next appears.
        for (String text : new String[]{"Welcome!", "The travel dictionary"}) {
            TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) dialog.findViewById(R.id.messageTextView)).getText().toString().startsWith(text));
            dialog.findViewById(R.id.closeMessageDialogButton).performClick();
        }
        CredentialsRequest request = new CredentialsRequest();
        request.setUserName("demo");
        request.setPassword("demo");
        // Polling getmessages until it returns an empty list shows that the app marked both
        // messages read on the server.
        TestEnv.waitFor(() -> HttpRequester.postJson(ServerUrl.buildUrl("/actions/getmessages"), request,
                MessagesResponse.class).getMessages().isEmpty());
    }
}
