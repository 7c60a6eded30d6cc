package com.obreno.store;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obreno.TestEnv;
import com.obreno.activity.R;
import com.obreno.standin.server.StandInServer;
import com.obreno.ui.activity.Dialog3Activity;
import com.obreno.ui.activity.GroupsActivity;
import com.obreno.ui.activity.StoreActivity;
import com.obreno.ui.activity.WelcomeActivity;
import com.obreno.ui.dictionary.DictionaryInfoFragment;
import com.obreno.utils.AppSettings;
import com.obreno.utils.Prefs;
import com.obreno.utils.billing.BillingHelper;
import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.StoreInternetManager;
import com.obreno.web.model.BaseResponse;
import com.obreno.web.model.RegisterRequest;
import com.obreno.web.model.SignInRequest;
import com.obreno.web.model.UserIdLookupResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The store tests' way through the app: a returning user, the groups screen, the drawer's store row. */
final class StoreScreens {
    static StandInServer server;
    private static int users;

    private StoreScreens() {
    }

    /** A device with free space and a fresh app process as far as the store's statics go. */
    static void setUp() throws Exception {
        server = TestEnv.setUp();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        BillingHelper.instance = null;
        DictionaryInfoFragment.setDictionary(null);
        Prefs.putBoolean("first_start", false);
    }

    /** Registers a new account, its login with a capital, and saves it as the app's signed-in user. */
    static String newUser() throws Exception {
        String login = "Buyer" + (++users) + System.nanoTime() % 100000;
        AppSettings.saveCredentials(login, "pw", register(login, "pw"));
        return login;
    }

    /** Registers an account on the server; returns its user id. */
    static String register(String login, String password) throws Exception {
        RegisterRequest request = new RegisterRequest();
        request.setUserName(login);
        request.setPassword(password);
        return HttpRequester.postJson(ServerUrl.buildUrl("/actions/register"), request, UserIdLookupResponse.class)
                .getUserId();
    }

    /** The user gets the free dictionary on the server (as a free purchase does). */
    static void ownFreeDictionary(String user) throws Exception {
        HttpRequester.postJson(ServerUrl.buildUrl("/actions/buydictionary"),
                new SignInRequest(user, "pw", "EN_FIRST", "", "android", "device"), BaseResponse.class);
    }

    /** The download dialog the app opened last, shown in its Dialog3Activity. */
    static View downloadDialog() {
        Dialog3Activity host = Robolectric.buildActivity(Dialog3Activity.class, nextAppStart()).setup().get();
        idle();
        return ((DialogFragment) host.getFragmentManager().findFragmentByTag("q")).getDialog().getWindow().getDecorView();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity the given one started last. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The app's start up to its groups screen, then the drawer's store row, with the list loaded. */
    static StoreActivity openStore() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TestEnv.awaitTasks();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        if (!AppSettings.hasSavedCredentials()) {
            welcome.findViewById(R.id.continue_without_reg).performClick();
        }
        GroupsActivity groups = follow(welcome, GroupsActivity.class);
        return fromDrawer(groups);
    }

    static StoreActivity fromDrawer(Activity activity) throws Exception {
        TestEnv.drawer(activity, 1);
        StoreActivity store = follow(activity, StoreActivity.class);
        waitForList();
        return store;
    }

    static void waitForList() throws Exception {
        TestEnv.waitFor(() -> !StoreInternetManager.storeLoading);
    }

    /** Row i of the store list, laid out once the main looper is idle. */
    static View row(StoreActivity store, int i) {
        idle();
        return rowNow(store, i);
    }

    /** Row i of the store list, laid out without running the main looper. */
    static View rowNow(StoreActivity store, int i) {
        ListView list = store.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(i);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(View root, int id) {
        View view = root.findViewById(id);
        return view != null && view.isShown();
    }

    /** Buy on the details, then the licence page: ticked box, Buy. */
    static void buyAcceptingLicence(StoreActivity store) {
        store.findViewById(R.id.b_buy_green).performClick();
        idle();
        ((CheckBox) store.findViewById(R.id.checkBox)).setChecked(true);
        store.findViewById(R.id.b_buy).performClick();
    }

    /** The app-wide activity start (Dialog3Activity is started from the application context). */
    static Intent nextAppStart() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
