package com.obreno.ui.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.obreno.activity.R;
import com.obreno.dictionary.Package;
import com.obreno.ui.dictionary.DictionaryInfoFragment;
import com.obreno.ui.dictionary.DictionaryListFragment;
import com.obreno.ui.dictionary.LoginFragment;
import com.obreno.ui.dictionary.PurchaseFragment;
import com.obreno.ui.widget.DictionaryAdapter;
import com.obreno.utils.AppSettings;
import com.obreno.utils.ItemsCallback;
import com.obreno.web.StoreInternetManager;

import java.util.ArrayList;

/**
 * The dictionary store inside the drawer. R.id.container holds the store list (a
 * DictionaryListFragment with a DictionaryAdapter); the details of one dictionary, the licence
 * page and the login screen replace it with a back-stack entry. StoreInternetManager hands every
 * store result to onItemsLoaded, null meaning a failure, which shows the error row; the drawer's
 * store row loads it again.
 */
public class StoreActivity extends DrawerActivity implements ItemsCallback {

    /**
     * Set when the store sends the user to sign in; sign-in, registration and "continue" then
     * clear it and open the store again with the pending purchase.
     */
    public static boolean sessionFlag = false;
    /**
     * Set by the screens that reopen the store with a pending purchase; consumed by
     * DictionaryInfoFragment.onDestroy.
     */
    public static boolean cachedFlag = false;
    /**
     * Set on every drawer navigation: the store fetches its content again when it next resumes.
     */
    public static boolean reloadRequested = false;
    /**
     * Set on the first start: the store shows its hint once.
     */
    public static boolean showFilterHint = false;

    private DictionaryListFragment listFragment;
    private DictionaryAdapter adapter;
    private ArrayList<Package> shownItems;
    private View errorView;
    private View progressView;
    /**
     * Id of the dictionary whose purchase waited for sign-in; its details open once the store
     * list holds it.
     */
    private String pendingDictionaryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        setTitle(R.string.title_store);

        errorView = findViewById(R.id.store_error);
        progressView = findViewById(R.id.store_progress);

        Fragment fragment = getFragmentManager().findFragmentByTag("store_list");
        if (fragment instanceof DictionaryListFragment) {
            listFragment = (DictionaryListFragment) fragment;
        } else {
            listFragment = new DictionaryListFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.container, listFragment, "store_list")
                    .commitAllowingStateLoss();
        }

        if (showFilterHint) {
            showFilterHint = false;
            Toast.makeText(this, R.string.about_store1_msg, Toast.LENGTH_LONG).show();
        }

        // Back from sign-in or registration: the purchase that needed it goes on from its details.
        if (DictionaryInfoFragment.isPendingPurchase) {
            DictionaryInfoFragment.isPendingPurchase = false;
            if (DictionaryInfoFragment.getDictionary() != null) {
                pendingDictionaryId = DictionaryInfoFragment.getDictionary().getId();
            }
        }

        // The last list shows at once; onResume fetches the store unless a fetch is on its way.
        StoreInternetManager manager = StoreInternetManager.obtainInstance(this);
        if (manager.getDictionaries() != null) {
            onItemsLoaded(manager.getDictionaries());
        }
        if (!StoreInternetManager.storeLoading) {
            reloadRequested = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen may have taken the store's callback meanwhile.
        StoreInternetManager manager = StoreInternetManager.obtainInstance(this);
        if (reloadRequested) {
            reloadRequested = false;
            manager.fetchStoreData();
        }
        showLoadingState();
    }

    @Override
    public void onItemsLoaded(ArrayList<Package> items) {
        showLoadingState();
        if (items == null) {
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        errorView.setVisibility(View.GONE);

        // Each store fetch brings a new list; updates of the same list only refresh the rows.
        if (adapter == null || items != shownItems) {
            shownItems = items;
            adapter = new DictionaryAdapter(this, items);
            listFragment.setListAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        listFragment.showPromo();

        if (pendingDictionaryId != null) {
            Package pending = StoreInternetManager.getInstance().findDictionaryById(pendingDictionaryId);
            if (pending != null) {
                pendingDictionaryId = null;
                showDictionaryDetails(pending);
            }
        }
    }

    public void showDictionaryDetails(Package dictionary) {
        DictionaryInfoFragment.setDictionary(dictionary);
        showFragment(new DictionaryInfoFragment());
    }

    /**
     * Buying needs authorization first. Without an account the login screen opens, with
     * sessionFlag set so that sign-in, registration or "continue" bring the user back to the store
     * and this purchase; otherwise the licence page opens, whose Buy accepts the licence and goes
     * on with the purchase.
     */
    public void startAuthorization() {
        if (!AppSettings.hasSavedCredentials() || AppSettings.loggedOut) {
            sessionFlag = true;
            showFragment(new LoginFragment());
        } else {
            showFragment(new PurchaseFragment());
        }
    }

    /**
     * The purchase flow has started from the licence page: it goes on in this store, so the page
     * closes and the details it was opened from show again.
     */
    public void onPurchaseStarted() {
        DictionaryInfoFragment.isPendingPurchase = false;
        getFragmentManager().popBackStack();
    }

    private void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    private void showLoadingState() {
        progressView.setVisibility(StoreInternetManager.storeLoading ? View.VISIBLE : View.GONE);
    }
}
