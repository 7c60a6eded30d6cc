/*
 * Tests, under Robolectric, promo code activation on the store's details, how Buy picks between
 * billing and the server, the developer payload a purchase carries, and how audio is fetched in
 * packs and unpacked. Each test starts from StoreScreens.setUp, gets a user of its own, then
 * either drives the store screens or calls StoreInternetManager and BillingHelper directly.
 * Results arrive asynchronously, so each test waits with TestEnv.waitFor on a toast, a field's
 * enabled state or the shared fake server's ownership record. Purchases go to
 * BillingServiceStandIn, and recordPurchase then plays the part of the finished billing flow.
 */
package com.obreno.store;

import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.obreno.TestEnv;
import com.obreno.activity.R;
import com.obreno.dictionary.Package;
import com.obreno.ui.activity.StoreActivity;
import com.obreno.utils.App;
import com.obreno.utils.AppSettings;
import com.obreno.utils.Prefs;
import com.obreno.utils.StringUtils;
import com.obreno.utils.billing.BillingHelper;
import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.StoreInternetManager;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.obreno.store.StoreScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Store job 6 (promo codes) and the rules the purchases and downloads rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorePromoAndRulesTest {
    /**
     * The discounted SKU that billing is asked for once SPRING is active; the payload test passes
     * it to purchaseDictionary directly.
     */
    private static final String PROMO_SKU = "obreno.dictionary.en_travel.discount15";

    @Before
    public void setUp() throws Exception {
        // Called before every test; the tests then create their own user (newUser, or
        // saveCredentials with register) because none is made here.
        StoreScreens.setUp();
    }

    /**
     * Job 6: an unknown code turns the field pink with the server's message; SPRING strikes the price, turns
     * it green and buys at the discount.
     */
    @Test
    public void promoCodeGivesTheDiscountedPriceAndBuysAtIt() throws Exception {
        String user = newUser();
        StoreActivity store = openStore();
        row(store, 1).performClick();
        idle();
        View details = store.findViewById(R.id.container);
        EditText promo = details.findViewById(R.id.promo_edit_text);
        promo.setText("NOPE");
        details.findViewById(R.id.b_activate).performClick();
        // The field is enabled again once the server's answer has been handled, so waiting on it
        // marks the end of each activation.
        TestEnv.waitFor(promo::isEnabled);
        assertEquals(0xffe0457b, promo.getCurrentTextColor());
        assertEquals("This promo code is not valid.", ShadowToast.getTextOfLatestToast());

        promo.setText("SPRING");
        details.findViewById(R.id.b_activate).performClick();
        TestEnv.waitFor(promo::isEnabled);
        assertEquals(0xff2e9e3e, promo.getCurrentTextColor());
        TextView basePrice = details.findViewById(R.id.base_price);
        assertTrue((basePrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Купить за 84,15", text(details, R.id.b_buy_green));

        // Kept by reference so that the wait below can tell a new purchase request apart from any
        // request left by an earlier test.
        BillingServiceStandIn.Purchase before = BillingServiceStandIn.getLastPurchaseRequest();
        buyAcceptingLicence(store);
        TestEnv.waitFor(() -> BillingServiceStandIn.getLastPurchaseRequest() != before);
        BillingServiceStandIn.Purchase asked = BillingServiceStandIn.getLastPurchaseRequest();
        assertEquals(PROMO_SKU, asked.getSku());
        // Completing the purchase on the billing side and then opening drawer item 1 lets the app
        // hand the purchase to the server, which the wait checks for this user.
        BillingServiceStandIn.recordPurchase(asked.getSku(), asked.getDeveloperPayload());
        TestEnv.drawer(store, 1);
        TestEnv.waitFor(() -> server.owns(user, "EN_TRAVEL"));
    }

    /**
     * With the licence accepted Buy routes by price at once: a price goes to billing, a promo making it
     * "0,00" to the server.
     */
    @Test
    public void buyRoutesByPriceOnceTheLicenceIsAccepted() throws Exception {
        String user = newUser();
        StoreActivity store = openStore();
        // Saving the licence version marks the licence as accepted, so the Buy tap below goes
        // straight to billing and the assertion on the request needs no wait.
        AppSettings.saveLicenseAgreementVersion(3);
        row(store, 1).performClick();
        idle();
        store.findViewById(R.id.b_buy_green).performClick();
        assertEquals("obreno.dictionary.en_travel", BillingServiceStandIn.getLastPurchaseRequest().getSku());
        assertFalse(server.owns(user, "EN_TRAVEL"));

        EditText promo = store.findViewById(R.id.promo_edit_text);
        promo.setText("GIFT");
        store.findViewById(R.id.b_activate).performClick();
        TestEnv.waitFor(promo::isEnabled);
        // With GIFT bringing the price down to 0,00, this tap goes to the server instead of
        // billing, so ownership appears without any billing request being recorded.
        store.findViewById(R.id.b_buy_green).performClick();
        TestEnv.waitFor(() -> server.owns(user, "EN_TRAVEL"));
    }

    /**
     * The payload: package@login@password@dictionary@promo, login and password encoded so an "@" in them
     * survives the decoding.
     */
    @Test
    public void purchasePayloadCarriesEncodedCredentialsAndPromoAndIsDecodedForTheServer() throws Exception {
        // The "@" in the login is what the encoding has to survive, and the nanoTime suffix gives
        // each run a new account.
        String login = "ann@home" + System.nanoTime() % 100000;
        AppSettings.saveCredentials(login, "p@ss", register(login, "p@ss"));
        StoreInternetManager manager = StoreInternetManager.obtainInstance(null);
        BillingHelper.getInstance(App.getContext(), manager).purchaseDictionary(PROMO_SKU, "EN_TRAVEL", null, "SPRING");
        BillingServiceStandIn.Purchase asked = BillingServiceStandIn.getLastPurchaseRequest();
        // Splitting gives exactly five parts only if the encoded login and password contain no raw
        // "@"; parts 0, 3 and 4 are compared as plain text.
        String[] parts = asked.getDeveloperPayload().split("@");
        assertEquals(5, parts.length);
        assertEquals(Arrays.asList("com.obreno.activity", login, "p@ss", "EN_TRAVEL", "SPRING"), Arrays.asList(
                parts[0], StringUtils.decode(parts[1]), StringUtils.decode(parts[2]), parts[3], parts[4]));

        BillingServiceStandIn.recordPurchase(asked.getSku(), asked.getDeveloperPayload());
        // Getting the helper again after the recorded purchase comes before the wait for the
        // server to list EN_TRAVEL as owned by this login.
        BillingHelper.getInstance(App.getContext(), manager);
        TestEnv.waitFor(() -> server.owns(login, "EN_TRAVEL"));
    }

    /**
     * Audio packs ask for at most 200 ids (450 give 200, 200, 50); an archive entry with a ".." segment is
     * not saved.
     */
    @Test
    public void audioPacksAskForAtMost200IdsAndSkipEntriesLeavingTheAppFolder() throws Exception {
        newUser();
        List<Integer> sizes = Collections.synchronizedList(new ArrayList<Integer>());
        // Port 0 lets the system pick a free port, which is read back when the app's server URL is
        // set.
        HttpServer packs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        packs.createContext("/actions/getaudiopack", exchange -> {
            // The handler records how many ids each request asks for and answers with one entry
            // per id plus one "../ESCAPED" entry; the Content-MD5 header is the real hash of the
            // body, so the checksum check passes.
            JsonNode ids = HttpRequester.getMapper().readTree(exchange.getRequestBody()).path("AudioFileId");
            sizes.add(ids.size());
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (JsonNode id : ids) {
                    out.putNextEntry(new ZipEntry(id.asText()));
                    out.write(1);
                }
                out.putNextEntry(new ZipEntry("../ESCAPED"));
                out.write(1);
            }
            exchange.getResponseHeaders().set("Content-MD5", md5(zip.toByteArray()));
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(zip.toByteArray());
            }
        });
        packs.start();
        // Points the app's requests at the local server above instead of the shared fake one.
        Prefs.putString(ServerUrl.PREF_SERVER_URL, "http://127.0.0.1:" + packs.getAddress().getPort());
        Package big = HttpRequester.getMapper().readValue(
                "{\"Id\":\"BIG\",\"Name\":\"Big\",\"Action\":\"buy\",\"WordCount\":\"450\",\"AudioSize\":\"1\"}",
                Package.class);
        StoreInternetManager manager = StoreInternetManager.obtainInstance(null);
        manager.setDictionaries(new ArrayList<>(Collections.singletonList(big)));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 450; i++) {
            ids.add("A" + i);
        }
        // 450 ids are split into requests of at most 200: 200, 200 and then the remaining 50.
        manager.onAudioListLoaded(ids, big, null);
        File folder = new File(App.getContext().getApplicationInfo().dataDir);
        // A449 is the last id in the third request, so its file shows that every pack was saved.
        TestEnv.waitFor(() -> sizes.size() == 3 && new File(folder, "A449").exists());
        packs.stop(0);
        assertEquals(Arrays.asList(200, 200, 50), sizes);
        assertTrue(new File(folder, "A0").exists());
        // Had the ".." segment been followed, the entry would have been written beside the data
        // folder, in its parent directory.
        assertFalse(new File(folder.getParentFile(), "ESCAPED").exists());
    }

    /**
     * Gives the lowercase hex MD5 of the body; %02x turns each byte, negative ones too, into
     * exactly two digits (-1 gives "ff"), so the result is 32 characters long.
     */
    private static String md5(byte[] data) {
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
        } catch (Exception e) {
            // A missing MD5 algorithm fails the test as an AssertionError, not a checked
            // exception.
            throw new AssertionError(e);
        }
        return hex.toString();
    }
}
