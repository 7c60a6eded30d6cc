/*
 * Hosts the tree of dictionaries and groups. A GroupsFragment tagged "group_fragment" sits in
 * R.id.container; choosing a dictionary replaces it with a deeper GroupsFragment on the back
 * stack, and choosing a non-empty group launches CardActivity. The fragment reports item actions
 * through the CardActionListener methods, which close the open item, confirm deletes or progress
 * resets in dialogs, then reload the fragment. Static fields, set by the public setters or
 * directly, steer the next visible instance: pendingGroup is opened on create or resume,
 * refreshOnResume pops back to the top level, pendingPop pops one level, and openStoreOnCreate
 * forwards to StoreActivity. While its text field has focus, the action-bar search stacks a
 * SearchResultsFragment over the tree and pops it again when focus leaves.
 */
package com.obreno.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.WordItem;
import com.obreno.ui.dictionary.DictionaryInfoFragment;
import com.obreno.ui.dictionary.GroupsFragment;
import com.obreno.ui.dictionary.SearchResultsFragment;
import com.obreno.ui.widget.CardActionListener;
import com.obreno.utils.DisplayUtils;
import com.obreno.utils.PendingRequestStore;
import com.obreno.utils.Refreshable;
import com.obreno.web.ServerApi;
import com.obreno.web.StoreInternetManager;

import java.util.ArrayList;

public class GroupsActivity extends DrawerActivity implements ActivityCallback, CardActionListener, Refreshable {

    private static final String TAG = GroupsActivity.class.getSimpleName();
    private MenuItem searchItem;

    /**
     * When true, the next onResume pops one back-stack level if there is one, then clears the
     * flag.
     */
    public static boolean pendingPop = false;

    /**
     * Read and cleared in onCreate, which then starts StoreActivity once.
     */
    public static boolean openStoreOnCreate = false;
    /**
     * Set in every onResume and cleared in onDestroy only while it still points at this activity.
     */
    public static GroupsActivity activeInstance = null;
    /**
     * Assigned at the end of onResume, so it refers to the instance that most recently came to the
     * front.
     */
    public static GroupsActivity instance;

    private EditText searchText;
    /**
     * Group to open through onItemChosen on the next onCreate or onResume. onItemChosen resets it
     * to null, so it is opened once.
     */
    private static WordItem pendingGroup = null;
    /**
     * When true, the next onResume pops the whole back stack down to the top-level list, then
     * clears the flag.
     */
    private static boolean refreshOnResume = false;
    private Menu optionsMenu = null;


    public static void setPendingGroup(WordItem pendingGroup) {
        GroupsActivity.pendingGroup = pendingGroup;
    }

    public static void setRefreshOnResume(boolean refreshOnResume) {
        GroupsActivity.refreshOnResume = refreshOnResume;
    }

    /**
     * Returns the fragment currently registered under "group_fragment" and creates and adds a
     * top-level one only when none is found. Because onItemChosen replaces under the same tag, the
     * callers below act on whichever level is showing.
     */
    private GroupsFragment getGroupFragment() {

        Fragment fragment = getFragmentManager().findFragmentByTag("group_fragment");
        if (fragment != null && fragment instanceof GroupsFragment) {
            return (GroupsFragment) fragment;
        }
        return createGroupFragment();

    }

    /**
     * newInstance(null) builds the top level, which has no parent group; onAddRequested and
     * onActivityResult rely on getParentGroup() being null here. The add is not put on the back
     * stack, so popping every entry always comes back to this fragment.
     */
    private GroupsFragment createGroupFragment() {
        GroupsFragment groupFragment = GroupsFragment.newInstance(null);
        // Routes the fragment's item actions back to this activity's CardActionListener methods.
        groupFragment.setAdapterListener(this);
        getFragmentManager().beginTransaction().add(R.id.container, groupFragment, "group_fragment").commitAllowingStateLoss();
        return groupFragment;
    }

    @Override
    public void onCloseOpenItems() {

        GroupsFragment groupFragment = getGroupFragment();
        groupFragment.closeOpenItem();
    }

    @Override
    public void confirmDelete(final WordItem item, final int childPosition) {

        GroupsFragment groupFragment = getGroupFragment();
        groupFragment.closeOpenItem();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(item.word);

        // set dialog message
        alertDialogBuilder.setMessage(DisplayUtils.isEmpty(item.rObjId) ? R.string.msg_confirm_delete_dict : R.string.msg_confirm_delete_group);

        alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        boolean isDict = DisplayUtils.isEmpty(item.rObjId);
                        if (isDict) {

                            // Audio is removed before the dictionary rows, for dictionaries only.
                            DictionaryStore.getInstance().deleteAudio(item.id);

                            // hidden must be non-null here. A hidden dictionary is deleted
                            // straight away by id; otherwise deleteDictionaryWithTasks is used.
                            if (item.hidden.equals("yes")) {
                                ArrayList<String> ids = new ArrayList<String>();
                                ids.add(item.id);
                                DictionaryStore.deleteDictionaries(ids);

                            } else {
                                DictionaryStore.getInstance().deleteDictionaryWithTasks(item.id);
                            }

                            // If the store still lists this dictionary, its downloading flag is
                            // reset and its download icon shown again, so it can be downloaded a
                            // second time.
                            if (StoreInternetManager.getInstance().findDictionaryById(item.id) != null) {
                                StoreInternetManager.getInstance().findDictionaryById(item.id).setDownloading(false);
                                View downloadIcon = StoreInternetManager.getInstance().findDictionaryById(item.id).getDownloadIcon();
                                if (downloadIcon != null) {
                                    downloadIcon.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            DictionaryStore.getInstance().deleteGroup(item.id);
                        }
                        // Reloads whichever level is showing, so the deleted item disappears from
                        // the list.
                        getGroupFragment().reloadData();
                        dialog.cancel();
                    }
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    @Override
    public void refresh() {

        // Without a shared adapter there is nothing to notify, so the whole activity is recreated
        // instead.
        if (GroupsFragment.adapter != null)
            GroupsFragment.adapter.notifyDataSetChanged();
        else
            recreate();
    }

    @Override
    public void onItemChosen(WordItem group) {

        // Cleared first so that a group opened from onCreate or onResume is not opened again on
        // the next resume. Three cases follow: an empty rObjId opens the dictionary one level
        // deeper; a group with count 0 or less only shows group_empty; any other group, for
        // example one with count 12, opens its cards.
        pendingGroup = null;
        if (DisplayUtils.isEmpty(group.rObjId)) {
            GroupsFragment groupFragment = GroupsFragment.newInstance(group);
            groupFragment.setAdapterListener(this);
            // Replace plus addToBackStack lets onBackPressed's popBackStack restore the previous
            // level, and the last two animators play on that pop.
            getFragmentManager().beginTransaction().setCustomAnimations(com.obreno.activity.R.animator.fragment_groups_enter_from_left, com.obreno.activity.R.animator.fragment_groups_exit_to_left, com.obreno.activity.R.animator.fragment_groups_enter_from_right, com.obreno.activity.R.animator.fragment_groups_exit_to_right)
                    .replace(R.id.container, groupFragment, "group_fragment")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();

        } else if (group.count <= 0) {
            showResourceMessage(R.string.group_empty, null);

        } else {
            CardActivity.launch(this, group);
        }
    }

    @Override
    public void onAddRequested(WordItem group) {
        // With a parent group (inside a dictionary) the add opens word entry for that group; at
        // the top level it opens the group editor.
        getGroupFragment().closeOpenItem();
        if (getGroupFragment().getParentGroup() != null)
            AddEditWordsActivity.startAddWord(GroupsActivity.this, group);
        else
            AddEditGroupActivity.startAdd(GroupsActivity.this, group);
    }

    @Override
    public void onEditRequested(WordItem group) {
        getGroupFragment().closeOpenItem();
        AddEditGroupActivity.startEdit(GroupsActivity.this, group);
    }

    @Override
    public void setLockedState(boolean locked) {
        // Lets the fragment lock or unlock the navigation drawer.
        setDrawerLocked(locked);
    }

    @Override
    public void confirmRelearn(final WordItem item) {

        // Same dialog flow as confirmDelete: the message depends on rObjId, and Yes resets
        // progress for item.id and then reloads the list.
        GroupsFragment groupFragment = getGroupFragment();
        groupFragment.closeOpenItem();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(item.word);

        // set dialog message
        alertDialogBuilder.setMessage(DisplayUtils.isEmpty(item.rObjId) ? R.string.msg_are_you_sure_relearn_dictionary : R.string.msg_are_you_sure_relearn_group);

        // set positive button: Yes message
        alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DictionaryStore.getInstance().resetProgress(item.id);
                        getGroupFragment().reloadData();
                        dialog.cancel();
                    }
                });

        // set negative button: No message
        alertDialogBuilder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel the alert box
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 3 with RESULT_OK while a dictionary level is showing, the parent group
        // is read again by the "parentGroupId" extra and handed to the fragment, so it shows the
        // edited data. data must be non-null in that case. A group id that is not found leaves the
        // fragment as it is. Other codes go to the superclass.
        switch (requestCode) {
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    if (getGroupFragment().getParentGroup() != null) {
                        String parentGroupId = data.getStringExtra("parentGroupId");
                        WordItem group = DictionaryStore.getInstance().getGroup(parentGroupId);
                        if (group != null) {
                            getGroupFragment().setParentGroup(group);
                        }

                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first Back with the drawer closed only closes an open item, if there is one.
        // Otherwise Back pops one level. For example, two levels deep it takes two presses to
        // reach the top list, and a further press falls through to the superclass.
        if (!isDrawerOpen() && getGroupFragment().closeOpenItem()) {
            return;
        }

        if (getFragmentManager().getBackStackEntryCount() > 0)
            getFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_groups);

        // Ensures the top-level fragment exists before any pending group is opened over it.
        GroupsFragment groupFragment = getGroupFragment();

        // Pending requests are sent on each create.
        PendingRequestStore.sendPendingRequest();

        // Show pending group if it is
        if (pendingGroup != null) {
            onItemChosen(pendingGroup);
            // A new screen has no earlier levels, so onResume's refresh must not pop this one.
            setRefreshOnResume(false);
        }

        StoreInternetManager.setAudioPackListener(this);
        ServerApi.getInstance().register(this);

        // The flag is cleared before use so the store opens only once. The store and
        // DictionaryInfoFragment flags are set the same way as in RegistrationActivity's store
        // path.
        if (openStoreOnCreate) {
            openStoreOnCreate = false;
            Intent intent = new Intent(this, StoreActivity.class);
            StoreActivity.sessionFlag = false;
            StoreActivity.cachedFlag = true;
            if (StoreInternetManager.getInstance() != null) {
                StoreInternetManager.getInstance().fetchStoreData();
            }
            DictionaryInfoFragment.isPendingPurchase = true;
            DictionaryInfoFragment.keepStoreAlive = true;
            startActivity(intent);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_groups, menu);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchItem = menu.findItem(R.id.action_search);

        // The search field inside SearchView is looked up at runtime by its framework id name, so
        // the listeners below can be attached to it directly.
        int searchTextId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        searchText = (EditText) searchView.findViewById(searchTextId);
        optionsMenu = menu;

        // The IME search key closes the drawer if it is open and hides the keyboard, and the
        // action is reported as handled.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (isDrawerOpen()) {
                        drawerLayout.closeDrawer(drawerList);
                    }
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });

        // Losing focus ends a search: with the drawer closed, the results fragment is popped only
        // if hasSearched shows it was pushed. The text is then cleared and the view collapsed in
        // every case.
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (!isDrawerOpen()) {
                        if (SearchResultsFragment.getInstance(GroupsActivity.this).hasSearched) {
                            getFragmentManager().popBackStack();
                            SearchResultsFragment.getInstance(GroupsActivity.this).hasSearched = false;
                        }
                    }
                    ((EditText) view).setText("");
                    searchItem.collapseActionView();
                }
            }
        });
        // Submit and change are handled the same way. The first query adds the shared
        // SearchResultsFragment on the back stack under "search_fragment" and marks hasSearched;
        // later queries reuse it. The hasFocus guard keeps the setText("") from the focus listener
        // from starting a new search. Returning false leaves the default handling to the
        // SearchView.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                if (searchText.hasFocus()) {
                    SearchResultsFragment searchResultsFragment = (SearchResultsFragment) getFragmentManager().findFragmentByTag("search_fragment");
                    if (searchResultsFragment == null) {
                        getFragmentManager().beginTransaction()
                                .add(R.id.container, SearchResultsFragment.getInstance(GroupsActivity.this), "search_fragment")
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                        SearchResultsFragment.getInstance(GroupsActivity.this).hasSearched = true;
                    }
                    SearchResultsFragment.getInstance(GroupsActivity.this).search(s);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (searchText.hasFocus()) {
                    SearchResultsFragment searchResultsFragment = (SearchResultsFragment) getFragmentManager().findFragmentByTag("search_fragment");
                    if (searchResultsFragment == null) {
                        getFragmentManager().beginTransaction()
                                .add(R.id.container, SearchResultsFragment.getInstance(GroupsActivity.this), "search_fragment")
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                        SearchResultsFragment.getInstance(GroupsActivity.this).hasSearched = true;
                    }
                    SearchResultsFragment.getInstance(GroupsActivity.this).search(s);
                }
                return false;
            }
        });


        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Order matters: this pop is queued before the pending group's transaction, so the group
        // opens on top of the top-level list rather than being popped with the rest.
        if (refreshOnResume) {
            // A null name with POP_BACK_STACK_INCLUSIVE removes every entry. For example, from two
            // levels deep both entries go and only the top-level fragment is left.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            setRefreshOnResume(false);
        }

        if (pendingGroup != null) {
            onItemChosen(pendingGroup);
        }
        activeInstance = this;

        GroupsFragment groupFragment = getGroupFragment();
        // Any item left open while the screen was away is closed on return.
        groupFragment.closeOpenItem();

        if (pendingPop) {
            if (getFragmentManager().getBackStackEntryCount() > 0)
                getFragmentManager().popBackStack();
            pendingPop = false;
        }

        if (searchItem != null)
            searchItem.collapseActionView();
        instance = this;

    }

    /**
     * Each static is cleared only if it still points at this activity, so destroying an older
     * instance does not unregister a newer one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The statics let go of this screen once it is gone.
        if (instance == this)
            instance = null;
        if (activeInstance == this)
            activeInstance = null;
    }
}
