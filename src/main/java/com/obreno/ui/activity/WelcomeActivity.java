/*
 * Entry screen that shows a logo, opens the database on a background task and, once the open
 * returns, posts a routing runnable that picks the next screen. The routing sends the user to the
 * user id lookup, to owner setup, to GroupsActivity for a signed-in user, or to a login fragment.
 * On first start it also shows a logo fragment and the login screen and sets flags read by other
 * screens. It also repairs the firstside preference when the stored value is not in the allowed
 * list.
 */
package com.obreno.ui.activity;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import com.obreno.activity.R;
import com.obreno.database.DatabaseOpenHelper;
import com.obreno.database.DictionaryStore;
import com.obreno.ui.dictionary.DictionaryInfoFragment;
import com.obreno.ui.dictionary.LoginFragment;
import com.obreno.ui.dictionary.LogoFragment;
import com.obreno.utils.AppSettings;
import com.obreno.utils.FileUtils;
import com.obreno.utils.FirstStartPrefs;
import com.obreno.web.StoreInternetManager;

import java.util.Arrays;

public class WelcomeActivity extends DrawerActivity {
    /**
     * Static, so the value outlives this instance; only the routing runnable clears it.
     */
    public static boolean isFirstStart = false;
    /**
     * Set true before showLoginScreen, which sets it back to false at its end; while true, Back is
     * swallowed.
     */
    private boolean welcomeShown = false;
    private Handler handler;
    // Set in onDestroy, which removes a routing already posted; one not yet posted is then dropped.
    private boolean destroyed;

    /**
     * Starts a PrefetchTask, then replaces the screen with the login fragment behind a locked
     * drawer; setContentView also rebuilds the drawer.
     */
    private void showLoginScreen() {
        new PrefetchTask().execute();
        if (WelcomeActivity.class != null) {

            getFragmentManager().popBackStack();

            setContentView(R.layout.activity_welcome);
            setDrawerLocked(true);
            getFragmentManager().beginTransaction().replace(R.id.container, new LoginFragment()).commit();
        }
        welcomeShown = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a fragment under this tag receives the result; when no such fragment exists, the
        // result goes nowhere.
        Fragment fragment = getFragmentManager().findFragmentByTag("SocialIntegrationMain.SOCIAL_NETWORK_TAG");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String sharedSide = sharedPref.getString("firstside", "");
        String[] sharedSideValues = getResources().getStringArray(R.array.firstsidelist);
        // For example, an unset preference reads as "", which is not in the list, so it is
        // replaced with the first allowed value; apply writes the change asynchronously.
        if (Arrays.asList(sharedSideValues).indexOf(sharedSide) == -1) {
            sharedPref.edit().putString("firstside", sharedSideValues[0]).apply();
        }

        FileUtils.deleteOldTempFiles();
        setContentView(R.layout.fragment_logo);
        handler = new Handler();
        // Read before postDelayed, so the first start waits 3000 ms for the logo and later starts
        // wait 1 ms. A first start whose runnable was removed in onDestroy is still pending.
        isFirstStart = FirstStartPrefs.isFirstStart() || isFirstStart;
        final Runnable route = new Runnable() {
            @Override
            public void run() {
                // Every routing run clears blockPurchase and reloads the dictionaries before
                // choosing a screen.
                DictionaryInfoFragment.blockPurchase = false;
                StoreInternetManager.obtainInstance(null).reloadDictionaries();
                if (isFirstStart) {
                    Log.d("WelcomeActivity", "FIRST START");
                    // Cleared before the screen changes, so later instances wait only 1 ms.
                    isFirstStart = false;
                    LoginFragment.redirectToGroups = true;
                    StoreActivity.showFilterHint = true;
                    setContentView(R.layout.activity_welcome);
                    // commitAllowingStateLoss does not throw if the state has already been saved,
                    // which a delayed runnable can run into.
                    getFragmentManager().beginTransaction().replace(R.id.container, new LogoFragment()).commitAllowingStateLoss();

                    welcomeShown = true;
                    showLoginScreen();
                }

                // The checks run in order: a pending user id lookup wins over owner setup, and
                // owner setup wins over the credential check.
                if (AppSettings.needsUserIdLookup() && !AppSettings.loggedOut) {

                    Intent intent = new Intent(getApplicationContext(), TryGetUserIdAndAuthActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                } else if (AppSettings.getNeedFindOut().equals("yes") && !DatabaseOpenHelper.isAccessible) {
                    // The Handler was created in onCreate, so this runs on the main thread; a
                    // worker thread waits until the database upgrade notifies upgradeLock.
                    TryGetUserIdAndAuthActivity.waitAndOpenSetOwners(WelcomeActivity.this);
                } else {

                    // With saved credentials and not logged out, open GroupsActivity, finish WelcomeActivity and return
                    if (AppSettings.hasSavedCredentials()) {
                        if (! AppSettings.loggedOut) {
                            startActivity(new Intent(WelcomeActivity.this, GroupsActivity.class));
                            finish();
                            return;
                        } else {
                            // Saved credentials but logged out: the login fragment is shown behind
                            // a locked drawer.
                            setContentView(R.layout.activity_welcome);
                            setDrawerLocked(true);
                            getFragmentManager().beginTransaction().replace(R.id.container, new LoginFragment()).commitAllowingStateLoss();
                        }
                    } else {
                        // Without credentials, the login fragment is shown only when welcomeShown
                        // is false.
                        if (!welcomeShown) {
                            setContentView(R.layout.activity_welcome);
                            setDrawerLocked(true);
                            getFragmentManager().beginTransaction().replace(R.id.container, new LoginFragment()).commitAllowingStateLoss();
                        }
                    }
                }

                // Reached on every route except the GroupsActivity one, which returns early.
                if (StoreInternetManager.getInstance() != null) {
                    StoreInternetManager.getInstance().fetchStoreData();
                }
            }
        };
        // Opening the database runs a pending upgrade, here off the main thread; the owner setup
        // check in the routing reads its outcome, so the routing is posted once the open returns.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DictionaryStore.getInstance();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (!destroyed) {
                    handler.postDelayed(route, isFirstStart ? 3000 : 1);
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // A null token removes every pending callback and message of this handler, route included.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Intentionally does not save the instance state
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the first-start welcome is shown, Back is consumed and does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK && welcomeShown) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Adds the base dictionaries off the main thread; each showLoginScreen call starts a new task,
     * and its result is not used.
     */
    class PrefetchTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            DictionaryStore.getInstance().addBaseDictionaries();
            return null;
        }
    }


}
