/*
 * Drives the store screens under Robolectric against the server returned by StoreScreens.setUp,
 * covering the catalogue list, a dictionary's details, buying a free and a paid dictionary, and
 * the sign-in detour before buying. Most tests register a fresh user with newUser, so ownership
 * and licence records on the server do not carry over between tests, and then reach the store
 * through openStore. Clicks post work that only runs when idle drives the main looper, while
 * server round trips are awaited with TestEnv.waitFor on a condition. Activities the app starts
 * are read from the shadows of the starting activity or of the application and are then built with
 * follow or downloadDialog.
 */
package com.obreno.store;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.android.vending.billing.BillingServiceStandIn;
import com.obreno.TestEnv;
import com.obreno.activity.R;
import com.obreno.dictionary.Package;
import com.obreno.ui.activity.SignInActivity;
import com.obreno.ui.activity.StoreActivity;
import com.obreno.ui.dictionary.DictionaryInfoFragment;
import com.obreno.utils.Prefs;
import com.obreno.web.ServerUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.obreno.store.StoreScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Store jobs 1-5: the list, the details, buying a free and a paid dictionary, sign-in and licence before
 * buying.
 */
@RunWith(RobolectricTestRunner.class)
public class StorePurchaseTest {

    @Before
    public void setUp() throws Exception {
        // StoreScreens.setUp clears the billing helper and the chosen dictionary, which are
        // statics, and registers free space on the data directory, so one test's state does not
        // leak into the next.
        StoreScreens.setUp();
    }

    /**
     * Job 1: a failed fetch shows the error row; the drawer's store row loads the catalogue with prices and
     * the promo banner.
     */
    @Test
    public void storeListShowsCatalogueAndLoadsAgainAfterNetworkFailure() throws Exception {
        // A new account per test keeps earlier tests' purchases and accepted licences out of this
        // test's assertions.
        newUser();
        // The server URL is pointed at an address this test expects to be unreachable, so the
        // first catalogue fetch fails and the error row and the network toast must appear.
        Prefs.putString(ServerUrl.PREF_SERVER_URL, "http://127.0.0.1:9");
        StoreActivity store = openStore();
        assertTrue(shown(store.getWindow().getDecorView(), R.id.store_error));
        assertEquals("Проблема с сетью. Попробуйте позже.", ShadowToast.getTextOfLatestToast());

        // The real base URL is restored before the store is reopened from the drawer, and that is
        // what lets the second load succeed; fromDrawer also waits until storeLoading clears.
        Prefs.putString(ServerUrl.PREF_SERVER_URL, server.baseUrl());
        store = fromDrawer(store);
        assertFalse(shown(store.getWindow().getDecorView(), R.id.store_error));
        assertEquals("SPRING", text(store.getWindow().getDecorView(), R.id.promo_code));
        assertEquals("15%", text(store.getWindow().getDecorView(), R.id.promo_discount));
        // Row 0 is the free dictionary and row 1 the paid one, in catalogue order, and the other
        // tests rely on the same indices.
        View free = row(store, 0), paid = row(store, 1);
        assertEquals("English: first words", text(free, R.id.name));
        assertEquals("EN > RU", text(free, R.id.lang));
        assertEquals("Бесплатно", text(free, R.id.price));
        assertEquals("99,00", text(paid, R.id.price));
        // A paid dictionary that has not been bought offers no download, open or update button on
        // its row.
        assertFalse(shown(paid, R.id.b_download) || shown(paid, R.id.b_open) || shown(paid, R.id.b_update));
    }

    /** Job 1 on a device without billing: the list asks for a Google account once, not once per row. */
    @Test
    public void storeWithoutBillingAsksForAnAccountOnce() throws Exception {
        newUser();
        StoreActivity store = openStore();
        // The flag is cleared only after the first store has opened, so it is already false when
        // the drawer opens the store again.
        Prefs.putBoolean("is_successfull_iab_init", false);
        store = fromDrawer(store);
        // Laying out the list builds each row's view, which is where a per-row account prompt
        // would come from.
        row(store, 1);
        String ask = store.getString(R.string.msg_for_making_purchases_you_need_to_create_a_google_account);
        // Exactly one prompt that is still showing with this message proves the list asks once
        // rather than once per row.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
                && dialog.isShowing() && ask.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))).count());
    }

    /** Job 2: a row reused for a dictionary being downloaded opens no other dictionary's details. */
    @Test
    public void recycledRowOfADownloadingDictionaryOpensNoOtherDetails() throws Exception {
        newUser();
        StoreActivity store = openStore();
        ListView list = store.findViewById(android.R.id.list);
        Package downloading = (Package) list.getItemAtPosition(0);
        // Item 0 is marked as downloading and then bound into row 1's existing view, which
        // imitates a recycled row that still carries another dictionary's state.
        downloading.setDownloading(true);
        View recycled = list.getAdapter().getView(0, row(store, 1), list);
        recycled.performClick();
        idle();
        // The click must leave the container without a DictionaryInfoFragment, which is what
        // opening the previous row's details would have put there.
        assertFalse(store.getFragmentManager().findFragmentById(R.id.container) instanceof DictionaryInfoFragment);
        downloading.setDownloading(false); // the store's list outlives the test
    }

    /** Job 2: a row opens its details with one action, Buy for a dictionary not bought. */
    @Test
    public void rowOpensDetailsWithItsOneAction() throws Exception {
        newUser();
        StoreActivity store = openStore();
        // Row 1 is the paid travel dictionary, and idle runs the fragment transaction that puts
        // its details into the container.
        row(store, 1).performClick();
        idle();
        View details = store.findViewById(R.id.container);
        assertEquals("English for travel", text(details, R.id.name));
        assertEquals("EN > RU", text(details, R.id.lang));
        assertEquals("8", text(details, R.id.words_count));
        assertEquals("0.01 Mb", text(details, R.id.audio_size));
        assertEquals("99,00", text(details, R.id.base_price));
        assertEquals("Купить за 99,00", text(details, R.id.b_buy_green));
        assertFalse(shown(details, R.id.b_open) || shown(details, R.id.b_download) || shown(details, R.id.b_update));
        // The description page is loaded from the server's pages path, so the expected URL is
        // built from the same base URL.
        assertEquals(server.baseUrl() + "/pages/en_travel.html",
                shadowOf((WebView) details.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /**
     * Job 3: Buy on a free dictionary goes through the licence page; the server grants it; the download
     * dialog follows.
     */
    @Test
    public void freeDictionaryIsGrantedAfterTheLicenceAndOffersItsDownload() throws Exception {
        String user = newUser();
        StoreActivity store = openStore();
        row(store, 0).performClick();
        idle();
        store.findViewById(R.id.b_buy_green).performClick();
        idle();
        // This first Buy on the licence page is made with the box unticked, so the page must stay
        // open and the server must record no licence.
        store.findViewById(R.id.b_buy).performClick();
        idle();
        assertTrue(shown(store.findViewById(R.id.container), R.id.checkBox));
        assertNull(server.acceptedLicense(user));

        ((CheckBox) store.findViewById(R.id.checkBox)).setChecked(true);
        // Ticking the box and pressing Buy sends the licence acceptance and the free purchase, and
        // the test waits for the next started activity because these requests finish
        // asynchronously.
        store.findViewById(R.id.b_buy).performClick();
        TestEnv.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The server keeps the accepted licence per user, so a non-null value shows the acceptance
        // reached it.
        assertEquals("3", server.acceptedLicense(user));
        assertTrue(server.owns(user, "EN_FIRST"));
        assertEquals("Словарь успешно куплен", ShadowToast.getTextOfLatestToast());
        // downloadDialog builds Dialog3Activity from the intent the application started last and
        // returns the decor view of its dialog fragment.
        View dialog = downloadDialog();
        assertEquals("English: first words куплен. Скачать словарь сейчас?", text(dialog, R.id.title));
        assertTrue(shown(dialog, R.id.btnWithAudio) && shown(dialog, R.id.btnWithoutAudio)
                && shown(dialog, R.id.btnDownloadLater));
    }

    /**
     * Job 4: without an account Buy opens the login screen; after sign-in the store opens again on the
     * pending dictionary.
     */
    @Test
    public void buyWithoutAccountSignsInAndReturnsToThePendingDictionary() throws Exception {
        // Without newUser there are no saved credentials, so openStore takes the welcome screen's
        // continue-without-registration path.
        StoreActivity store = openStore();
        row(store, 0).performClick();
        idle();
        store.findViewById(R.id.b_buy_green).performClick();
        idle();
        assertTrue(shown(store.findViewById(R.id.container), R.id.sign_in));
        // sessionFlag is set while a purchase waits for sign-in, and the test expects it cleared
        // once the store reopens.
        assertTrue(StoreActivity.sessionFlag);

        // nanoTime modulo 100000 gives each run its own login, so repeated runs against the same
        // server do not collide.
        String user = "signin" + System.nanoTime() % 100000;
        register(user, "pw");
        store.findViewById(R.id.sign_in).performClick();
        // follow asserts that the started activity is SignInActivity and builds that activity from
        // the intent.
        SignInActivity signIn = follow(store, SignInActivity.class);
        ((TextView) signIn.findViewById(R.id.login)).setText(user);
        ((TextView) signIn.findViewById(R.id.pass)).setText("pw");
        signIn.findViewById(R.id.sign_in).performClick();
        // Sign-in completes asynchronously, and the app starts the next activity only after the
        // server answers.
        TestEnv.waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        StoreActivity again = follow(signIn, StoreActivity.class);
        // waitForList and then idle let the reopened store load its list and show the pending
        // dictionary's details before they are checked.
        waitForList();
        idle();
        assertFalse(StoreActivity.sessionFlag);
        assertEquals("English: first words", text(again.findViewById(R.id.container), R.id.name));
        assertTrue(shown(again.findViewById(R.id.container), R.id.b_buy_green));
    }

    /**
     * Job 5: a paid dictionary is not bought when billing answers unpaid; a purchase the test records is
     * registered.
     */
    @Test
    public void paidDictionaryIsBoughtOnlyWithARecordedPurchase() throws Exception {
        String user = newUser();
        StoreActivity store = openStore();
        // The last purchase request is captured before Buy, so the wait below can detect a new
        // request by reference inequality.
        BillingServiceStandIn.Purchase before = BillingServiceStandIn.getLastPurchaseRequest();
        row(store, 1).performClick();
        idle();
        buyAcceptingLicence(store);
        TestEnv.waitFor(() -> BillingServiceStandIn.getLastPurchaseRequest() != before);
        BillingServiceStandIn.Purchase asked = BillingServiceStandIn.getLastPurchaseRequest();
        assertEquals("obreno.dictionary.en_travel", asked.getSku());
        // Billing answers unpaid, so after the looper runs the server must not own the dictionary
        // and no download dialog may have been started.
        idle();
        assertFalse(server.owns(user, "EN_TRAVEL"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // The purchase is recorded with the same SKU and developer payload the app sent, so it
        // matches the app's request.
        BillingServiceStandIn.recordPurchase(asked.getSku(), asked.getDeveloperPayload());
        // Reopening the store from drawer item 1 is what lets the app find the recorded purchase
        // and register it on the server.
        TestEnv.drawer(store, 1);
        TestEnv.waitFor(() -> server.owns(user, "EN_TRAVEL"));
        // Dialog3Activity is started from the application context, so the wait reads the
        // application's shadow rather than the store's.
        TestEnv.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()
                .getComponent().getClassName().endsWith("Dialog3Activity"));
        assertEquals("English for travel куплен. Скачать словарь сейчас?", text(downloadDialog(), R.id.title));
        waitForList();
        idle();
        // The remaining starts are drained, and none may be another Dialog3Activity, so the list
        // reload does not offer the download a second time.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            assertFalse(next.getComponent().getClassName().endsWith("Dialog3Activity"));
    }
}
