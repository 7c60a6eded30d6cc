/*
 * Wraps each subclass layout in a navigation drawer: the overridden setContentView inflates the
 * drawer layout, places the subclass content in its frame and builds the menu list through
 * initDrawer. A chosen row is handled by selectMenuItem, which opens the activity at that index of
 * menuActivities or, for rows past its end, starts sign-in or asks to log out. Back and the menu
 * action close or toggle the drawer. While the drawer is dragged the screen orientation is held
 * fixed, and it is released when the drawer settles.
 */
package com.obreno.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.ui.widget.DrawerAdapter;
import com.obreno.utils.App;
import com.obreno.utils.AppSettings;
import com.obreno.utils.DisplayUtils;
import com.obreno.web.StoreInternetManager;

public abstract class DrawerActivity extends BaseActivity {
    private static final String TAG = DrawerActivity.class.getSimpleName();
    /**
     * Menu rows map to this array by index: row i opens menuActivities[i], and rows at index 6 or
     * beyond fall through to the sign-in or logout branch of selectMenuItem.
     */
    private final Class<?>[] menuActivities = {GroupsActivity.class, StoreActivity.class, SettingsActivity.class, FAQActivity.class, ExamActivity.class, SupportActivity.class};
    protected DrawerLayout drawerLayout;
    protected ListView drawerList;
    private android.support.v4.app.ActionBarDrawerToggle drawerToggle;
    /**
     * -1 means no pending selection. An item click only stores the row; DrawerStateListener.onDrawerClosed runs
     * it and resets the value to -1, so each click is acted on once.
     */
    private int pendingMenuPosition = -1;

    /**
     * Negative positions do nothing. Every other position first sets StoreActivity.reloadRequested
     * and clears the store cache, even for the account row. For example, position 1 opens
     * StoreActivity and position 6 reaches the account branch.
     */
    protected void selectMenuItem(int position) {

        if (position >= 0) {

            StoreActivity.reloadRequested = true;
            StoreInternetManager.clearCache();

            if (position < menuActivities.length) {
                Intent intent = new Intent(getApplicationContext(), menuActivities[position]);
                // With SINGLE_TOP, a target already on top of the task receives the intent again
                // instead of a new instance being created.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // The check compares the simple class name, and GroupsActivity.pendingPop is set
                // before startActivity is called.
                if (menuActivities[position].getSimpleName().equals("GroupsActivity")) {
                    GroupsActivity.pendingPop = true;
                }

                startActivity(intent);
            } else {

                /* Если пользователь не авторизован, тоглруем */
                if (! AppSettings.hasSavedCredentials() || AppSettings.loggedOut) {
                    startActivity(new Intent(this, WelcomeActivity.class));
                } else {
                    // Signed in: the user must confirm; the null No listener only closes the
                    // dialog.
                    showResourceConfirm(R.string.msg_confirm_logout, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Logout happens only when no DictionaryStore transaction is open;
                            // otherwise a toast is shown and the state stays as it is. The order
                            // is logout, then the broadcast that finishes every activity, then a
                            // new WelcomeActivity.
                            if (DictionaryStore.getTransactionDepth() == 0) {
                                AppSettings.logout();
                                finishAllActivities();
                                startActivity(new Intent(DrawerActivity.this, WelcomeActivity.class));
                            } else {
                                Toast.makeText(App.getContext(), R.string.msg_sorry_cant_logout, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, null);
                }
            }
        }

    }

    /**
     * Does nothing while drawerToggle is null.
     */
    public void setDrawerIndicatorEnabled(boolean value) {
        if (null != drawerToggle) {
            drawerToggle.setDrawerIndicatorEnabled(value);
        }
    }

    /**
     * Locked closed also blocks opening the drawer by swipe; WelcomeActivity locks it on its login
     * screens.
     */
    public void setDrawerLocked(boolean locked) {
        if (locked) {
            // locked closed
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            // unlocked
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer instead of leaving the screen.
        if (drawerLayout.isDrawerOpen(drawerList)) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != drawerToggle) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The setContentView call below is the overridden one, so the drawer is built here. Any later
     * setContentView call from a subclass rebuilds the drawer and its adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        // Looks up the platform action-bar title view by its system id; if no such view is found,
        // the typeface is left unchanged.
        int actionbarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitleView = (TextView) getWindow().findViewById(actionbarTitleId);
        if (actionBarTitleView != null) {
            actionBarTitleView.setTypeface(DisplayUtils.getTypeface(this, DisplayUtils.FontStyle.BOLD));
        }
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached before super.onDestroy, which also unregisters the finish
        // receiver.
        drawerToggle = null;
        if (null != drawerList) drawerList.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Closes the drawer but does not consume the key, so super.onKeyDown still handles Back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeDrawer();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // The menu action toggles the drawer and reports the item as consumed; every other
            // item goes to super.
            case R.id.action_menu:
                consumed = true;
                if (!drawerLayout.isDrawerOpen(drawerList))
                    drawerLayout.openDrawer(drawerList);
                else
                    drawerLayout.closeDrawer(drawerList);
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (null != drawerToggle) drawerToggle.syncState();
    }

    /**
     * Returns false until initDrawer has looked up both views.
     */
    public boolean isDrawerOpen() {
        return (drawerList != null && drawerLayout != null)
                ? drawerLayout.isDrawerOpen(drawerList)
                : false;
    }

    /**
     * index stays -1 when this class is not in menuActivities. The icon and text arrays switch
     * with the signed-in state (saved credentials, not logged out).
     */
    public void initDrawer() {

        // The views come from the current content view, so initDrawer needs setContentView to have
        // run first.
        drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        int index = -1;
        // getClass() is the runtime subclass, so a StoreActivity instance highlights row 1; if no
        // entry matches, index stays -1.
        for (int i = 0; i < menuActivities.length; i++)
            if (menuActivities[i] == getClass())
                index = i;
            boolean loggedin = AppSettings.hasSavedCredentials() && !AppSettings.loggedOut;
            // The signed-in state is read when the drawer is built, so a login or logout shows in
            // the menu only after the next setContentView.
            drawerList.setAdapter(new DrawerAdapter(this,
                    getResources().obtainTypedArray(loggedin ? R.array.main_menu_icons : R.array.main_menu_icons_not_auth),
                    getResources().obtainTypedArray(loggedin ? R.array.main_menu_icons_active : R.array.main_menu_icons_active_not_auth),
                    getResources().getStringArray(loggedin ? R.array.main_menu_items : R.array.main_menu_items_not_auth),
                    index));
            drawerList.setOnItemClickListener(new DrawerItemClickListener());
            drawerLayout.setDrawerListener(new DrawerStateListener());
    }

    @Override
    public void setContentView(int layoutResID) {

        // Inflated with no parent; the subclass layout is then attached inside content_frame.
        DrawerLayout drawerLayoutView = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_drawer, null);
        FrameLayout childLayout = (FrameLayout) drawerLayoutView.findViewById(R.id.content_frame);
        getLayoutInflater().inflate(layoutResID, childLayout, true);
        super.setContentView(drawerLayoutView);
        // initDrawer runs after super.setContentView so that findViewById can find the drawer
        // views.
        initDrawer();
    }

    public void closeDrawer() {
        // Expects initDrawer to have set drawerLayout and drawerList.
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            drawerLayout.closeDrawer(drawerList);
            // Tapping row 2 stores 2; once the drawer has closed, selectMenuItem(2) opens
            // SettingsActivity.
            pendingMenuPosition = position;
        }
    }

    private class DrawerStateListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            if (pendingMenuPosition >= 0) {
                selectMenuItem(pendingMenuPosition);
            }
            // Reset on every close, including closes where no row was chosen.
            pendingMenuPosition = -1;
        }

        @Override
        public void onDrawerStateChanged(int newState) {

            /* Отключаем автоповорот, пока ящик перетаскивают */
            if (newState == DrawerLayout.STATE_DRAGGING) {
                // On API 18 and later, LOCKED keeps whatever orientation is current. Older
                // versions pick sensor landscape, which allows either landscape side, or fixed
                // portrait from the current configuration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    }
                } else {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        }
                    } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }
                }
                /* Включаем автоповорот */
            } else if (newState == DrawerLayout.STATE_IDLE) {
                // Idle restores UNSPECIFIED, which also replaces any orientation the activity had
                // requested before the drag.
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }
        }
    }
}
