package com.obreno.standin.server;

import com.android.vending.billing.BillingServiceStandIn;
import com.obreno.standin.server.Catalogue.DictionaryEntry;
import com.obreno.standin.server.Catalogue.PromoEntry;
import com.obreno.utils.CryptoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for the app's server, which cannot be had. A plain JDK HTTP server on 127.0.0.1 and a
 * port chosen at start answers the JSON that the app POSTs to its /actions/... paths (Jackson
 * 1.9, the keys of the app's web/model classes). Its data lives in memory, loaded from
 * standin/catalogue.json and standin/users.json: accounts, the store with its licence and promo
 * codes, purchases, word and file-map pages, audio packs encrypted for the requesting device, sync
 * tasks per user, server messages, and the reports the app sends. JSON replies are HTTP 200 with
 * the outcome in "State" (200 = ok) and the text for the user in "ErrorMessage"; the audio pack,
 * whose body is a zip with its MD5 in the Content-MD5 header, refuses with an HTTP error instead.
 * Licence and description pages are served under /pages/. A paid purchase counts only when
 * BillingServiceStandIn recorded it (the server runs in the app's JVM, under Robolectric).
 */
public class StandInServer {
    /** CryptoUtils.getEncryptionKey appends this to the lower-cased device id. */
    static final String KEY_SUFFIX = "YOUR_ENCRYPTION_KEY_SUFFIX";

    private interface Action {
        Object run(JsonNode request) throws Exception;
    }

    /** A request refused with an HTTP error state (used where the reply is not JSON). */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Account {
        String userName;
        String password;
        String email;
        String userId;
        String acceptedLicense;
        final Set<String> owned = new HashSet<>();
        final Set<String> readMessages = new HashSet<>();
    }

    private static class Message {
        String id;
        String to;
        String text;
        String sentTime;
    }

    private static class StoredTask {
        final long number;
        final String device;
        final JsonNode task;

        StoredTask(long number, String device, JsonNode task) {
            this.number = number;
            this.device = device;
            this.task = task;
        }
    }

    /** One sync run: the server's tasks handed to the device, and the tasks it sent. */
    private static class Transaction {
        String user;
        String device;
        List<JsonNode> toDevice;
        long lastNumber;
        final List<JsonNode> fromDevice = new ArrayList<>();
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Action> actions = new HashMap<>();
    private final Catalogue catalogue;
    /** By lower-cased user name. */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> recorded = new HashMap<>();
    private final Set<String> registeredPurchases = new HashSet<>();
    /** Sync tasks by lower-cased user name, numbered in the order they were committed. */
    private final Map<String, List<StoredTask>> tasks = new HashMap<>();
    /** Number of the last task handed to a device, by "user/device". */
    private final Map<String, Long> delivered = new HashMap<>();
    private final Map<String, Transaction> transactions = new HashMap<>();
    private long nextTaskNumber = 1;
    private int nextUserId = 1001;
    private int failingChecksums;
    private int truncatedArchives;
    /** By action path: {replies still to go before the replaced ones, replies to replace}. */
    private final Map<String, int[]> replaced = new HashMap<>();
    private final Map<String, Object> replacements = new HashMap<>();
    private HttpServer http;
    private ExecutorService executor;

    private StandInServer() throws IOException {
        catalogue = Catalogue.load(mapper);
        JsonNode users;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("standin/users.json")) {
            users = mapper.readTree(in);
        }
        for (JsonNode a : users.path("Accounts"))
            addAccount(text(a, "UserName"), text(a, "Password"), text(a, "Email"));
        for (JsonNode m : users.path("Messages")) {
            Message message = new Message();
            message.id = "M" + (messages.size() + 1);
            message.to = text(m, "To");
            message.text = text(m, "Text");
            message.sentTime = text(m, "SentTime");
            messages.add(message);
        }

        actions.put("/actions/register", this::register);
        actions.put("/actions/login", this::login);
        actions.put("/actions/forgotpwd", this::forgotPassword);
        actions.put("/actions/getdictionaryowner", this::dictionaryOwner);
        actions.put("/actions/getstorecontent", this::storeContent);
        actions.put("/actions/checkpurchases", this::checkPurchases);
        actions.put("/actions/acceptlicense", this::acceptLicense);
        actions.put("/actions/getdictionarydiscountprice", this::discountPrice);
        actions.put("/actions/buydictionary", this::buyDictionary);
        actions.put("/actions/getdictionary", request -> dictionaryPage(request, false));
        actions.put("/actions/getfilemap", request -> dictionaryPage(request, true));
        actions.put("/actions/getaudiopack", this::audioPack);
        actions.put("/actions/getmessages", this::messages);
        actions.put("/actions/messageread", this::messageRead);
        actions.put("/actions/sendmessage", this::supportMessage);
        actions.put("/actions/logstat", request -> record("logstat", request));
        actions.put("/actions/metrics", request -> record("metrics", request));
        actions.put("/actions/errorreport", request -> record("errorreport", request));
        actions.put("/actions/sync/begin", this::syncBegin);
        actions.put("/actions/sync/gettasks", this::syncGetTasks);
        actions.put("/actions/sync/sendtasks", this::syncSendTasks);
        actions.put("/actions/sync/commit", this::syncCommit);
    }

    /** Loads the data and starts serving on a free loopback port. */
    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.http.createContext("/actions/", server::serveAction);
        server.http.createContext("/pages/", server::servePage);
        server.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        });
        server.http.setExecutor(server.executor);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** E.g. "http://127.0.0.1:41234"; the app's "server_url" setting takes this. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---- what the tests inspect ----

    /**
     * The requests recorded under a kind: "mail" (password reset mails: To, UserName, Text),
     * "metrics", "errorreport", "logstat", "supportmessage" (the request's JSON keys).
     */
    public synchronized List<Map<String, Object>> recorded(String kind) {
        List<Map<String, Object>> list = recorded.get(kind);
        return list == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(list);
    }

    public synchronized boolean owns(String userName, String dictionaryId) {
        Account account = accounts.get(key(userName));
        return account != null && account.owned.contains(dictionaryId.toUpperCase(Locale.ROOT));
    }

    /** The licence version the user accepted, or null. */
    public synchronized String acceptedLicense(String userName) {
        Account account = accounts.get(key(userName));
        return account == null ? null : account.acceptedLicense;
    }

    /** The user's committed sync tasks (the Task JSON keys), oldest first. */
    public synchronized List<Map<String, Object>> syncedTasks(String userName) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        if (tasks.containsKey(key(userName)))
            for (StoredTask stored : tasks.get(key(userName)))
                list.add(asMap(stored.task));
        return list;
    }

    /** The next audio pack goes out with a Content-MD5 that does not match its body (each call one more pack). */
    public synchronized void failNextAudioChecksum() {
        failingChecksums++;
    }

    /** The next audio pack goes out cut to half its length, with the MD5 of what is sent (each call one more pack). */
    public synchronized void truncateNextAudioArchive() {
        truncatedArchives++;
    }

    /** After the given number of further replies to an action, the next ones (times) are this reply instead (null: a JSON null). */
    public synchronized void replaceReply(String action, int after, int times, Object reply) {
        replaced.put(action, new int[]{after, times});
        replacements.put(action, reply);
    }

    /** Sets the version the store lists for a dictionary (a new edition on the server). */
    public synchronized void setDictionaryVersion(String dictionaryId, String version) {
        catalogue.dictionary(dictionaryId).Version = version;
    }

    // ---- HTTP ----

    private void serveAction(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Action action = actions.get(path);
            if (action == null || !"POST".equals(exchange.getRequestMethod())) {
                sendJson(exchange, 404, reply(404, "No such action: " + path));
                return;
            }
            JsonNode request;
            try {
                request = mapper.readTree(exchange.getRequestBody());
            } catch (JsonProcessingException e) {
                request = null;
            }
            if (request == null || !request.isObject()) {
                sendJson(exchange, 400, reply(400, "The request is not a JSON object."));
                return;
            }
            Object result;
            boolean breakChecksum;
            synchronized (this) {
                result = action.run(request);
                int[] left = replaced.get(path);
                if (left != null && left[0]-- <= 0 && left[1]-- > 0)
                    result = replacements.get(path);
                if (result instanceof byte[] && truncatedArchives > 0) {
                    truncatedArchives--;
                    result = Arrays.copyOf((byte[]) result, ((byte[]) result).length / 2);
                }
                breakChecksum = result instanceof byte[] && failingChecksums > 0;
                if (breakChecksum)
                    failingChecksums--;
            }
            if (result instanceof byte[]) {
                byte[] zip = (byte[]) result;
                byte[] summed = breakChecksum ? Arrays.copyOf(zip, zip.length + 1) : zip;
                exchange.getResponseHeaders().set("Content-MD5", md5(summed));
                send(exchange, 200, "application/zip", zip);
            } else {
                sendJson(exchange, 200, result);
            }
        } catch (Refusal e) {
            sendJson(exchange, e.status, reply(e.status, e.getMessage()));
        } catch (Exception e) {
            sendJson(exchange, 500, reply(500, "Server error: " + e));
        } finally {
            exchange.close();
        }
    }

    private void servePage(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/pages/".length());
            InputStream in = name.matches("[\\w.-]+\\.html")
                    ? getClass().getClassLoader().getResourceAsStream("standin/pages/" + name) : null;
            if (in == null) {
                send(exchange, 404, "text/plain; charset=utf-8", "No such page".getBytes(StandardCharsets.UTF_8));
                return;
            }
            try {
                send(exchange, 200, "text/html; charset=utf-8", IOUtils.toByteArray(in));
            } finally {
                in.close();
            }
        } finally {
            exchange.close();
        }
    }

    private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", mapper.writeValueAsBytes(body));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // ---- helpers ----

    private static Map<String, Object> reply(int state, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("State", state);
        reply.put("ErrorMessage", message);
        return reply;
    }

    private static Map<String, Object> ok() {
        return reply(200, "");
    }

    private static Map<String, Object> wrongLogin() {
        return reply(401, "Wrong user name or password.");
    }

    private static String text(JsonNode node, String key) {
        JsonNode value = node.get(key);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String key(String userName) {
        return userName == null ? "" : userName.trim().toLowerCase(Locale.ROOT);
    }

    private Map<String, Object> asMap(JsonNode node) throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, Object> map = mapper.treeToValue(node, Map.class);
        return map;
    }

    /** Puts records [from, from + quantity) of the list under the key, and IsLast. */
    private static Map<String, Object> page(Map<String, Object> reply, String key, List<?> all,
                                            int from, int quantity) {
        from = Math.min(Math.max(0, from), all.size());
        int to = quantity > 0 ? Math.min(all.size(), from + quantity) : all.size();
        reply.put("IsLast", String.valueOf(to == all.size()));
        reply.put(key, new ArrayList<>(all.subList(from, to)));
        return reply;
    }

    private Map<String, Object> record(String kind, Map<String, Object> entry) {
        if (!recorded.containsKey(kind))
            recorded.put(kind, new ArrayList<Map<String, Object>>());
        recorded.get(kind).add(entry);
        return ok();
    }

    private Map<String, Object> record(String kind, JsonNode request) throws IOException {
        return record(kind, asMap(request));
    }

    private Account addAccount(String userName, String password, String email) {
        Account account = new Account();
        account.userName = userName;
        account.password = password;
        account.email = email;
        account.userId = String.valueOf(nextUserId++);
        accounts.put(key(userName), account);
        return account;
    }

    /** The account named by the request's UserName whose Password matches, or null. */
    private Account account(JsonNode request) {
        Account account = accounts.get(key(text(request, "UserName")));
        return account != null && account.password.equals(text(request, "Password")) ? account : null;
    }

    private Account accountByEmail(String email) {
        for (Account account : accounts.values())
            if (account.email != null && email != null && account.email.equalsIgnoreCase(email.trim()))
                return account;
        return null;
    }

    // ---- accounts ----

    private Object register(JsonNode request) {
        String userName = text(request, "UserName");
        String password = text(request, "Password");
        String email = text(request, "Email");
        if (isEmpty(userName) || isEmpty(password))
            return reply(400, "Enter a user name and a password.");
        if (accounts.containsKey(key(userName)))
            return reply(409, "This user name is taken.");
        if (!isEmpty(email) && accountByEmail(email) != null)
            return reply(409, "This e-mail address is already registered.");
        Account account = addAccount(userName.trim(), password, isEmpty(email) ? null : email.trim());
        Map<String, Object> reply = ok();
        reply.put("UserId", account.userId);
        return reply;
    }

    private Object login(JsonNode request) {
        Account account = account(request);
        if (account == null)
            return wrongLogin();
        Map<String, Object> reply = ok();
        reply.put("UserId", account.userId);
        return reply;
    }

    /** Sets a new password and mails it to the account's address. */
    private Object forgotPassword(JsonNode request) {
        Account account = accountByEmail(text(request, "Email"));
        if (account == null)
            return reply(404, "No account uses this e-mail address.");
        account.password = UUID.randomUUID().toString().substring(0, 8);
        Map<String, Object> mail = new LinkedHashMap<>();
        mail.put("To", account.email);
        mail.put("UserName", account.userName);
        mail.put("Text", "Your new password for " + account.userName + " is " + account.password);
        return record("mail", mail);
    }

    /**
     * A bought copy "<store id>@<login>" belongs to that login when it bought the dictionary;
     * any other id to the user whose synced tasks created it.
     */
    private Object dictionaryOwner(JsonNode request) {
        String id = text(request, "DictionaryId");
        String owner = null;
        int at = id == null ? -1 : id.indexOf('@');
        if (at >= 0) {
            Account account = accounts.get(key(id.substring(at + 1)));
            DictionaryEntry d = catalogue.dictionary(id.substring(0, at));
            if (account != null && d != null && account.owned.contains(d.Id))
                owner = account.userName;
        } else if (id != null) {
            for (Map.Entry<String, List<StoredTask>> entry : tasks.entrySet())
                for (StoredTask stored : entry.getValue())
                    if (id.equalsIgnoreCase(text(stored.task, "Id")) && "insert".equalsIgnoreCase(text(stored.task, "Command"))
                            && stored.task.path("ObjType").asInt() != 1)
                        owner = accounts.get(entry.getKey()).userName;
        }
        if (owner == null)
            return reply(404, "No owner is known for this dictionary.");
        Map<String, Object> reply = ok();
        reply.put("UserId", owner);
        return reply;
    }

    // ---- store and purchases ----

    private Object storeContent(JsonNode request) {
        Account account = null;
        if (!isEmpty(text(request, "UserName"))) {
            account = account(request);
            if (account == null)
                return wrongLogin();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (DictionaryEntry d : catalogue.Dictionaries) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("Id", d.Id);
            p.put("Name", d.Name);
            p.put("ShortDescription", d.ShortDescription);
            p.put("DescriptionUrl", baseUrl() + "/pages/" + d.DescriptionPage);
            p.put("FirstLanguage", d.FirstLanguage);
            p.put("SecondLanguage", d.SecondLanguage);
            p.put("WordCount", String.valueOf(Catalogue.words(d).size()));
            p.put("HasAudio", catalogue.hasAudio(d) ? "yes" : "no");
            p.put("Version", d.Version);
            p.put("Action", account != null && account.owned.contains(d.Id) ? "download" : "buy");
            p.put("Price", d.Price);
            p.put("GooglePlayId", d.GooglePlayId);
            p.put("AudioSize", catalogue.audioSize(d));
            list.add(p);
        }
        PromoEntry promo = catalogue.currentPromo();
        Map<String, Object> reply = ok();
        reply.put("Dictionaries", list);
        reply.put("Discount", promo == null ? "" : promo.Discount);
        reply.put("LicenseUrl", baseUrl() + "/pages/" + catalogue.LicensePage);
        reply.put("LicenseVersion", catalogue.LicenseVersion);
        reply.put("PromoCode", promo == null ? "" : promo.Code);
        return reply;
    }

    /** Lists those of the device's bought dictionaries that the user does not own. */
    private Object checkPurchases(JsonNode request) {
        Account account = account(request);
        if (account == null)
            return wrongLogin();
        List<Map<String, Object>> notOwned = new ArrayList<>();
        for (JsonNode entry : request.path("Dictionaries")) {
            String id = entry.has("Id") ? text(entry, "Id") : text(entry, "id");
            DictionaryEntry d = id == null ? null : catalogue.dictionary(id);
            if (id != null && (d == null || !account.owned.contains(d.Id))) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("Id", id);
                notOwned.add(item);
            }
        }
        Map<String, Object> reply = ok();
        reply.put("Dictionaries", notOwned);
        return reply;
    }

    private Object acceptLicense(JsonNode request) {
        Account account = account(request);
        if (account == null)
            return wrongLogin();
        if (!catalogue.LicenseVersion.equals(text(request, "Version")))
            return reply(409, "The licence has changed; please read it again.");
        account.acceptedLicense = catalogue.LicenseVersion;
        return ok();
    }

    private Object discountPrice(JsonNode request) {
        Account account = account(request);
        if (account == null)
            return wrongLogin();
        DictionaryEntry d = catalogue.dictionary(text(request, "DictionaryId"));
        if (d == null)
            return reply(404, "No such dictionary.");
        String code = text(request, "PromoCode");
        PromoEntry promo = isEmpty(code) ? null : catalogue.promo(code);
        if (promo == null)
            return reply(404, "This promo code is not valid.");
        String price = Catalogue.price(d, promo);
        Map<String, Object> reply = ok();
        reply.put("GooglePlayKey", Catalogue.isFree(price) ? "" : Catalogue.sku(d, promo));
        reply.put("Price", price);
        reply.put("AppStoreKey", "");
        return reply;
    }

    /**
     * Free (or free with the promo code): granted. Paid: registered only when the billing
     * stand-in recorded a purchase of the dictionary's product (the promo's product with a promo
     * code) whose signature is the request's Token. 211: already bought; 218: not confirmed.
     */
    private Object buyDictionary(JsonNode request) {
        Account account = account(request);
        if (account == null)
            return wrongLogin();
        DictionaryEntry d = catalogue.dictionary(text(request, "DictionaryId"));
        if (d == null)
            return reply(404, "No such dictionary.");
        String code = text(request, "promoCode");
        PromoEntry promo = isEmpty(code) ? null : catalogue.promo(code);
        if (!isEmpty(code) && promo == null)
            return reply(404, "This promo code is not valid.");
        if (Catalogue.isFree(Catalogue.price(d, promo))) {
            account.owned.add(d.Id);
            return ok();
        }
        if (account.owned.contains(d.Id))
            return reply(211, "This dictionary is already bought.");
        String token = text(request, "Token");
        if (isEmpty(token) || !BillingServiceStandIn.isRecordedPurchase(token, Catalogue.sku(d, promo)))
            return reply(218, "The purchase could not be confirmed.");
        if (!registeredPurchases.add(token))
            return reply(218, "This purchase is registered to another account.");
        account.owned.add(d.Id);
        return ok();
    }

    /** Word records (getdictionary) or the file map (getfilemap) of a bought dictionary, a page at a time. */
    private Object dictionaryPage(JsonNode request, boolean fileMap) {
        Account account = account(request);
        if (account == null)
            return wrongLogin();
        DictionaryEntry d = catalogue.dictionary(text(request, "DictionaryId"));
        if (d == null)
            return reply(404, "No such dictionary.");
        if (!account.owned.contains(d.Id))
            return reply(403, "This dictionary has not been bought.");
        List<Map<String, Object>> all = fileMap ? Catalogue.reviews(d) : Catalogue.records(d);
        return page(ok(), "Records", all, request.path("RecordsObtained").asInt(), request.path("GetQuantity").asInt());
    }

    /** A zip with one entry per requested sound id, each encrypted for the requesting device. */
    private Object audioPack(JsonNode request) throws Exception {
        Account account = account(request);
        if (account == null)
            throw new Refusal(401, "Wrong user name or password.");
        String device = text(request, "DeviceId");
        if (isEmpty(device))
            throw new Refusal(400, "The device is not known.");
        byte[] key = Arrays.copyOfRange(MessageDigest.getInstance("SHA-256")
                .digest((device.toLowerCase() + KEY_SUFFIX).getBytes()), 0, 16);
        Set<String> done = new HashSet<>();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (JsonNode node : request.path("AudioFileId")) {
                String id = node.asText();
                DictionaryEntry d = catalogue.dictionaryOfSound(id);
                if (d == null || !account.owned.contains(d.Id))
                    throw new Refusal(403, "The sound " + id + " is not in a bought dictionary.");
                if (!done.add(id))
                    continue;
                out.putNextEntry(new ZipEntry(id));
                out.write(CryptoUtils.encrypt(key, catalogue.sound()));
                out.closeEntry();
            }
        }
        return zip.toByteArray();
    }

    // ---- messages ----

    private boolean isFor(Message message, Account account) {
        return "*".equals(message.to) || key(message.to).equals(key(account.userName));
    }

    /** The user's messages not yet marked read. */
    private Object messages(JsonNode request) {
        Account account = account(request);
        if (account == null)
            return wrongLogin();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Message message : messages)
            if (isFor(message, account) && !account.readMessages.contains(message.id)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("Id", message.id);
                m.put("Text", message.text);
                m.put("SentTime", message.sentTime);
                list.add(m);
            }
        Map<String, Object> reply = ok();
        reply.put("Messages", list);
        return reply;
    }

    private Object messageRead(JsonNode request) {
        Account account = account(request);
        if (account == null)
            return wrongLogin();
        for (Message message : messages)
            if (message.id.equals(text(request, "MessageId")) && isFor(message, account)) {
                account.readMessages.add(message.id);
                return ok();
            }
        return reply(404, "No such message.");
    }

    private Object supportMessage(JsonNode request) throws IOException {
        if (isEmpty(text(request, "message")))
            return reply(400, "The message is empty.");
        return record("supportmessage", request);
    }

    // ---- sync ----
    // begin opens a transaction; gettasks hands the device, page by page, the user's tasks that
    // other devices committed since its last sync; sendtasks takes the device's own tasks; commit
    // stores them for the other devices and remembers what this device has received.

    private Transaction transaction(JsonNode request, Account account) {
        Transaction transaction = transactions.get(text(request, "TranId"));
        return transaction != null && transaction.user.equals(key(account.userName)) ? transaction : null;
    }

    private static Map<String, Object> lostTransaction() {
        return reply(404, "The synchronisation was interrupted; please start it again.");
    }

    private Object syncBegin(JsonNode request) {
        Account account = account(request);
        if (account == null)
            return wrongLogin();
        Transaction transaction = new Transaction();
        transaction.user = key(account.userName);
        String id = UUID.randomUUID().toString();
        transactions.put(id, transaction);
        Map<String, Object> reply = ok();
        reply.put("TranId", id);
        return reply;
    }

    private Object syncGetTasks(JsonNode request) {
        Account account = account(request);
        if (account == null)
            return wrongLogin();
        Transaction transaction = transaction(request, account);
        if (transaction == null)
            return lostTransaction();
        String device = text(request, "DeviceId");
        if (isEmpty(device))
            return reply(400, "The device is not known.");
        if (transaction.device == null) {
            transaction.device = device;
            Long seen = delivered.get(transaction.user + "/" + device);
            transaction.toDevice = new ArrayList<>();
            if (tasks.containsKey(transaction.user))
                for (StoredTask stored : tasks.get(transaction.user))
                    if ((seen == null || stored.number > seen) && !device.equals(stored.device))
                        transaction.toDevice.add(stored.task);
            transaction.lastNumber = nextTaskNumber - 1;
        } else if (!transaction.device.equals(device)) {
            return reply(409, "This synchronisation belongs to another device.");
        }
        Map<String, Object> reply = ok();
        reply.put("TranId", text(request, "TranId"));
        return page(reply, "TasksBunch", transaction.toDevice, request.path("TasksObtained").asInt(),
                request.path("GetQuantity").asInt());
    }

    private Object syncSendTasks(JsonNode request) {
        Account account = account(request);
        if (account == null)
            return wrongLogin();
        Transaction transaction = transaction(request, account);
        if (transaction == null)
            return lostTransaction();
        for (JsonNode task : request.path("TasksBunch"))
            transaction.fromDevice.add(task);
        Map<String, Object> reply = ok();
        reply.put("TranId", text(request, "TranId"));
        return reply;
    }

    private Object syncCommit(JsonNode request) {
        Account account = account(request);
        if (account == null)
            return wrongLogin();
        Transaction transaction = transaction(request, account);
        if (transaction == null)
            return lostTransaction();
        transactions.remove(text(request, "TranId"));
        if (transaction.device != null)
            delivered.put(transaction.user + "/" + transaction.device, transaction.lastNumber);
        if (!tasks.containsKey(transaction.user))
            tasks.put(transaction.user, new ArrayList<StoredTask>());
        for (JsonNode task : transaction.fromDevice)
            tasks.get(transaction.user).add(new StoredTask(nextTaskNumber++, transaction.device, task));
        Map<String, Object> reply = ok();
        reply.put("TranId", text(request, "TranId"));
        return reply;
    }
}
