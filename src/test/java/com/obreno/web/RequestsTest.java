package com.obreno.web;

import android.content.Context;

import com.android.vending.billing.BillingServiceStandIn;
import com.d.a.a.c.a.e;
import com.d.a.a.e.a.c;
import com.d.a.a.e.c.AbstractRequest;
import com.obreno.TestEnv;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.Dictionary;
import com.obreno.dictionary.Message2;
import com.obreno.dictionary.Package;
import com.obreno.dictionary.Review;
import com.obreno.dictionary.WordItem;
import com.obreno.standin.server.StandInServer;
import com.obreno.utils.App;
import com.obreno.utils.AppSettings;
import com.obreno.utils.CryptoUtils;
import com.obreno.utils.FileUtils;
import com.obreno.utils.MetricsSender;
import com.obreno.utils.PendingRequestStore;
import com.obreno.utils.Prefs;
import com.obreno.web.action.AcceptLicenseAction;
import com.obreno.web.action.AuthAction;
import com.obreno.web.action.BuyDictionaryAction;
import com.obreno.web.action.CheckPurchasesAction;
import com.obreno.web.action.ForgotPasswordAction;
import com.obreno.web.action.GetAudioPackAction;
import com.obreno.web.action.GetDictionaryAction;
import com.obreno.web.action.GetDictionaryDiscountPriceAction;
import com.obreno.web.action.GetDictionaryOwnerAction;
import com.obreno.web.action.GetFileMapAction;
import com.obreno.web.action.GetMessagesAction;
import com.obreno.web.action.GetStoreContentAction;
import com.obreno.web.action.LogStatAction;
import com.obreno.web.action.MessageReadAction;
import com.obreno.web.action.RegistrationRequest;
import com.obreno.web.action.SendMessageAction;
import com.obreno.web.action.SyncRequest;
import com.obreno.web.model.*;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The request layer: each request class of the app run through RoboSpice (JsonSpiceService bound)
 * against the stand-in server, and the branches the client rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    private static int users;
    private final com.d.a.a.a_2 spice = new com.d.a.a.a_2(JsonSpiceService.class);
    private StandInServer server;
    private DictionaryStore store;
    private String user;
    private int key;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.setUp();
        spice.a(RuntimeEnvironment.getApplication());
        store = DictionaryStore.getInstance();
        user = "User" + (++users) + System.nanoTime() % 100000;
        RegisterRequest register = new RegisterRequest();
        register.setUserName(user);
        register.setPassword("pw");
        register.setEmail(user + "@example.com");
        UserIdLookupResponse registered = run(new RegistrationRequest(register));
        assertEquals(200, registered.getState());
        AppSettings.saveCredentials(user, "pw", registered.getUserId());
    }

    @After
    public void tearDown() {
        spice.c();
    }

    /** Executes the request as the app does; returns what reached the listener: the result or the SpiceException. */
    @SuppressWarnings("unchecked")
    private <T> T run(AbstractRequest request) throws Exception {
        final Object[] outcome = {null, false};
        spice.a(request, "test" + (++key), -1L, new c<Object>() {
            public void a(e failure) {
                outcome[0] = failure;
                outcome[1] = true;
            }

            public void a(Object result) {
                outcome[0] = result;
                outcome[1] = true;
            }
        });
        TestEnv.waitFor(() -> (Boolean) outcome[1]);
        return (T) outcome[0];
    }

    private AuthRequest login(String password) {
        AuthRequest request = new AuthRequest();
        request.setUserName(user);
        request.setPassword(password);
        return request;
    }

    private SignInRequest purchase(String dictionaryId, String token) {
        return new SignInRequest(user, "pw", dictionaryId, token, "android", store.getDeviceId());
    }

    private Package storeEntry(String id) throws Exception {
        DeviceCredentialsRequest request = new DeviceCredentialsRequest();
        request.setUserName(user);
        request.setPassword("pw");
        StoreContentResponse reply = run(new GetStoreContentAction(request));
        for (Package p : reply.getDictionaries())
            if (p.getId().equals(id))
                return p;
        return null;
    }

    /** The user gets the free dictionary with the free purchase. */
    private void buyFree() throws Exception {
        PingResponse bought = run(new BuyDictionaryAction(purchase("EN_FIRST", "")));
        assertEquals(200, bought.getState());
    }

    private static Map<String, Object> last(List<Map<String, Object>> recorded) {
        return recorded.get(recorded.size() - 1);
    }

    @Test
    public void registrationAndLogInGiveTheSameUserId() throws Exception {
        UserIdResponse reply = run(new AuthAction(login("pw")));
        assertEquals(200, reply.getState());
        assertEquals(AppSettings.getCredentials().getUserId(), reply.getUserId());
    }

    @Test
    public void forgotPasswordMailsANewPasswordThatLogsIn() throws Exception {
        ForgotPasswordRequest request = new ForgotPasswordRequest();
        request.setEmail(user.toUpperCase() + "@EXAMPLE.COM");
        assertEquals(200, ((SyncResponse) run(new ForgotPasswordAction(request))).getState());
        String mail = (String) last(server.recorded("mail")).get("Text");
        String password = mail.substring(mail.lastIndexOf(' ') + 1);
        assertEquals(200, ((UserIdResponse) run(new AuthAction(login(password)))).getState());
        assertEquals(401, ((UserIdResponse) run(new AuthAction(login("pw")))).getState());
    }

    @Test
    public void storeContentListsTheFreeAndThePaidDictionaryWithPromoAndLicence() throws Exception {
        StoreContentResponse reply = run(new GetStoreContentAction(new DeviceCredentialsRequest()));
        assertEquals(200, reply.getState());
        assertEquals(2, reply.getDictionaries().size());
        assertEquals("0,00", reply.getDictionaries().get(0).getPrice());
        assertEquals("99,00", reply.getDictionaries().get(1).getPrice());
        assertEquals("buy", reply.getDictionaries().get(1).getAction());
        assertEquals("SPRING", reply.getPromoCode());
        assertEquals("15", reply.getDiscount());
        assertEquals("3", reply.getLicenseVersion());
        assertTrue(reply.getLicenseUrl().startsWith(server.baseUrl()));
    }

    @Test
    public void licenceAcceptanceIsRecordedForTheUser() throws Exception {
        VersionedLoginRequest request = new VersionedLoginRequest();
        request.setUserName(user);
        request.setPassword("pw");
        request.setVersion("3");
        assertEquals(200, ((ProgressResponse) run(new AcceptLicenseAction(request))).getState());
        assertEquals("3", server.acceptedLicense(user));
    }

    @Test
    public void promoCodeGivesTheDiscountedPriceAndProduct() throws Exception {
        DictionaryDiscountRequest request = new DictionaryDiscountRequest();
        request.setUserName(user);
        request.setPassword("pw");
        request.setDictionaryId("EN_TRAVEL");
        request.setPromoCode("spring");
        PriceResponse reply = run(new GetDictionaryDiscountPriceAction(request));
        assertEquals(200, reply.getState());
        assertEquals("84,15", reply.getPrice());
        assertEquals("obreno.dictionary.en_travel.discount15", reply.getGooglePlayKey());
    }

    @Test
    public void paidPurchaseCountsOnlyWithTheBillingServicesSignature() throws Exception {
        PingResponse refused = run(new BuyDictionaryAction(purchase("EN_TRAVEL", "")));
        assertEquals(218, refused.getState());
        assertEquals("The purchase could not be confirmed.", refused.getErrorMessage());

        BillingServiceStandIn.recordPurchase("obreno.dictionary.en_travel", "payload");
        List<BillingServiceStandIn.Purchase> owned = BillingServiceStandIn.getPurchases();
        String signature = owned.get(owned.size() - 1).getSignature();
        assertEquals(200, ((PingResponse) run(new BuyDictionaryAction(purchase("EN_TRAVEL", signature)))).getState());
        assertTrue(server.owns(user, "EN_TRAVEL"));
        assertEquals("download", storeEntry("EN_TRAVEL").getAction());
    }

    @Test
    public void purchaseCheckListsTheDictionariesTheUserDoesNotOwn() throws Exception {
        buyFree();
        DictionariesRequest request = new DictionariesRequest();
        request.setUserName(user);
        request.setPassword("pw");
        request.setDictionaries(Arrays.asList(new Dictionary("EN_FIRST"), new Dictionary("EN_TRAVEL")));
        DictionariesResponse reply = run(new CheckPurchasesAction(request));
        assertEquals(1, reply.getDictionaries().size());
        assertEquals("EN_TRAVEL", reply.getDictionaries().get(0).getId());
    }

    @Test
    public void dictionaryDownloadPagesThroughAllRecordsAndStoresThem() throws Exception {
        buyFree();
        GetWordsRequest request = new GetWordsRequest();
        request.setUserName(user);
        request.setPassword("pw");
        request.setDeviceId(store.getDeviceId());
        request.setDictionaryId("EN_FIRST");
        PagedRecordsResponse reply = run(new GetDictionaryAction(request, storeEntry("EN_FIRST")));
        assertEquals("true", reply.getIsLast());
        // 19 records in pages of 15: the last word comes with the second page.
        assertEquals("brown", store.getWord("en_first_w16@" + user).firstWord);
        assertEquals(8, store.getWordsCountForGroup("en_first_g2@" + user));
    }

    @Test
    public void fileMapPagesThroughAllWords() throws Exception {
        buyFree();
        DictionaryRecordsRequest request = new DictionaryRecordsRequest();
        request.setUserName(user);
        request.setPassword("pw");
        request.setDeviceId(store.getDeviceId());
        request.setDictionaryId("EN_FIRST");
        FileMapResponse reply = run(new GetFileMapAction(request));
        assertEquals(16, reply.getRecords().size());
        Review last = reply.getRecords().get(15);
        assertEquals("EN_FIRST_W16", last.getId());
        assertEquals("EN_FIRST_A16", last.getItems().get(0).getLocalId());
    }

    @Test
    public void audioPackIsAZipOfSoundsEncryptedForTheDeviceAndAChecksumMismatchGivesNull() throws Exception {
        buyFree();
        AudioRequest request = new AudioRequest();
        request.setUserName(user);
        request.setPassword("pw");
        request.setDeviceId(store.getDeviceId());
        request.setAudioFileId(new String[]{"EN_FIRST_A01", "EN_FIRST_A16"});
        byte[] name = run(new GetAudioPackAction(request));
        File archive = new File(FileUtils.getTempDir(), new String(name));
        byte[] key = Arrays.copyOfRange(MessageDigest.getInstance("SHA-256")
                .digest(CryptoUtils.getEncryptionKey().getBytes()), 0, 16);
        byte[] sound = IOUtils.toByteArray(getClass().getClassLoader().getResourceAsStream("standin/audio/silence.mp3"));
        try (ZipFile zip = new ZipFile(archive)) {
            assertEquals(2, zip.size());
            assertArrayEquals(sound, CryptoUtils.decrypt(key, IOUtils.toByteArray(zip.getInputStream(zip.getEntry("EN_FIRST_A16")))));
        }

        server.failNextAudioChecksum();
        assertNull(run(new GetAudioPackAction(request)));
        assertNotEquals(HttpRequester.lastServerMd5, HttpRequester.lastComputedMd5);
        assertEquals(1, new File(FileUtils.getTempDir()).list().length);
    }

    @Test
    public void ownerLookupFillsAnEmptyOwnerWithTheBuyersLoginInLowerCase() throws Exception {
        buyFree();
        WordItem group = new WordItem("EN_FIRST@" + user, "English", null, "yes", "", "EN", "RU", "16", "yes", "1", "0", 0);
        store.insertGroup(group);
        run(new GetDictionaryOwnerAction(Arrays.asList(group)));
        assertEquals(user.toLowerCase(), store.getGroup(group.id).ownerLogin);
    }

    @Test
    public void messagesMarkedReadAreNotSentAgain() throws Exception {
        CredentialsRequest request = new CredentialsRequest();
        request.setUserName(user);
        request.setPassword("pw");
        List<Message2> messages = ((MessagesResponse) run(new GetMessagesAction(request))).getMessages();
        assertEquals(1, messages.size());
        MessageReadRequest read = new MessageReadRequest();
        read.setUserName(user);
        read.setPassword("pw");
        read.setMessageId(messages.get(0).getId());
        assertEquals(200, ((StatusResponse) run(new MessageReadAction(read))).getState());
        assertTrue(((MessagesResponse) run(new GetMessagesAction(request))).getMessages().isEmpty());
    }

    @Test
    public void supportMessageStatisticsAndMetricsReachTheServer() throws Exception {
        SendMessageRequest message = new SendMessageRequest();
        message.setUserName(user);
        message.setMessage("Hello from " + user);
        assertEquals(200, ((StatusResponse) run(new SendMessageAction(message))).getState());
        assertEquals("Hello from " + user, last(server.recorded("supportmessage")).get("message"));

        run(new LogStatAction(new LogStatRequest(App.getContext(), store.getDeviceId())));
        assertEquals(store.getDeviceId(), last(server.recorded("logstat")).get("DeviceId"));

        MetricsSender.send(2, "EN_FIRST");
        TestEnv.waitFor(() -> !server.recorded("metrics").isEmpty()
                && user.equals(last(server.recorded("metrics")).get("UserName")));
        assertEquals("2", last(server.recorded("metrics")).get("Code"));
    }

    @Test
    public void pendingErrorReportsAreSentAndClearedOneAfterAnother() throws Exception {
        for (String text : new String[]{"first " + user, "second " + user}) {
            ErrorReport report = new ErrorReport();
            report.setErrorMessage(text);
            PendingRequestStore.savePendingRequest(text, report);
        }
        File pending = App.getContext().getDir("ImageToSend", Context.MODE_PRIVATE);
        PendingRequestStore.sendPendingRequest();
        TestEnv.waitFor(() -> pending.list().length == 0);
        List<Object> sent = new ArrayList<>();
        for (Map<String, Object> report : server.recorded("errorreport"))
            sent.add(report.get("ErrorMessage"));
        assertTrue(sent.containsAll(Arrays.asList("first " + user, "second " + user)));
    }

    @Test
    public void syncWithAWrongPasswordReturnsTheServersStateAndMessage() throws Exception {
        BaseResponse reply = run(new SyncRequest(store, user, "wrong"));
        assertEquals(401, reply.getState());
        assertEquals("Wrong user name or password.", reply.getErrorMessage());
    }

    @Test
    public void serverDownGivesAFailure() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Prefs.putString2(ServerUrl.PREF_SERVER_URL, "http://127.0.0.1:" + port);
        GetStoreContentAction request = new GetStoreContentAction(new DeviceCredentialsRequest());
        request.setRetryPolicy(null);
        assertTrue(run(request) instanceof e);
    }
}
