/*
 * Shows either the top-level dictionaries or the child groups of one parent as a swipeable list,
 * depending on whether parentGroup is null. onCreate resolves the parent from the arguments and,
 * at top level, either redirects to the welcome screen or offers to download missing audio.
 * onCreateView wires the list. onResume calls reloadData, which fetches, filters and sorts the
 * groups into a new adapter while keeping the scroll position. selectedPosition tracks the
 * swiped-open row, and setOpenedItem, closeOpenItem, reloadData and the swipe callbacks keep it
 * current. The host activity must implement ActivityCallback, and the menu handlers also cast it
 * to DrawerActivity.
 */
package com.obreno.ui.dictionary;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.WordItem;
import com.obreno.ui.activity.ActivityCallback;
import com.obreno.ui.activity.AddEditGroupActivity;
import com.obreno.ui.activity.BaseActivity;
import com.obreno.ui.activity.DrawerActivity;
import com.obreno.ui.activity.SettingsSyncActivity;
import com.obreno.ui.activity.StoreActivity;
import com.obreno.ui.activity.WelcomeActivity;
import com.obreno.ui.widget.CardActionListener;
import com.obreno.ui.widget.GroupsAdapter;
import com.obreno.utils.App;
import com.obreno.web.StoreInternetManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupsFragment extends Fragment{
    private static final String TAG = GroupsFragment.class.getSimpleName();

    /**
     * A null value means the fragment lists top-level dictionaries. Otherwise it lists this
     * group's children.
     */
    private WordItem parentGroup = null;

    private SwipeListView listView;
    private TextView labelText;
    private TextView emptyText;
    private TextView titleText;

    /**
     * Index of the swiped-open row, or -1 when no row is open.
     */
    private int selectedPosition = -1;

    /**
     * Static, and replaced by every reloadData call, so it holds the adapter from the most recent
     * reload of any instance.
     */
    public static GroupsAdapter adapter = null;

    /**
     * Kept so it can be applied again to each new adapter that reloadData builds.
     */
    private CardActionListener listener;

    /**
     * Set in onCreate for a hidden parent. onPrepareOptionsMenu then removes the add action.
     */
    private boolean isLocked = false;

    public GroupsFragment(){ }

    /**
     * A null group leaves the fragment without arguments, so onCreate keeps parentGroup null and
     * the fragment shows the top level.
     */
    public static GroupsFragment newInstance(WordItem group) {
        GroupsFragment fragment = new GroupsFragment();
        if(group != null) {
            Bundle args = new Bundle();
            args.putString("parent_group_id", group.id);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Builds a yes/no dialog but shows it only if the scan below finds a qualifying dictionary. A
     * dictionary qualifies when it is an owned top-level one with audio words still undownloaded
     * and the store manager can find it by id. For example, a total of 120 with 80 downloaded
     * qualifies, while a total of 0 never does.
     */
    private void showDownloadAudioDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setMessage(getString(R.string.msg_dialog_on_start_download_audio));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list is scanned again at click time, so the downloads started match the
                // store's state when the user answers, not when the dialog was built.
                List<WordItem> parentGroups = DictionaryStore.getInstance().getParentGroups();
                parentGroups = WordItem.filterByOwner(new ArrayList<WordItem>(parentGroups));
                Collections.sort(parentGroups);
                for (WordItem group : parentGroups) {
                    int downloadedCount = DictionaryStore.getInstance().getDownloadedAudioWordsCount(group.id);
                    int totalCount = DictionaryStore.getInstance().getTotalAudioWordsCount(group.id);
                    if (totalCount > 0 && downloadedCount < totalCount) {
                        if (StoreInternetManager.getInstance().findDictionaryById(group.id) != null) {
                            // The store entry is disabled before its audio download starts, which
                            // passes in the entry's own progress view.
                            StoreInternetManager.getInstance().findDictionaryById(group.id).setEnabled(false);
                            StoreInternetManager.getInstance().downloadAudio(StoreInternetManager.getInstance().findDictionaryById(group.id), StoreInternetManager.getInstance().findDictionaryById(group.id).getProgressView());
                        }
                     }
                }
                dialog.cancel();
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // This scan repeats the click handler's test only to decide whether the dialog is shown at
        // all.
        List<WordItem> parentGroups = DictionaryStore.getInstance().getParentGroups();
        parentGroups = WordItem.filterByOwner(new ArrayList<WordItem>(parentGroups));
        Collections.sort(parentGroups);
        boolean hasAudioData = false;
        for (WordItem group : parentGroups) {
            int downloadedCount = DictionaryStore.getInstance().getDownloadedAudioWordsCount(group.id);
            int totalCount = DictionaryStore.getInstance().getTotalAudioWordsCount(group.id);
            if (totalCount > 0 && downloadedCount < totalCount) {
                if (StoreInternetManager.getInstance().findDictionaryById(group.id) != null) {
                    hasAudioData = true;
                }
            }
        }
        if (hasAudioData) {
            alertDialogBuilder.show();
        }
    }

    public WordItem getParentGroup() {
        return parentGroup;
    }

    /**
     * For a different position, the old selection is handed to closeAnimate before the new one goes
     * to openAnimate, and the new one becomes tracked. For the same position, tracking is unchanged.
     */
    public void setOpenedItem(int position) {
        if (selectedPosition == position) {
            listView.closeAnimate(position);
        } else {
            listView.closeAnimate(selectedPosition);
            listView.openAnimate(position);
            selectedPosition = position;
        }
    }

    /**
     * If no adapter is attached yet, the listener is only stored, and reloadData applies it to the
     * adapter it builds.
     */
    public void setAdapterListener(CardActionListener listener) {
        this.listener = listener;
        if (listView != null && listView.getAdapter() != null) {
            ((GroupsAdapter)listView.getAdapter()).setCardActionListener(this.listener);
        }
    }

    /**
     * Requires onCreateView to have run, since it writes to the list and text views. The top level
     * hides the up button and the label; a child level shows them and uses the parent's word as
     * the title.
     */
    public void reloadData() {
        int index = 0;
        int top = 0;
        List<WordItem> groups;
        if (parentGroup == null) {
            ActionBar ab = getActivity().getActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(false);
                ab.setHomeButtonEnabled(false);
            }
            groups = DictionaryStore.getInstance().getParentGroups();
            // The locked state passed to the activity is true at top level and false inside a
            // group.
            getGroupsActivity().setLockedState(true);
            titleText.setText(R.string.title_activity_dictionaries);
            labelText.setVisibility(View.GONE);
            emptyText.setText(R.string.msg_list_of_dictionaries_empty);
        } else {
            ActionBar ab = getActivity().getActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setHomeButtonEnabled(true);
            }
            groups = DictionaryStore.getInstance().getChildGroups(parentGroup);
            getGroupsActivity().setLockedState(false);
            titleText.setText(parentGroup.word);
            labelText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.msg_list_of_groups_empty);
        }
        // Records the first visible row and its pixel offset so the list can return to the same
        // spot after the adapter is replaced. For example, row 5 scrolled 30 px up gives index 5
        // and top -30, which setSelectionFromTop restores.
        index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        top = (v == null) ? 0 : v.getTop();
        // The tracked row is handed to dismiss only while it is within the old adapter's count. Tracking
        // is reset to -1 after the reload either way.
        if (selectedPosition >= 0) {
            if (listView.getAdapter() != null && listView.getAdapter().getCount() > selectedPosition) {
                listView.dismiss(selectedPosition);
            }
        }
        // The store's list is wrapped in a new ArrayList before owner filtering. The result is
        // then sorted by WordItem's natural ordering.
        groups = WordItem.filterByOwner(new ArrayList<WordItem>(groups));
        Collections.sort(groups);
        // A new adapter is built on each reload. It is given this fragment so its rows can call
        // back into it.
        adapter = new GroupsAdapter(getActivity(), this, groups);
        listView.setAdapter(adapter);
        if (listener != null) {
            setAdapterListener(listener);
        }
        listView.setSelectionFromTop(index, top);
        // The adapter was replaced, so any earlier open-row index no longer applies.
        selectedPosition = -1;
        Log.d(TAG, "Reload data on list.");
    }

    public void setParentGroup(WordItem parent) {
        parentGroup = parent;
    }

    /**
     * The return value tells the caller whether an open row was actually closed.
     */
    public boolean closeOpenItem() {
        if (selectedPosition >= 0) {
            listView.closeOpenedItems();
            selectedPosition = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the fragment is detached. If the activity does not implement
     * ActivityCallback, the ClassCastException is rethrown with a message naming the activity.
     */
    protected ActivityCallback getGroupsActivity() {
        if (getActivity() == null) {
            return null;
        }
        try {
            return (ActivityCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement ActivityCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String groupId = args.getString("parent_group_id");
            // The lookup uses the id saved by newInstance, so the parent is reloaded from the
            // store instead of carried in the bundle.
            parentGroup = DictionaryStore.getInstance().getGroup(groupId);
            // A group whose hidden field equals "yes" locks the fragment. A group no longer in the
            // store leaves parentGroup null, so the fragment shows the top level.
            if (parentGroup != null && parentGroup.hidden.equals("yes")) {
                isLocked = true;
            }
        }

        setHasOptionsMenu(true);
        // This runs only at top level and only when DictionaryStore reports a transaction depth of
        // 0. A null StoreInternetManager instance sends the user to WelcomeActivity in a new task
        // and finishes the host activity; otherwise the audio dialog check runs.
        if (parentGroup == null && DictionaryStore.getTransactionDepth() == 0) {
            if (StoreInternetManager.getInstance() == null) {
                Intent intent = new Intent(App.getContext(), WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                getActivity().finish();
            } else {
                showDownloadAudioDialog();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_groups, container, false);

        listView = (SwipeListView) result.findViewById(R.id.list);
        labelText = (TextView) result.findViewById(R.id.text_label_groups_list);
        emptyText = (TextView) result.findViewById(R.id.text_empty_list);
        titleText = (TextView) result.findViewById(R.id.title_from_actionbar);
        listView.setSwipeListViewListener(new GroupsSwipeListener());
        listView.setEmptyView(emptyText);

        // Both swipe offsets are the difference between the two screen dimensions, with the order
        // chosen by orientation. For example, in portrait with x 1080 and y 1920, the offset is
        // -840.
        Point screenSize = ((BaseActivity)getActivity()).getScreenSize();
        int offsetLeft;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            offsetLeft = screenSize.y - screenSize.x;
        }else{
            offsetLeft = screenSize.x - screenSize.y;
        }
        listView.setOffsetLeft(offsetLeft);
        listView.setOffsetRight(offsetLeft);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                ((DrawerActivity)getGroupsActivity()).closeDrawer();
                getActivity().onBackPressed();
                result = true;
                break;
            case R.id.sync:
                ((DrawerActivity)getActivity()).closeDrawer();
                startActivity(new Intent(getActivity(), SettingsSyncActivity.class));
                result = true;
                break;
            case R.id.store:
                ((DrawerActivity)getActivity()).closeDrawer();
                startActivity(new Intent(getActivity(), StoreActivity.class));
                result = true;
                break;
            case R.id.action_add:
                // At top level parentGroup is null, so the add screen gets no parent.
                AddEditGroupActivity.startAdd(getActivity(), parentGroup);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null && menu.findItem(R.id.action_add) != null) {
            // The add action is titled for a dictionary at top level and for a group otherwise,
            // and it is removed entirely when the fragment is locked.
            menu.findItem(R.id.action_add).setTitle(
                    parentGroup == null ? R.string.btn_add_dict : R.string.btn_add_group);
            if (isLocked) {
                menu.removeItem(R.id.action_add);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadData();
        // The reload runs first. If the parent group has since been removed from the store, the
        // fragment then leaves through a back press.
        if (parentGroup != null && DictionaryStore.getInstance().getGroup(parentGroup.id) == null) {
            this.getActivity().onBackPressed();
        }
    }

    /**
     * Only onClickFrontView, onOpened and onClosed have bodies. The other callbacks do
     * nothing.
     */
    private class GroupsSwipeListener implements SwipeListViewListener {

        @Override
        public void onListChanged() {
        }

        @Override
        public void onClickFrontView(int position) {
            // A tap on a row's front passes that row's WordItem to the host activity.
            getGroupsActivity().onItemChosen((WordItem)listView.getItemAtPosition(position));
        }

        @Override
        public void onMove(int position, float x) {
        }

        @Override
        public void onDismiss(int[] reverseSortedPositions) {
        }

        @Override
        public void onOpened(int position, boolean toRight) {
            // When a different row becomes tracked, the previous one is first handed to closeAnimate. This
            // keeps at most one row tracked.
            if (selectedPosition >= 0 && selectedPosition != position) {
                listView.closeAnimate(selectedPosition);
            }
            selectedPosition = position;
        }

        @Override
        public int onChangeSwipeMode(int position) {
            return -1;
        }

        @Override
        public void onClickBackView(int position) {
        }

        @Override
        public void onChoiceStarted() {
        }

        @Override
        public void onChoiceEnded() {
        }

        @Override
        public void onStartClose(int position, boolean right) {
        }

        @Override
        public void onStartOpen(int position, int action, boolean right) {
        }

        @Override
        public void onClosed(int position, boolean fromRight) {
            // Tracking is cleared only when the closed row is the tracked one, so closing some
            // other row leaves the open row recorded.
            if (selectedPosition == position) {
                selectedPosition = -1;
            }
        }

        @Override
        public void onChoiceChanged(int position, boolean selected) {

        }

        @Override
        public void onFirstListItem() {
        }

        @Override
        public void onLastListItem() {
        }
    }
}
