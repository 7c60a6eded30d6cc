/*
 * Sends the dictionary store's server requests through one static RoboSpice SpiceManager and
 * handles each result in its own listener class. Every listener updates the shared in-memory store
 * list and pushes it to the current ItemsCallback screen through notifyDictionaries. Buying starts
 * at startPurchaseFlow, which goes through the licence request to a free buy or a Google Play
 * purchase; Google results come back through onResults, attemptBuyModic and BuyDictionaryListener.
 * Audio goes from downloadAudio to a file map request, then onAudioListLoaded, then a chain of
 * audio pack requests of at most 200 ids, each unzipped by UnzipTask. obtainInstance must run
 * first, since it starts the SpiceManager and creates the instance that the listeners reach
 * through getInstance.
 */
package com.obreno.web;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.Dictionary;
import com.obreno.dictionary.ItemId;
import com.obreno.dictionary.Package;
import com.obreno.ui.activity.BaseActivity;
import com.obreno.ui.activity.Dialog3Activity;
import com.obreno.ui.dictionary.DictionaryInfoFragment;
import com.obreno.ui.dictionary.DownloadAudioDialog;
import com.obreno.ui.widget.CircleProgressDownloadingAudio;
import com.obreno.utils.App;
import com.obreno.utils.AppSettings;
import com.obreno.utils.CredentialsListener;
import com.obreno.utils.CrashReporter;
import com.obreno.utils.DisplayUtils;
import com.obreno.utils.FileUtils;
import com.obreno.utils.ItemsCallback;
import com.obreno.utils.ListResultListener;
import com.obreno.utils.MetricsSender;
import com.obreno.utils.Refreshable;
import com.obreno.utils.StringUtils;
import com.obreno.utils.ToastHelper;
import com.obreno.utils.billing.BillingHelper;
import com.obreno.utils.billing.DictionaryEntry;
import com.obreno.web.action.AcceptLicenseAction;
import com.obreno.web.action.BuyDictionaryAction;
import com.obreno.web.action.CheckPurchasesAction;
import com.obreno.web.action.GetAudioPackAction;
import com.obreno.web.action.GetDictionaryAction;
import com.obreno.web.action.GetDictionaryDiscountPriceAction;
import com.obreno.web.action.GetFileMapAction;
import com.obreno.web.action.GetStoreContentAction;
import com.obreno.web.model.AudioRequest;
import com.obreno.web.model.BaseResponse;
import com.obreno.web.model.DeviceCredentialsRequest;
import com.obreno.web.model.DictionariesRequest;
import com.obreno.web.model.DictionariesResponse;
import com.obreno.web.model.DictionaryDiscountRequest;
import com.obreno.web.model.DictionaryRecordsRequest;
import com.obreno.web.model.FileMapResponse;
import com.obreno.web.model.GetWordsRequest;
import com.obreno.web.model.PriceResponse;
import com.obreno.web.model.ProgressResponse;
import com.obreno.web.model.SignInRequest;
import com.obreno.web.model.StoreContentResponse;
import com.obreno.web.model.VersionedLoginRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Sends the store requests (store content, licence, purchases, dictionary and audio downloads)
 * and passes the results to the current store screen.
 */
public class StoreInternetManager implements ListResultListener {

    /**
     * Must be set through setAudioPackListener before a store fetch or audio download finishes.
     * The store and audio paths call refresh on it without a null check.
     */
    private static Refreshable audioPackListener;
    /**
     * Last toast shown by showToast, kept so that the next call can cancel it before showing a new
     * one.
     */
    Toast toast;
    /**
     * Null until the first successful store fetch, which replaces the whole list. findDictionary
     * and downloadDictionary iterate it without a null check, so they need a fetched store.
     */
    private ArrayList<Package> dictionaries = null; // list of current dictionaries being checked in the STORE

    /**
     * Created once in obtainInstance; getInstance returns null until then.
     */
    private static StoreInternetManager instance = null;

    /**
     * Static and overwritten by every obtainInstance and setActivity call, so the latest screen
     * gets all callbacks. It is cast to Activity for billing and in notifyDictionaries, so the
     * object passed must also be an Activity.
     */
    private static ItemsCallback activity = null;

    /**
     * Started once, with the application context, on the first obtainInstance call; executeRequest
     * relies on that start having happened.
     */
    private static final SpiceManager spiceManager = new SpiceManager(JsonSpiceService.class);
    /**
     * licenseVersion and licenseUrl come from the last successful store response.
     * startPurchaseFlow and LicenseListener parse licenseVersion as an int, so a store fetch has
     * to finish before a purchase starts.
     */
    private static String licenseVersion;
    private static String licenseUrl;
    /**
     * Private and read only in onResults. onResults sets it, and notifyDictionaries clears it.
     */
    private static boolean loadingInProgress = false;
    /**
     * Set to true by every failure callback. notifyDictionaries also sets it to whether the list
     * it was given is null.
     */
    public static boolean networkError = false;
    /**
     * True from fetchStore until GetStoreListener gets either callback.
     */
    public static boolean storeLoading = false;
    /**
     * promoCode and discount start empty and are replaced on each successful store fetch.
     */
    private static String promoCode = "";
    private static String discount = "";

    public static String getPromoCode() {
        return promoCode;
    }
    /**
     * DurationInMillis.ALWAYS_EXPIRED makes any cached result count as stale, so each call goes to
     * the network. Callers that can have several calls at once pass System.currentTimeMillis() as
     * the key so that the keys differ.
     */
    private void executeRequest(SpringAndroidSpiceRequest request,
                                String cacheKey, RequestListener listener) {
        Log.i(getClass().getSimpleName(), "### Выполнение запроса. - " + cacheKey);
        spiceManager.execute(request, cacheKey, DurationInMillis.ALWAYS_EXPIRED, listener);
    }

    public static void setAudioPackListener(Refreshable refreshable) {
        audioPackListener = refreshable;
    }

    /**
     * Writes the same static slot as obtainInstance; whichever call came last receives the
     * callbacks.
     */
    public static void setActivity(ItemsCallback act) {
        activity = act;
    }

    // ------------------------------------------------------------
    // Это все запросы к серверу
    // ------------------------------------------------------------

    private void requestLicense(VersionedLoginRequest request) {
        // The fixed key "getlicense" is also used by requestDiscountPrice.
        executeRequest(new AcceptLicenseAction(request), "getlicense", new LicenseListener());
    }

    /**
     * Uses the Google purchase token as the cache key. The listener gets the dictionary id and the
     * purchase entry so it can apply the purchase and open the dictionary afterwards.
     */
    private void requestPurchaseModicDictionary(SignInRequest request, DictionaryEntry purchaseInfo) {
        executeRequest(new BuyDictionaryAction(request), purchaseInfo.getPurchaseToken(),
            new BuyDictionaryListener(request.getDictionaryId(), purchaseInfo));
    }

    /**
     * The depth counter is raised before the lookup, and BuyFreeDictionaryListener lowers it in
     * both callbacks. If the id is not in the current list, nothing is marked and no request goes
     * out.
     */
    private void requestBuyFreeDictionary(SignInRequest buyDictRequest, String dictId) {
        Log.d("StoreInternetRM", "executeBuyDictionaryRequest");
        DictionaryStore.incrementDepth();
        Package dict = findDictionaryById(dictId);
        if (dict != null) {
            dict.setDownloading(true);
            notifyDictionaries(dictionaries);
            executeRequest(new BuyDictionaryAction(buyDictRequest), dictId, new BuyFreeDictionaryListener(dict));
        }
    }

    /**
     * Disabling the dictionary marks the audio chain as running:
     * AudioDownloadListener.downloadAudioPack asks for the next batch only while isEnabled is
     * false. Anything that re-enables the entry ends the chain when the current pack returns.
     */
    private void requestAudioPack(AudioRequest audioRequest, Package dict, boolean lastPack,
                                  View progressView, List<String> audioClinks, int position,
                                  int attemptCount) {
        dict.setEnabled(false);
        executeRequest(new GetAudioPackAction(audioRequest),
            String.valueOf(System.currentTimeMillis()),
            new AudioDownloadListener(dict, lastPack, progressView, audioClinks, position, attemptCount));
    }

    /**
     * Shares the "getlicense" key with requestLicense. PurchaseLicenseListener reports the result
     * to callback through onPromoPrice.
     */
    private void requestDiscountPrice(DictionaryDiscountRequest dictDiscountRequest,
                                      CredentialsListener callback) {
        executeRequest(new GetDictionaryDiscountPriceAction(dictDiscountRequest),
            "getlicense", new PurchaseLicenseListener(callback));
    }

    /**
     * For each store entry whose id matches a bought entry, compares the two versions as ints and
     * sets the audioPlaying flag when the bought copy is older. For example, bought "3" against
     * store "4" sets the flag, and "4" against "4" does not. A non-numeric version throws
     * NumberFormatException, which GetStoreListener's catch turns into notifyDictionaries(null).
     */
    private void markUpdatedDictionaries(List<Package> storeDictionaries, ArrayList<Package> boughtDictionaries) {
        for (int i = 0; i < storeDictionaries.size(); i++) {
            for (int j = 0; j < boughtDictionaries.size(); j++) {
                if (storeDictionaries.get(i).getId().equals(boughtDictionaries.get(j).getId())) {
                    int boughtDictVersion = Integer.valueOf(boughtDictionaries.get(j).getVersion());
                    int currentDictVersion = Integer.valueOf(storeDictionaries.get(i).getVersion());
                    if(boughtDictVersion < currentDictVersion) {
                        storeDictionaries.get(i).setAudioPlaying(true);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------
    // end of requests
    // ------------------------------------------------------------

    public synchronized static StoreInternetManager obtainInstance(ItemsCallback act) {

        // Makes sure a BillingHelper exists before anything else, passing whatever instance holds
        // at this moment.
        if (BillingHelper.instance == null) {
            BillingHelper.getInstance(App.getContext(), instance);
        }

        // The callback target is replaced on every call, even when the singleton already exists.
        activity = act;

        // Only the first call starts the SpiceManager and builds the singleton; later calls just
        // swap the activity.
        if (instance == null) {

            spiceManager.start(App.getContext());
            BillingHelper.getInstance(App.getContext(), instance);
            instance = new StoreInternetManager();
        }

        return instance;
    }

    public static String getDiscount() {
        return discount;
    }

    /**
     * Clears the downloading flag of the matching dictionary and notifies the store screen.
     */
    private void refreshDictionary(Package dictionary) {
        // Returns without notifying when the list is missing or empty, when the argument is null,
        // or when the first entry has no id. Otherwise it clears downloading on every entry with a
        // matching id and notifies even if nothing matched.
        if (dictionaries == null || dictionary == null
            || dictionaries.size() <= 0 || dictionaries.get(0).getId() == null) {
            return;
        }

        for (int i = 0; i < dictionaries.size(); i++) {
            if (dictionaries.get(i).getId().equals(dictionary.getId())) {
                dictionaries.get(i).setDownloading(false);
            }
        }

        notifyDictionaries(dictionaries);
    }

    public static String getLicenseVersion() {
        return licenseVersion;
    }

    public static String getLicenseUrl() {
        return licenseUrl;
    }

    /**
     * Listeners call this to reach the same object they belong to. It is null only before the
     * first obtainInstance.
     */
    public static StoreInternetManager getInstance() {
        return instance;
    }

    public static void clearCache() {
        BillingHelper.getInstance(App.getContext(), instance).clear();
    }

    /**
     * Linear search by Google Play id that returns the first match, or null when nothing matches.
     * It needs a fetched list and a non-null Google Play id on each entry passed before the match.
     */
    public Package findDictionary(String GooglePlayId) {

        Package mDict = null;

        for (Package dict : dictionaries) {
            if (dict.getGooglePlayId().equals(GooglePlayId)) {
                mDict = dict;
                break;
            }
        }

        return mDict;
    }

    /**
     * Every purchaseDictionary, checkPurchases and applyPurchase call in this class is preceded by
     * clearing App.initialized. The empty last argument is the payload used when there is no promo
     * code.
     */
    public void buyDictionaryOnGoogle(Package dictionary) {

        Log.d("StoreInternetRM", "attemptBuyDictionaryOnGoogle");
        App.initialized = false;

        BillingHelper.getInstance(App.getContext(), instance).purchaseDictionary(
            dictionary.getGooglePlayId(), dictionary.getId(), (Activity) activity, "");
    }

    /**
     * Starts downloading the audio of the given dictionary.
     *
     * @param dictionary selected dictionary
     */
    public void downloadAudio(Package dictionary, View progressView) {

        // A file map request followed by batched audio packs.
        DictionaryRecordsRequest dictionaryRequest = new DictionaryRecordsRequest();
        // Credentials are read here without a null check, so the user must be signed in.
        AppSettings.Credentials credentials = AppSettings.getCredentials();

        dictionaryRequest.setUserName(credentials.getLogin());
        dictionaryRequest.setPassword(credentials.getPassword());
        dictionaryRequest.setDeviceId(DictionaryStore.getInstance().getDeviceId());
        dictionaryRequest.setDictionaryId(dictionary.getId());

        // Resets the stored progress to the count of audio files already on disk, so the progress
        // views start from what is really saved.
        DictionaryStore.getInstance().setDownloadedWordsCount(dictionary.getId(),
            DictionaryStore.getInstance().countDownloadedAudioWords(dictionary.getId()));

        sendStartDownloadRequest(dictionaryRequest, dictionary, progressView);
    }

    /**
     * Starts downloading the words of the given dictionary.
     *
     * @param dictionary selected dictionary
     */
    public void downloadDictionary(Package dictionary, boolean autoOpen) {

        // Marks every entry with the same id as downloading and notifies the screen once per
        // match, before the request is sent.
        DictionaryInfoFragment.infoShown = false;

        for (Package subDictionary : dictionaries) {
            if (dictionary.getId().equals(subDictionary.getId())) {
                subDictionary.setDownloading(true);
                notifyDictionaries(dictionaries);
            }
        }

        GetWordsRequest request = new GetWordsRequest();

        AppSettings.Credentials credentials = AppSettings.getCredentials();
        request.setUserName(credentials.getLogin());
        request.setPassword(credentials.getPassword());
        request.setDeviceId(DictionaryStore.getInstance().getDeviceId());
        request.setDictionaryId(dictionary.getId());

        sendDownloadRequest(request, dictionary, autoOpen);
    }

    /**
     * Requests the discounted price of a dictionary for a promo code.
     *
     * @param callback - receives the google play key, the price and the dictionary id
     * @param dictionaryId
     * @param promoCode
     */
    public void buyWithPromoCode(CredentialsListener callback, String dictionaryId, String promoCode) {
        // The dictionary id is stored in PurchaseInfo before the request, and
        // PurchaseLicenseListener reads it back when it calls callback.
        DictionaryDiscountRequest request = new DictionaryDiscountRequest();
        request.setUserName(AppSettings.getCredentials().getLogin());
        request.setPassword(AppSettings.getCredentials().getPassword());
        request.setDictionaryId(dictionaryId);
        request.setPromoCode(promoCode);

        PurchaseInfo.setDictionaryId(dictionaryId);
        requestDiscountPrice(request, callback);
    }

    /**
     * Uses a timestamp key so that each purchase check is a separate request.
     */
    protected void requestDictionaries(DictionariesRequest dictionariesRequest) {
        executeRequest(new CheckPurchasesAction(dictionariesRequest),
            String.valueOf(System.currentTimeMillis()),
            new DictionariesListListener());
    }

    /**
     * Raises the depth counter; DownloadDictionaryListener lowers it in both callbacks. The Google
     * Play id is the cache key.
     */
    protected void sendDownloadRequest(GetWordsRequest request, Package dictionary, boolean autoOpen) {
        DictionaryStore.incrementDepth();

        GetDictionaryAction action = new GetDictionaryAction(request, dictionary);
        executeRequest(action, dictionary.getGooglePlayId(), new DownloadDictionaryListener(action, dictionary, autoOpen));
    }

    protected void sendStartDownloadRequest(DictionaryRecordsRequest request,
                                            final Package dictionary, View progressView) {

        // Switches the stop/start child of the stored progress view to the stop icon. Only direct
        // children are searched and the first match wins, and the progress view must be a
        // ViewGroup for the casts to work.
        if (dictionary.getProgressView() != null) {
            for (int i = 0; i < ((ViewGroup) dictionary.getProgressView()).getChildCount(); i++) {
                View child = ((ViewGroup) dictionary.getProgressView()).getChildAt(i);

                if (child.getId() == R.id.stop_start_download) {
                    ImageView stopStartDownload = ((ImageView) child);
                    if (stopStartDownload != null)
                        stopStartDownload.setImageResource(R.drawable.icon_stop_download);
                    break;
                }
            }
        }

        // The file map request is keyed by dictionary id. progressView is passed through to
        // onAudioListLoaded.
        GetFileMapAction action = new GetFileMapAction(request);

        executeRequest(action, dictionary.getId(), new DictionaryRecordsListener(action, dictionary, progressView));
    }

    public void requestDictionaryList() {

        // create dictionaries request and perform it
        DictionariesRequest dictionariesRequest = new DictionariesRequest();
        AppSettings.Credentials credentials = AppSettings.getCredentials();
        dictionariesRequest.setUserName(credentials.getLogin());
        dictionariesRequest.setPassword(credentials.getPassword());
        dictionariesRequest.setDeviceId(DictionaryStore.getInstance().getDeviceId());
        // Copies the bought list. When it is empty the method returns early, so no request goes
        // out and onItemsLoaded is not called from this path.
        ArrayList<Dictionary> userBoughtArray = new ArrayList<>(DictionaryStore.getInstance().getBoughtDictionaries());
        if (userBoughtArray == null || userBoughtArray.size() == 0) {
            return;
        }
        dictionariesRequest.setDictionaries(userBoughtArray);

        requestDictionaries(dictionariesRequest);
    }

    // ------------------------------------------------------------
    //       Это успешно отработанные запросы
    // ------------------------------------------------------------
    private class PurchaseLicenseListener implements RequestListener<PriceResponse> {

        /**
         * Receives onPromoPrice with either the Google Play key, price and dictionary id, or three
         * nulls on any failure.
         */
        CredentialsListener callback;

        PurchaseLicenseListener(CredentialsListener mCallback) {
            callback = mCallback;
        }

        /**
         * Sends null straight to the screen, bypassing notifyDictionaries, and never calls
         * callback. A caller waiting on onPromoPrice gets nothing after a network failure.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            activity.onItemsLoaded(null);
            networkError = true;
            Toast.makeText(App.getContext(), R.string.some_problem_with_network, Toast.LENGTH_LONG).show();
        }

        /**
         * A null response counts as a failure and yields three nulls. Here, as in every listener
         * below, state 200 together with an empty error message is the only success case.
         */
        @Override
        public void onRequestSuccess(PriceResponse priceResponse) {

            if (priceResponse == null) {
                callback.onPromoPrice(null, null, null);
                return;
            }

            if (priceResponse.getState() == 200) {
                if (DisplayUtils.isEmptyMessage(priceResponse.getErrorMessage())) {

                    // The Google Play key from the response is stored first, and the local store
                    // entry is looked up by that key.
                    PurchaseInfo.setGooglePlayKey(priceResponse.getGooglePlayKey());
                    Package dictionary = findDictionary(priceResponse.getGooglePlayKey());

                    if (dictionary != null) {
                        ArrayList<Package> updatedDictionaries = new ArrayList<>();
                        updatedDictionaries.add(dictionary);
                        App.initialized = false;
                        // checkPurchases is handed a one-element list, and element 0 of its result
                        // is read, so it must return at least one entry.
                        updatedDictionaries = BillingHelper.getInstance(App.getContext(), instance).checkPurchases(updatedDictionaries);
                        Package dic = updatedDictionaries.get(0);
                        PurchaseInfo.setPrice(dic.getPrice());
                    }

                    // Overwrites the price set just above, so callback always gets the server
                    // price from priceResponse.
                    PurchaseInfo.setPrice(priceResponse.getPrice());

                    callback.onPromoPrice(PurchaseInfo.getGooglePlayKey(),
                        PurchaseInfo.getPrice(),
                        PurchaseInfo.getDictionaryId());

                }
                else {
                    callback.onPromoPrice(null, null, null);
                    Toast.makeText(App.getContext(), priceResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                callback.onPromoPrice(null, null, null);
                Toast.makeText(App.getContext(), priceResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class DictionariesListListener implements RequestListener<DictionariesResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Only flags the error and shows a toast; the screen is not notified.
            networkError = true;
            Toast.makeText(App.getContext(), R.string.some_problem_with_network, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(DictionariesResponse dictionariesResponse) {
            // A null response is dropped without any notification.
            if (dictionariesResponse == null) {
                return;
            }

            if (dictionariesResponse.getState() == 200) {
                if (DisplayUtils.isEmptyMessage(dictionariesResponse.getErrorMessage())) {

                    // The server returns the ids of the dictionaries no longer bought; they are
                    // deleted locally.
                    ArrayList<String> ids = new ArrayList<>();
                    for(ItemId item : dictionariesResponse.getDictionaries()) {
                        ids.add(item.getId());
                    }
                    DictionaryStore.deleteDictionaries(ids);
                    // The list passed is the current store list, not the response.
                    if (activity != null) {
                        // Calls onItemsLoaded directly, bypassing notifyDictionaries, so
                        // networkError and loadingInProgress stay unchanged.
                        activity.onItemsLoaded(dictionaries);
                    }
                }
                else {
                    Toast.makeText(App.getContext(), dictionariesResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(App.getContext(), dictionariesResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class LicenseListener implements RequestListener<ProgressResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Passing null makes notifyDictionaries set networkError again and hands the screen a
            // null list.
            networkError = true;
            notifyDictionaries(null);
            Toast.makeText(App.getContext(), R.string.some_problem_with_network, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(ProgressResponse response) {
            // A null response is treated like a failure: the screen gets null.
            if (response == null) {
                notifyDictionaries(null);
                return;
            }

            if (response.getState() == 200) {
                if (DisplayUtils.isEmptyMessage(response.getErrorMessage())) {

                    // Saves the licence version taken from the last store fetch, then redraws the
                    // list before going on with the purchase.
                    AppSettings.saveLicenseAgreementVersion(Integer.valueOf(getLicenseVersion()));
                    notifyDictionaries(dictionaries);

                    // The dictionary to buy comes from the static state of DictionaryInfoFragment;
                    // nothing is bought when it is null.
                    Package dictionary = DictionaryInfoFragment.getDictionary();
                    if (dictionary == null) {
                        return;
                    }

                    Log.d("StoreInternetRM", "dictionary price is " + dictionary.getPrice());
                    // "Free" is the exact price string "0,00". Any other form, for example "0.00",
                    // goes down the paid path. The branches match those in startPurchaseFlow: free
                    // buy, plain Google purchase, or Google purchase carrying the promo text as
                    // payload.
                    if (dictionary.getPrice().equals("0,00")) {
                        Log.d("StoreInternetRM", "attemptBuyFreeDictionaryInModicRequest");
                        buyFreeDictionary(dictionary.getId());
                    }
                    else if (DictionaryInfoFragment.getPromoText().length() == 0) {
                        Log.d("StoreInternetRM", "attemptBuyDictionaryOnGoogle");
                        buyDictionaryOnGoogle(dictionary);
                    }
                    else {
                        Log.d("StoreInternetRM", "e - attemptBuyDictionaryOnGoogle");
                        buyDictionaryOnGoogleWithPayload(DictionaryInfoFragment.promoCode, dictionary.getId(),
                            DictionaryInfoFragment.getPromoText());
                    }

                }
                else {
                    notifyDictionaries(null);
                    Toast.makeText(App.getContext(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                notifyDictionaries(null);
                Toast.makeText(App.getContext(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Handles the file map response and starts the audio chain through onAudioListLoaded.
     */
    private class DictionaryRecordsListener implements RequestListener<BaseResponse> {

        GetFileMapAction request;
        Package dictionary;
        View progressView;

        public DictionaryRecordsListener(GetFileMapAction request, Package dictionary, View progressView) {
            this.request = request;
            this.dictionary = dictionary;
            this.progressView = progressView;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {

            // The entry is looked up in the current list, which a store fetch may have replaced
            // since the request began, and is returned to idle. Progress is then written back from
            // the files on disk.
            networkError = true;

            Package subDictionary = findDictionaryById(dictionary.getId());
            subDictionary.setEnabled(true);
            subDictionary.setDownloading(false);

            notifyDictionaries(null);
            Toast.makeText(App.getContext(), R.string.some_problem_with_network, Toast.LENGTH_LONG).show();
            audioPackListener.refresh();
            DictionaryStore.getInstance().setDownloadedWordsCount(subDictionary.getId(),
                DictionaryStore.getInstance().countDownloadedAudioWords(subDictionary.getId()));
        }

        @Override
        public void onRequestSuccess(BaseResponse baseResponse) {
            if (baseResponse == null) {
                return;
            }

            if (baseResponse.getState() == 200) {

                if (DisplayUtils.isEmptyMessage(baseResponse.getErrorMessage())) {

                    // Records are stored only when the dictionary has none yet, so a later
                    // download of the same entry reuses the first file map.
                    if (dictionary.getReviews() == null) {
                        dictionary.setReviews(((FileMapResponse) baseResponse).getRecords());
                    }

                    notifyDictionaries(getDictionaries());

                    // The ids handed to onAudioListLoaded are those DictionaryStore returns for
                    // the stored records. That list becomes the pending list the audio chain
                    // shrinks.
                    List<String> clinks = DictionaryStore.getInstance().getAudioToDownload(dictionary.getReviews());
                    onAudioListLoaded(clinks, dictionary, progressView);

                } else {
                    Toast.makeText(App.getContext(), baseResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(App.getContext(), baseResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class DownloadDictionaryListener implements RequestListener<BaseResponse> {

        GetDictionaryAction request;
        Package dictionary;
        boolean autoOpen;

        public DownloadDictionaryListener(GetDictionaryAction request, Package dictionary, boolean autoOpen) {
            this.request = request;
            this.dictionary = dictionary;
            this.autoOpen = autoOpen;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The depth is lowered and the store fetched again, so the list reflects the server
            // after the failed download.
            networkError = true;
            DictionaryStore.decrementDepth();
            dictionary.setDownloading(false);
            refreshDictionary(dictionary);
            Toast.makeText(App.getContext(), R.string.some_problem_with_network, Toast.LENGTH_LONG).show();

            fetchStore(false);
        }

        @Override
        public void onRequestSuccess(BaseResponse baseResponse) {
            // The depth is lowered, the entry refreshed and the store re-fetched before the
            // response is checked. This happens for null and error responses too.
            DictionaryStore.decrementDepth();
            refreshDictionary(dictionary);
            fetchStore(false);

            if (baseResponse == null) {
                return;
            }

            if (baseResponse.getState() == 200) {

                if (DisplayUtils.isEmptyMessage(baseResponse.getErrorMessage())) {

                    // The progress view is shown again and the entry re-enabled, so the audio
                    // controls are usable.
                    if (dictionary.getProgressView() != null)
                        dictionary.getProgressView().setVisibility(View.VISIBLE);
                    dictionary.setEnabled(true);

                    // The last part of the message is dropped when the audio size is the string
                    // "0".
                    StringBuilder builder = new StringBuilder()
                        .append(App.getContext().getString(R.string.msg_dictionary_downloaded1))
                        .append(" ")
                        .append(dictionary.getName())
                        .append(" ")
                        .append(App.getContext().getString(R.string.msg_dictionary_downloaded2))
                        .append(" ")
                        .append((dictionary.getAudioSize().equals("0")) ? "" : App.getContext().getString(R.string.msg_dictionary_downloaded3));

                    Toast.makeText(App.getContext(), builder.toString(), Toast.LENGTH_LONG).show();

                    // continue with the audio download right away
                    if (autoOpen) {
                        // With autoOpen the entry is disabled before downloadAudio, the same
                        // running mark that requestAudioPack sets. The dictionary's own progress
                        // view is passed on.
                        dictionary.setEnabled(false);
                        notifyDictionaries(getDictionaries());
                        getInstance().downloadAudio(dictionary, dictionary.getProgressView());
                    }
                }
                else {
                    Toast.makeText(App.getContext(), baseResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(App.getContext(), baseResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class BuyDictionaryListener implements RequestListener<BaseResponse> {

        private String dictionaryId;
        private DictionaryEntry purchaseInfo;

        public BuyDictionaryListener(String dictionaryId, DictionaryEntry purchaseInfo) {
            this.dictionaryId = dictionaryId;
            this.purchaseInfo = purchaseInfo;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Clears downloading only when the id is still in the current list. The screen gets
            // null.
            networkError = true;
            Package mDictionary = findDictionaryById(dictionaryId);
            if (mDictionary != null) mDictionary.setDownloading(false);

            notifyDictionaries(null);
            Toast.makeText(App.getContext(), R.string.some_problem_with_network, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(BaseResponse baseResponse) {
            Log.d("StoreInternetRM", "BuyDictionaryRequestListener - Success");
            // A null response leaves the entry's downloading flag as it was and sends null to the
            // screen.
            if (baseResponse == null) {
                notifyDictionaries(null);
                return;
            }

            // Whatever the state, the entry's downloading flag is cleared first. States other than
            // 211, 218 and 200 do nothing further.
            refreshDictionary(findDictionaryById(dictionaryId));

            // For state 211 the purchase is applied to billing and the store fetched again. The
            // dictionary then opens through openDictionary with autoOpen true, if it is still in
            // the list.
            if (baseResponse.getState() == 211) {

                App.initialized = false;

                BillingHelper.getInstance(App.getContext(), instance).applyPurchase(purchaseInfo);

                fetchStore(false);
                if (purchaseInfo != null) {
                    String dictIdFromGoogle = "";
                    try {
                        String originalJson = purchaseInfo.getPayload();
                        int first = originalJson.indexOf("@");
                        dictIdFromGoogle = originalJson.substring(0, first);

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (findDictionaryById(dictionaryId) != null) {

                        getInstance().openDictionary(dictionaryId, false, null, true);
                    }
                }

            }
            else if (baseResponse.getState() == 218) {
                // State 218 is sent to CrashReporter with that fixed message and shown to the
                // user. Nothing is applied or opened.
                CrashReporter.reportCrash(null, null, "INVALID DEVELOPER PAYLOAD 218 ", false);

                Toast.makeText(App.getContext(), baseResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
                Package mDictionary = findDictionaryById(dictionaryId);
                if (mDictionary != null) {
                    mDictionary.setDownloading(false);
                }
            }
            else if (baseResponse.getState() == 200) {

                // State 200 with no error message shows the purchased toast, applies the purchase
                // and opens the dictionary, without fetching the store again.
                if (DisplayUtils.isEmptyMessage(baseResponse.getErrorMessage())) {
                    Toast.makeText(App.getContext(), R.string.msg_dictionary_successfully_purchased, Toast.LENGTH_SHORT).show();
                    App.initialized = false;
                    BillingHelper.getInstance(App.getContext(), instance).applyPurchase(purchaseInfo);

                    if (purchaseInfo != null) {
                        String dictIdFromGoogle = "";
                        try {
                            String originalJson = purchaseInfo.getPayload();
                            int first = originalJson.indexOf("@");
                            dictIdFromGoogle = originalJson.substring(0, first);

                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (findDictionaryById(dictionaryId) != null) {
                            getInstance().openDictionary(dictionaryId, false, null, true);
                        }
                    }
                }
                else {
                    Toast.makeText(App.getContext(), baseResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private class GetStoreListener implements RequestListener<StoreContentResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // storeLoading is cleared in both callbacks, so it never stays set after a fetch ends.
            storeLoading = false;
            networkError = true;
            notifyDictionaries(null);
            Toast.makeText(App.getContext(), R.string.some_problem_with_network, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(StoreContentResponse storeResponse) {
            Log.d("StoreInternetRM", "GetStoreRequestListener - Success");
            storeLoading = false;
            if (storeResponse == null || !(storeResponse instanceof StoreContentResponse)) {
                notifyDictionaries(null);
                return;
            }

            if (storeResponse.getState() == 200) {

                if (DisplayUtils.isEmptyMessage(storeResponse.getErrorMessage())) {

                    try {
                        // The licence, promo and discount statics are assigned before the steps
                        // that can throw, so they keep the new values even when the catch below
                        // runs.
                        licenseUrl = storeResponse.getLicenseUrl();
                        licenseVersion = storeResponse.getLicenseVersion();
                        promoCode = storeResponse.getPromoCode();
                        discount = storeResponse.getDiscount();

                        // keep the previous dictionaries to carry over their state
                        ArrayList<Package> oldDictionaries = null;
                        if (dictionaries != null) {
                            oldDictionaries = new ArrayList<>(dictionaries);
                        }

                        App.initialized = false;
                        // The new list is whatever checkPurchases returns for a copy of the
                        // server's entries; it replaces the old list completely.
                        dictionaries = BillingHelper.getInstance(App.getContext(), instance).checkPurchases(
                            new ArrayList<>(storeResponse.getDictionaries()));

                        // carry download state and views over to the new dictionaries
                        if (oldDictionaries != null) {
                            for (int i = 0; i < oldDictionaries.size(); i++) {
                                for (int j = 0; j < dictionaries.size(); j++) {

                                    // Matching is by id. Downloading is only ever set to true
                                    // here, never cleared. Enabled state, audio progress views,
                                    // progress view and position are copied from the old entry, so
                                    // a fetch in the middle of a download keeps its UI attached.
                                    if (dictionaries.get(j).getId().equals(oldDictionaries.get(i).getId())) {
                                        if (oldDictionaries.get(i).isDownloading()) {
                                            dictionaries.get(j).setDownloading(true);
                                        }
                                        dictionaries.get(j).setEnabled(oldDictionaries.get(i).isEnabled());

                                        if (oldDictionaries.get(i).getAudioProgressViews() != null) {
                                            for (CircleProgressDownloadingAudio audioProgressView : oldDictionaries.get(i).getAudioProgressViews()) {
                                                dictionaries.get(j).addAudioProgressViewCapped(audioProgressView);
                                            }
                                        }
                                        if (oldDictionaries.get(i).getProgressView() != null) {
                                            dictionaries.get(j).setProgressView(oldDictionaries.get(i).getProgressView());
                                        }
                                        dictionaries.get(j).setPosition(oldDictionaries.get(i).getPosition());
                                    }
                                }
                            }
                        }

                        // A non-numeric licence version throws here. The catch below then sends
                        // null to the screen after the list has already been replaced.
                        AppSettings.setCurrentLicenseVersion(Integer.valueOf(storeResponse.getLicenseVersion()));

                        ArrayList<Package> mBoughtDictionariesList = new ArrayList<>(DictionaryStore.getInstance().getBoughtDictionaryVersions());

                        markUpdatedDictionaries(dictionaries, mBoughtDictionariesList);

                        notifyDictionaries(dictionaries);
                        // The entries are re-marked against the locally bought versions before the
                        // screen and the audio listener are told about the new list.
                        audioPackListener.refresh();
                    } catch (Exception e) {
                        notifyDictionaries(null);
                    }
                }
                else {

                    Toast.makeText(App.getContext(), storeResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(App.getContext(), storeResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class BuyFreeDictionaryListener implements RequestListener<BaseResponse> {

        Package dictionary;

        public BuyFreeDictionaryListener(Package dictionary) {
            this.dictionary = dictionary;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The depth raised in requestBuyFreeDictionary is lowered in both callbacks.
            networkError = true;

            dictionary.setDownloading(false);
            notifyDictionaries(null);
            Toast.makeText(App.getContext(), R.string.some_problem_with_network, Toast.LENGTH_LONG).show();

            DictionaryStore.decrementDepth();
        }

        @Override
        public void onRequestSuccess(BaseResponse baseResponse) {

            Log.d("StoreInternetRM", "BuyFreeDictionaryRequestListener - Success");
            // Depth, downloading flag and screen are restored before the response is checked, so
            // they are reset for null and error responses too.
            DictionaryStore.decrementDepth();
            dictionary.setDownloading(false);
            refreshDictionary(dictionary);

            if (baseResponse == null) {
                notifyDictionaries(null);
                return;
            }

            if (baseResponse.getState() == 200) {

                if (DisplayUtils.isEmptyMessage(baseResponse.getErrorMessage())) {

                    Toast.makeText(App.getContext(), R.string.msg_dictionary_successfully_purchased, Toast.LENGTH_SHORT).show();
                    if (dictionary != null) {
                        // A successful free buy opens the dictionary through openDictionary with
                        // autoOpen true.
                        getInstance().openDictionary(dictionary.getId(), false, null, true);
                    }
                }
                else {
                    Toast.makeText(App.getContext(), baseResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                notifyDictionaries(null);
                Toast.makeText(App.getContext(), baseResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Unzips a downloaded pack on a background thread, then deletes the temp archive on the UI
     * thread whether or not unzipping worked.
     */
    class UnzipTask extends AsyncTask<Void, Void, Void> {
        private AudioDownloadListener listener;
        private String tempArchiveName;

        UnzipTask(AudioDownloadListener listener, String tempArchiveName) {
            this.tempArchiveName = tempArchiveName;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            listener.saveAudioFromZip(tempArchiveName);

            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);

            // The path is built the same way as in saveAudioFromZip: the temp dir with the archive
            // name appended.
            String tempArchivePath = FileUtils.getTempDir() + tempArchiveName;
            File archiveFile = new File(tempArchivePath);
            archiveFile.delete();
        }
    }

    /**
     * Handles one audio pack. It reads the archive's entries, asks for the next batch, then
     * unzips. pendingAudioIds is the same list object passed from listener to listener, so each
     * batch shrinks it for the next.
     */
    public class AudioDownloadListener implements RequestListener<byte[]> {

        Package dictionary;
        boolean lastPack;
        View view;
        List<String> pendingAudioIds;
        int position;
        /**
         * Count of consecutive failed packs. It is passed to the next listener, raised on each
         * failure and reset to 0 after a readable archive.
         */
        int retryCount = 0;

        public AudioDownloadListener(Package dictionary, boolean lastPack, View view,
                                     List<String> pendingAudioIds, int position, int retryCount) {
            this.dictionary = dictionary;
            this.lastPack = lastPack;
            this.view = view;
            this.pendingAudioIds = pendingAudioIds;
            this.position = position;
            this.retryCount = retryCount;
        }

        /**
         * Decides between going on and stopping. isEnabled false means the chain is running.
         * Re-enabled means it stops: the listener is refreshed, progress resynced, a metric sent
         * and the depth lowered.
         */
        private void downloadAudioPack(String archive, boolean unzippingFailed, ArrayList<String> downloadedIds) {

            if (!dictionary.isEnabled()) {
                // Looks up the entry again because a store fetch may have replaced the object with
                // one that carries the same id.
                dictionary = StoreInternetManager.this.findDictionaryById(dictionary.getId());
                // next batch needed
                Log.d("StoreInternetRM",
                    String.format("Temp archive %s count %s", archive, (downloadedIds == null) ? "null" : downloadedIds.size()));

                AppSettings.Credentials credentials = AppSettings.getCredentials();
                AudioRequest audioRequest = new AudioRequest();
                audioRequest.setUserName(credentials.getLogin());
                audioRequest.setPassword(credentials.getPassword());
                audioRequest.setDeviceId(DictionaryStore.getInstance().getDeviceId());

                // remove downloaded clinks from new list
                if (!unzippingFailed) {
                    // Archive entry names are treated as audio ids and removed from the pending
                    // list. After a failed pack nothing is removed, so the same batch is requested
                    // again.
                    pendingAudioIds.removeAll(downloadedIds);
                }

                // нельзя отправить больше 200 кусков за один запрос
                if (pendingAudioIds.size() > 0) {

                    // Example with 450 pending: the batch is 200 ids and nextIsLast is false. If
                    // all 200 arrive, 250 remain and the next batch is again 200. Then 50 remain
                    // and nextIsLast is true. With 0 pending no request is sent.
                    int countAudiosInPackage = pendingAudioIds.size() > 200 ? 200 : pendingAudioIds.size();
                    audioRequest.setAudioFileId(pendingAudioIds.subList(0,countAudiosInPackage).toArray(new String[0]));

                    boolean nextIsLast = !(pendingAudioIds.size() > 200);
                    Log.d("StoreInternetRM", "executeGetAudioPackRequest");
                    requestAudioPack(audioRequest, dictionary, nextIsLast, view, pendingAudioIds, position, retryCount);
                }
            }
            else {
                // When the chain stops, the listener is refreshed, progress is saved from the
                // files on disk and the depth is lowered.
                audioPackListener.refresh();
                DictionaryStore.getInstance().setDownloadedWordsCount(dictionary.getId(),
                    DictionaryStore.getInstance().countDownloadedAudioWords(dictionary.getId()));
                MetricsSender.send(3, dictionary.getId());
                DictionaryStore.decrementDepth();
                return;
            }

            // The next request goes out before this archive is unzipped, so download and unzip
            // overlap. A failed pack has no archive to unzip.
            if (!unzippingFailed) {
                new UnzipTask(this, archive).execute();
            }

            // Once nothing is pending, progress is saved from the disk count. The UnzipTask just
            // started may still be writing files.
            if (pendingAudioIds.size() <= 0) {
                DictionaryStore.getInstance().setDownloadedWordsCount(dictionary.getId(),
                    DictionaryStore.getInstance().countDownloadedAudioWords(dictionary.getId()));
            }
        }

        /**
         * Returns the archive's entry names, or null on any error. On an error the stream is
         * closed and the archive deleted, and only a failed delete lowers the depth and reports a
         * crash.
         */
        private ArrayList<String> readArchiveEntries(String temp) {
            ArrayList<String> downloadedIds = null, tempDownloaded;
            ZipInputStream zStream = null;

            try {
                tempDownloaded = new ArrayList<String>();
                // The argument is an archive name; the temp dir is prepended here and in the catch
                // below.
                temp = FileUtils.getTempDir() + temp;
                FileInputStream fileStream = new FileInputStream(temp);
                zStream = new ZipInputStream(fileStream);

                ZipEntry zEntry = null;
                while ((zEntry = zStream.getNextEntry()) != null) {
                    tempDownloaded.add(zEntry.getName());
                }
                zStream.close();

                downloadedIds = tempDownloaded;
            }
            catch (Exception e) {

                // A corrupt archive is closed and deleted. Only a failed delete lowers the depth and
                // sends a report.
                IOUtils.closeQuietly(zStream);
                File f = new File(temp);
                if (!f.delete()) {
                    DictionaryStore.decrementDepth();

                    String userLogin = "";
                    if (AppSettings.hasSavedCredentials())
                        userLogin = AppSettings.getCredentials().getLogin();
                    String deviceID = DictionaryStore.getInstance().getDeviceId();

                    PackageManager pm = App.getContext().getPackageManager();
                    String appVersion = "";
                    String deviceType = "";
                    String androidOsVesionNumberString = "";
                    try {
                        appVersion = pm.getPackageInfo(App.getContext().getPackageName(), 0).versionName;
                        deviceType = Build.MODEL;
                        androidOsVesionNumberString = Build.VERSION.RELEASE;
                    }
                    catch (PackageManager.NameNotFoundException exception) {}

                    String message = "Не удалось удалить поврежденный архив dictId=<"
                        + dictionary.getId()
                        + "> UserLogin: <" + userLogin + "> AppVersion: <"
                        + appVersion + "> DeviceId: <" + deviceID + "> OsVersion: android OS " + androidOsVesionNumberString +
                        " DeviceType: <" + deviceType + "> ";
                    App.getErrorHandler();
                    CrashReporter.reportCrash(null, null,
                        message, true);
                }

            }

            return downloadedIds;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {

            // A failed pack ends the chain. Re-enabling the entry, lowering the depth and
            // resyncing progress from disk leave the dictionary ready for a new attempt.
            networkError = true;

            Toast.makeText(App.getContext(), R.string.some_problem_with_network, Toast.LENGTH_LONG).show();
            dictionary.setDownloading(false);
            dictionary.setEnabled(true);

            notifyDictionaries(null);
            DictionaryStore.decrementDepth();
            audioPackListener.refresh();
            DictionaryStore.getInstance().setDownloadedWordsCount(dictionary.getId(),
                DictionaryStore.getInstance().countDownloadedAudioWords(dictionary.getId()));
        }

        /**
         * Built with the no-argument Handler constructor, so it runs on the looper of the thread
         * that creates this listener. saveAudioFromZip posts to it from the UnzipTask background
         * thread.
         */
        public Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int currentPosition = msg.getData().getInt("COUNT");

                // what 1 carries the running file count for the progress circles; what 2 reports
                // that all audio is on disk.
                if (msg.what == 1) {
                    for (CircleProgressDownloadingAudio audioProgressView : dictionary.getAudioProgressViews()) {
                        if (audioProgressView != null)
                            audioProgressView.setCurrentDownloadedWordsCount(currentPosition);
                    }
                }
                else if (msg.what == 2) {

                    // The toast is shown only when a progress view is attached. The depth is
                    // lowered and the dictionary re-enabled either way.
                    DictionaryStore.decrementDepth();
                    if (dictionary.getProgressView() != null) {

                        dictionary.getProgressView().setVisibility(View.GONE);

                        String message = App.getContext().getString(R.string.msg_dictionary_audio_downloaded1)
                            + " "
                            + dictionary.getName()
                            + " "
                            + App.getContext().getString(R.string.msg_dictionary_audio_downloaded2);

                        showToast(message);
                    }

                    // The entry is re-enabled, so the downloadAudioPack call for any pack still in
                    // flight stops the chain.
                    dictionary.setEnabled(true);

                    MetricsSender.send(2, dictionary.getId());
                }
            }
        };

        /**
         * Splits the entry name on '/' or '\' and reports whether any segment is exactly "..". For
         * example "A/../B.MP3" gives true, while "..B.MP3" and "A/B.MP3" give false.
         */
        private boolean hasParentReference(String entryName) {
            for (String segment : entryName.split("[/\\\\]")) {
                if (segment.equals("..")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Entries are walked with a ZipInputStream and their bytes read through a ZipFile opened
         * on the same path. Each saved file adds one to the stored count and posts a what-1
         * message. For example, a stored count of 40 becomes 41 after the first entry.
         */
        public void saveAudioFromZip(String tempArchiveName) {
            ZipInputStream zStream = null;
            ZipFile zipFile = null;
            try {
                String archivePath = FileUtils.getTempDir() + tempArchiveName;
                FileInputStream fileStream = new FileInputStream(archivePath);
                zStream = new ZipInputStream(fileStream);

                zipFile = new ZipFile(archivePath);
                ZipEntry zEntry = null;

                while ((zEntry = zStream.getNextEntry()) != null) {
                    // The name is upper-cased before the ".." check and is used both as the file
                    // name and as the third argument to saveBytesToFile.
                    String name = zEntry.getName().toUpperCase();
                    if (hasParentReference(name)) {
                        Log.w("StoreInternetRM", "Skipping archive entry " + name);
                        continue;
                    }
                    InputStream inputStream = zipFile.getInputStream(zEntry);
                    byte[] content = IOUtils.toByteArray(inputStream);
                    inputStream.close();
                    FileUtils.saveBytesToFile(name, content, name);

                    int currentPosition = DictionaryStore.getInstance().getDictionaryDownloadedWordsCount(dictionary.getId()) + 1;
                    dictionary.setPosition(currentPosition);

                    DictionaryStore.getInstance().setDownloadedWordsCount(dictionary.getId(), currentPosition);

                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("COUNT", currentPosition);
                    msg.what = 1;
                    msg.setData(bundle);

                    progressHandler.sendMessage(msg);
                }

                zStream.close();
            } catch (Exception e) {
                Log.e("StoreInternetRM", "SaveAudioFilesFromZip unzip exception", e);

                // Any error while saving lowers the depth and sends a crash report with the login,
                // device id, app version, OS version and model. Files already written stay on
                // disk.
                DictionaryStore.decrementDepth();

                String userLogin = "";
                if (AppSettings.hasSavedCredentials())
                    userLogin = AppSettings.getCredentials().getLogin();
                String deviceID = DictionaryStore.getInstance().getDeviceId();

                PackageManager pm = App.getContext().getPackageManager();
                String appVersion = "";
                String deviceType = "";
                String androidOsVersionString = "";
                try {
                    appVersion = pm.getPackageInfo(App.getContext().getPackageName(), 0).versionName;
                    deviceType = Build.MODEL;
                    androidOsVersionString = Build.VERSION.RELEASE;
                }
                catch (PackageManager.NameNotFoundException exception) {}

                String message = "Ошибка сохранения аудио из архива dictId=<"
                    + dictionary.getId()
                    + "> UserLogin: <" + userLogin + "> AppVersion: <"
                    + appVersion + "> DeviceId: <" + deviceID + "> OsVersion: android OS " + androidOsVersionString +
                    " DeviceType: <" + deviceType + "> ";
                App.getErrorHandler();
                CrashReporter.reportCrash(null, null,
                    message, true);
            } finally {
                IOUtils.closeQuietly(zStream);
                IOUtils.closeQuietly(zipFile);
            }

            // Runs even after an error. When the disk count equals the total, a what-2 message and
            // the final position are sent. For example, with a word count of "1500" the COUNT is
            // 1500 and the stored count becomes 1500.
            if(DictionaryStore.getInstance().countDownloadedAudioWords(dictionary.getId()) ==
                DictionaryStore.getInstance().getTotalAudioWordsCount(dictionary.getId())) {
                int dictionarySize = Integer.parseInt(dictionary.getWordCount());

                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("COUNT", dictionarySize);

                msg.setData(bundle);
                msg.what = 2;

                progressHandler.sendMessage(msg);

                dictionary.setPosition(dictionarySize);
                DictionaryStore.getInstance().setDownloadedWordsCount(dictionary.getId(), dictionarySize);
            }
        }

        /**
         * A null response counts as a failed batch, as does an archive that cannot be read. A
         * non-null one names the archive saved in the temp dir.
         */
        @Override
        public void onRequestSuccess(byte[] response) {

            String downloadedArchive = null;
            ArrayList<String> downloadedIds = null;
            boolean unzippingFailed = true;

            if (response == null) {
                // Gives up when retryCount is above 5. Otherwise the same batch is requested again
                // with the count raised by one.
                if (retryCount > 5) {
                    try {
                        ToastHelper.showRepeatingToast(App.getContext().getString(R.string.msg_bad_m5), 5L);
                        DictionaryStore.decrementDepth();

                        String userLogin = "";
                        String userId = "";
                        if (AppSettings.hasSavedCredentials()) {
                            userId = AppSettings.getCredentials().getUserId();
                            userLogin = AppSettings.getCredentials().getLogin();
                        }
                        String deviceID = DictionaryStore.getInstance().getDeviceId();

                        PackageManager pm = App.getContext().getPackageManager();
                        String appVersion = "";
                        int appVersionCode = 0;
                        String deviceType = "";
                        String androidOsVesionNumberString = "";
                        String deviceManufacturer = "";
                        try {
                            PackageInfo pInfo = pm.getPackageInfo(App.getContext().getPackageName(), 0);
                            appVersion = pInfo.versionName;
                            appVersionCode = pInfo.versionCode;
                            deviceManufacturer = Build.MANUFACTURER;
                            deviceType = Build.MODEL;
                            androidOsVesionNumberString = Build.VERSION.RELEASE;
                        }
                        catch (PackageManager.NameNotFoundException exception) {}

                        // The report includes the computed and server MD5 values kept in
                        // HttpRequester, plus the dictionary id, login and device details.
                        String message = "Не совпал рассчитанный MD5: <"
                            + HttpRequester.lastComputedMd5
                            + "> и серверный MD5: <"
                            + HttpRequester.lastServerMd5 + ">. "
                            + " dictId=<" + dictionary.getId()
                            + "> UserLogin: <" + userLogin + "> AppVersion: <"
                            + appVersion + "> DeviceId: <" + deviceID + "> OsVersion: android OS " + androidOsVesionNumberString +
                            " DeviceType: <" + deviceType + "> ";
                        App.getErrorHandler();
                        CrashReporter.reportCrash(null, null,
                            message, true);

                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        // The finally block resets the entry, screen, listener and progress even
                        // if building or sending the report throws.
                        dictionary.setDownloading(false);
                        dictionary.setEnabled(true);

                        notifyDictionaries(dictionaries);
                        audioPackListener.refresh();
                        DictionaryStore.getInstance().setDownloadedWordsCount(dictionary.getId(),
                            DictionaryStore.getInstance().countDownloadedAudioWords(dictionary.getId()));
                    }
                }
                else {
                    retryCount++;
                    // The null archive and unzippingFailed true keep the pending list unchanged,
                    // so the same first batch is sent again with the raised count.
                    downloadAudioPack(null, true, new ArrayList<String>());
                }
            }
            else {
                // The response bytes are decoded with the platform charset as the name of the
                // archive saved in the temp dir.
                downloadedArchive = new String(response);
                downloadedIds = readArchiveEntries(downloadedArchive);
                unzippingFailed = (downloadedIds == null);
                // A bad archive counts as a failed batch, like no data; a good one resets the
                // retry count.
                if (unzippingFailed) {
                    // Re-entering with null sends an unreadable archive through the same retry
                    // path as a missing response; readArchiveEntries has already deleted the file.
                    onRequestSuccess(null);
                    return;
                }
                retryCount = 0;
                downloadAudioPack(downloadedArchive, unzippingFailed, downloadedIds);
            }
        }
    }

    /**
     * Static holder shared by buyWithPromoCode and PurchaseLicenseListener. A later promo request
     * overwrites the values of an earlier one.
     */
    public static class PurchaseInfo {
        static String dictionaryId;
        static String price;
        static String googlePlayKey;

        public static String getPrice() {
            return price;
        }

        public static void setDictionaryId(String id) {
            dictionaryId = id;
        }

        public static String getGooglePlayKey() {
            return googlePlayKey;
        }

        public static void setPrice(String price) {
            PurchaseInfo.price = price;
        }

        public static String getDictionaryId() {
            return dictionaryId;
        }

        public static void setGooglePlayKey(String googlePlayKey) {
            PurchaseInfo.googlePlayKey = googlePlayKey;
        }
    }

    /**
     * Finds single dictionary matching its id.
     *
     * @param id Dictionary id.
     * @return Selected dictionary.
     */
    public Package findDictionaryById(final String id) {
        // For an id such as "abc@x", the part before the first '@' is upper-cased, giving "ABC".
        // An id without '@' is compared as given. The id must not be null, and null is returned
        // when the list is missing or has no match.
        String storeId;

        if (id.contains("@"))
            storeId = id.substring(0, id.indexOf("@")).toUpperCase();
        else
            storeId = id;

        if(dictionaries != null) {
            for (int i = 0; i < dictionaries.size(); i++) {
                if (dictionaries.get(i).getId().equals(storeId)) {
                    return dictionaries.get(i);
                }
            }
        }

        return null;
    }

    public void notifyDictionaries(ArrayList<Package> dictionaries) {

        // A null list marks a network error, and any non-null list clears it.
        if (dictionaries == null)
            networkError = true;
        else
            networkError = false;

        // On API 17 and later, where Activity.isDestroyed exists, a destroyed screen is skipped;
        // older versions deliver to any non-null screen.
        if (Build.VERSION.SDK_INT >= 17) {
            if (activity != null && !((Activity) activity).isDestroyed()) {
                activity.onItemsLoaded(dictionaries);
            }
        } else {
            if (activity != null) {
                activity.onItemsLoaded(dictionaries);
            }
        }

        // Cleared after every notification, whether or not a screen received it.
        loadingInProgress = false;
    }

    /**
     * Registers a Google purchase on the server.
     */
    public void attemptBuyModic(String dictionaryId, DictionaryEntry purchaseInfo, String promo, String licensePackage, String modicLogin, String modicPassword) {
        Log.d("StoreInternetRM", "attemptBuyDictionaryInModicRequest");

        // Marks the entry as downloading, if it is still in the list, before the server call;
        // BuyDictionaryListener clears the flag.
        Package mDictionary = findDictionaryById(dictionaryId);

        if (mDictionary != null) {
            mDictionary.setDownloading(true);
            notifyDictionaries(dictionaries);
        }

        // Builds a SignInRequest from the credentials decoded from the payload, the purchase
        // signature, the platform "android" and the device id, then adds the promo code.
        SignInRequest buyDictRequest = new SignInRequest(modicLogin, modicPassword, dictionaryId, purchaseInfo.getSignature(), "android", DictionaryStore.getInstance().getDeviceId());
        buyDictRequest.setPromoCode(promo);

        requestPurchaseModicDictionary(buyDictRequest, purchaseInfo);
    }

    public void buyFreeDictionaryWithPromo(String dictionaryId, String promo) {
        Log.d("StoreInternetRM", "attemptBuyFreeDictionaryInModicRequest w promo");

        // Free buys use the saved credentials and an empty signature.
        SignInRequest buyDictRequest = new SignInRequest(AppSettings.getCredentials().getLogin(),
            AppSettings.getCredentials().getPassword(), dictionaryId, "", "android", DictionaryStore.getInstance().getDeviceId());
        buyDictRequest.setPromoCode(promo);

        requestBuyFreeDictionary(buyDictRequest, dictionaryId);
    }

    public void buyDictionaryOnGoogleWithPayload(String googleKey, String dictionaryId, String payload) {
        Log.d("StoreInternetRM", "attemptBuyDictionaryOnGoogle");
        App.initialized = false;

        // The payload given here is what onResults later splits on '@'.
        BillingHelper.getInstance(App.getContext(), instance).purchaseDictionary(
            googleKey, dictionaryId, (Activity) activity, payload);
    }

    public void buyFreeDictionary(String dictionaryId) {
        Log.d("StoreInternetRM", "attemptBuyFreeDictionaryInModicRequest");
        SignInRequest buyDictRequest = new SignInRequest(AppSettings.getCredentials().getLogin(),
            AppSettings.getCredentials().getPassword(), dictionaryId, "",
            "android", DictionaryStore.getInstance().getDeviceId());
        requestBuyFreeDictionary(buyDictRequest, dictionaryId);
    }

    public void openDictionary(String dictionaryId, boolean dictionaryExists, View progressView, boolean autoOpen) {

        // Does nothing when the list is missing, the id is unknown or no screen is set.
        if (dictionaries == null || findDictionaryById(dictionaryId) == null || activity == null) {
            return;
        }

        // For an existing dictionary with audio size "0" a confirm dialog is shown. In every other
        // case the pending fragment is set before Dialog3Activity starts.
        if (dictionaryExists && findDictionaryById(dictionaryId).getAudioSize().equals("0")) {
            BaseActivity.showConfirmDialog(findDictionaryById(dictionaryId), (BaseActivity) activity, progressView);
        }
        else {
            Dialog3Activity.setPendingFragment(DownloadAudioDialog.createInstance(findDictionaryById(dictionaryId), autoOpen));
            final Intent intent = new Intent(App.getContext(), Dialog3Activity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context rather than an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getContext().startActivity(intent);
        }
    }

    public void setDictionaries(ArrayList<Package> dictionaries) {
        this.dictionaries = dictionaries;
    }

    /**
     * Registers every purchase whose payload carries
     * licensePackage@login@password@dictionaryId@promo on the server.
     *
     * @param ids
     */
    @Override
    public void onResults(List<DictionaryEntry> ids) {

        // Trace for a payload "P@L@W@D7@X": licensePackage "P", login decode("L"), pass
        // decode("W"), dictId "D7", promo "X". A payload ending in "D7@" gives an empty promo.
        if (ids != null && ids.size() > 0) {
            for (DictionaryEntry entry : ids) {

                String jsonInfo = entry.getPayload();

                // payload without licence data
                if (jsonInfo.indexOf("@") == -1) {
                    // The first payload with no '@' ends the whole method, so later entries are
                    // not registered and loadingInProgress is not set. A payload needs at least
                    // four '@'; with fewer, substring gets index -1 and throws.
                    return;
                }

                String licensePackage = jsonInfo.substring(0, jsonInfo.indexOf("@"));
                jsonInfo = jsonInfo.substring(jsonInfo.indexOf("@") + 1, jsonInfo.length());
                String login = StringUtils.decode(jsonInfo.substring(0, jsonInfo.indexOf("@")));
                jsonInfo = jsonInfo.substring(jsonInfo.indexOf("@") + 1, jsonInfo.length());
                String pass = StringUtils.decode(jsonInfo.substring(0, jsonInfo.indexOf("@")));
                jsonInfo = jsonInfo.substring(jsonInfo.indexOf("@") + 1, jsonInfo.length());
                String dictId = jsonInfo.substring(0, jsonInfo.indexOf("@"));
                String promo = jsonInfo.substring(jsonInfo.indexOf("@") + 1, jsonInfo.length());

                if (promo.length() <= 0) {
                    promo = "";
                }

                attemptBuyModic(dictId, entry, promo, licensePackage, login, pass);
            }
        }

        if (!loadingInProgress) {
            loadingInProgress = true;
        }
    }

    public void onAudioListLoaded(List<String> clinks, Package dictionary, View progressView) {

        // Before branching, every attached progress circle gets the total word count and the saved
        // audio count.
        for (CircleProgressDownloadingAudio audioProgressView : dictionary.getAudioProgressViews()) {
            if (audioProgressView == null)
                continue;

            audioProgressView.setTotalWordsCount(Integer.valueOf(dictionary.getWordCount()));
            audioProgressView.setCurrentDownloadedWordsCount(
                DictionaryStore.getInstance().getDownloadedAudioWordsCount(dictionary.getId()));
        }

        // An empty list means all audio is already on disk. The entry is hidden, re-enabled and
        // resynced, the depth lowered and the done toast shown, without any request.
        if (clinks.size() < 1) {
            if (findDictionaryById(
                dictionary.getId()).getProgressView() != null) {
                findDictionaryById(dictionary.getId()).getProgressView().setVisibility(View.GONE);
            }
            findDictionaryById(dictionary.getId()).setEnabled(true);
            notifyDictionaries(getDictionaries());

            DictionaryStore.getInstance().setDownloadedWordsCount(dictionary.getId(),
                DictionaryStore.getInstance().countDownloadedAudioWords(dictionary.getId()));

            DictionaryStore.decrementDepth();

            String message = App.getContext().getString(R.string.msg_dictionary_audio_downloaded1)
                + " "
                + dictionary.getName()
                + " "
                + App.getContext().getString(R.string.msg_dictionary_audio_downloaded2);

            showToast(message);

        }
        else {
            // The position and stored count are reset to the files on disk before the first pack,
            // so the circles start from the real count.
            dictionary.setPosition(DictionaryStore.getInstance().countDownloadedAudioWords(dictionary.getId()));
            DictionaryStore.getInstance().setDownloadedWordsCount(dictionary.getId(),
                DictionaryStore.getInstance().countDownloadedAudioWords(dictionary.getId()));

            for (CircleProgressDownloadingAudio audioProgressView : dictionary.getAudioProgressViews()) {
                if (audioProgressView != null)
                    audioProgressView.setCurrentDownloadedWordsCount(dictionary.getPosition());
            }

            dictionary.setEnabled(false);
            notifyDictionaries(getDictionaries());

            // The audio size string is parsed as megabytes and compared with free space. For
            // example, "350.5" with 200 MB free shows the memory toast. In that case no request
            // goes out and the entry stays disabled.
            float neededMemory = Float.valueOf(dictionary.getAudioSize());

            if (App.getFreeSpaceMb() < neededMemory) {
                ToastHelper.showRepeatingToast(App
                    .getContext()
                    .getString(R.string.msg_not_enough_memory), 6L);
            }
            else {
                if (clinks != null && clinks.size() > 0) {

                    AppSettings.Credentials credentials = AppSettings.getCredentials();

                    MetricsSender.send(1, dictionary.getId());
                    // The depth is raised once for the whole chain and lowered when the chain
                    // stops or fails.
                    DictionaryStore.incrementDepth();
                    AudioRequest audioRequest = new AudioRequest();
                    audioRequest.setUserName(credentials.getLogin());
                    audioRequest.setPassword(credentials.getPassword());
                    audioRequest.setDeviceId(DictionaryStore.getInstance().getDeviceId());

                    final int packageSize = 200;
                    int offset = (clinks.size() > packageSize) ? packageSize : clinks.size();
                    String[] array = clinks.subList(0, offset).toArray(new String[0]);
                    audioRequest.setAudioFileId(array);

                    // The first batch holds at most 200 ids, for example 200 of 450. clinks itself
                    // is passed as the pending list, with position 0 and retryCount 0.
                    requestAudioPack(audioRequest, dictionary, false, progressView, clinks, 0, 0);
                }
                else {
                    if (dictionary.getProgressView() != null)
                        dictionary.getProgressView().setVisibility(View.GONE);

                    dictionary.setEnabled(true);
                }
            }
        }
    }

    /**
     * Fetches the store content; with fullFetch the bought dictionaries are checked as well.
     */
    public void fetchStore(boolean fullFetch) {

        DeviceCredentialsRequest storeRequest = new DeviceCredentialsRequest();
        AppSettings.Credentials credentials = AppSettings.getCredentials();
        // Without saved credentials the request still goes out with an empty login and password.
        storeRequest.setUserName((credentials != null) ? (credentials.getLogin()) : (""));
        storeRequest.setPassword((credentials != null) ? (credentials.getPassword()) : (""));
        storeRequest.setDeviceId(DictionaryStore.getInstance().getDeviceId());

        storeLoading = true;
        executeRequest(new GetStoreContentAction(storeRequest),
            String.valueOf(System.currentTimeMillis()),
            new GetStoreListener());

        // A full fetch also sends the purchase check; both requests run at the same time, and
        // their listeners can finish in either order.
        if (fullFetch) {
            getInstance().requestDictionaryList();
        }
    }

    public void showToast(String message) {
        // Cancelling the previous toast keeps quick messages from queueing. The screen is used as
        // context when set, the application context otherwise.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText((activity != null) ? (Activity) activity : App.getContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Returns the Google Play price of the dictionary with the given Google Play id, or "" if none is known.
     */
    public String getGooglePlayPrice(String googlePlayId) {
        // Runs checkPurchases on a temporary entry that holds only the Google Play id and returns
        // the price of the first entry it gets back.
        App.initialized = false;
        Package dictionary = new Package();
        dictionary.setGooglePlayId(googlePlayId);
        ArrayList<Package> requested = new ArrayList<>();
        requested.add(dictionary);
        ArrayList<Package> checked = BillingHelper.getInstance(App.getContext(), instance).checkPurchases(requested);
        return checked.size() > 0 ? checked.get(0).getPrice() : "";
    }

    public ArrayList<Package> getDictionaries() {
        return dictionaries;
    }

    public void reloadDictionaries() {
        // Only makes sure the BillingHelper exists; the store list is not touched.
        BillingHelper.getInstance(App.getContext(), instance);
    }

    public void refreshDictionaries() {
        notifyDictionaries(dictionaries);
    }

    public void fetchStoreData() {
        fetchStore(true);
    }

    public void startPurchaseFlow() {

        // Signed-in users go through the licence request, and LicenseListener continues the
        // purchase. Others have the licence version saved and the purchase branches at once. Both
        // paths need licenseVersion from a store fetch, since Integer.valueOf of null throws.
        if (AppSettings.hasSavedCredentials()) {
            VersionedLoginRequest versionedRequest = new VersionedLoginRequest();
            versionedRequest.setUserName(AppSettings.getCredentials().getLogin());
            versionedRequest.setPassword(AppSettings.getCredentials().getPassword());
            versionedRequest.setVersion(getLicenseVersion());
            requestLicense(versionedRequest);
        }
        else {
            AppSettings.saveLicenseAgreementVersion(Integer.valueOf(getLicenseVersion()));
            notifyDictionaries(dictionaries);

            Package dictionary = DictionaryInfoFragment.getDictionary();
            if (dictionary == null) {
                return;
            }

            Log.d("StoreInternetRM", "dictionary price is " + dictionary.getPrice());
            if (dictionary.getPrice().equals("0,00")) {
                Log.d("StoreInternetRM", "attemptBuyFreeDictionaryInModicRequest");
                buyFreeDictionary(dictionary.getId());
            }
            else {
                if (DictionaryInfoFragment.getPromoText().length() == 0) {
                    Log.d("StoreInternetRM", "attemptBuyDictionaryOnGoogle");
                    buyDictionaryOnGoogle(dictionary);
                }
                else {
                    Log.d("StoreInternetRM", "attemptBuyDictionaryOnGoogle w promo");
                    buyDictionaryOnGoogleWithPayload(DictionaryInfoFragment.promoCode, dictionary.getId(),
                        DictionaryInfoFragment.getPromoText());
                }
            }
        }
    }
}
