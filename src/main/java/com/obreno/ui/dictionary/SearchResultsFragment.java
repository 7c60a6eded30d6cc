/*
 * Lists dictionary words matching a search query through one fragment instance shared for the
 * whole process. getInstance creates or reuses that instance and its adapter, search queries
 * DictionaryStore and refills the adapter, and onCreateView wires the empty-state label and the
 * list. searchResults is static and outlives the views, so a recreated view picks its empty-label
 * state from the last search.
 */
package com.obreno.ui.dictionary;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.LanguageFilter;
import com.obreno.ui.widget.SearchResultAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsFragment extends ListFragment {
    private static final String TAG = SearchResultsFragment.class.getSimpleName();

    /**
     * Replaced on each non-empty search. When nothing matches, it is set to a fresh empty list.
     */
    public static List<LanguageFilter> searchResults = new ArrayList<LanguageFilter>();
    private static SearchResultsFragment instance = null;
    private static SearchResultAdapter adapter = null;

    private TextView emptyView;
    private ListView listView;

    public boolean hasSearched = false;

    /**
     * Later calls return the same instance; the adapter is bound to the activity of the first
     * call and built again for a different one.
     */
    public static SearchResultsFragment getInstance(Activity activity) {
        if (instance == null) {
            instance = new SearchResultsFragment();
            adapter = new SearchResultAdapter(activity, searchResults);
            instance.setListAdapter(adapter);
        } else {
            // The contexts are compared by identity, so a recreated activity gets a new adapter
            // bound to it.
            if (adapter.getContext() != activity) {
                adapter = new SearchResultAdapter(activity, searchResults);
                instance.setListAdapter(adapter);
            }
        }
        return instance;
    }

    public void search(String query) {
        // An empty query clears the list and hides the empty label instead of showing it. This
        // branch leaves searchResults unchanged.
        if (query.length() < 1) {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            adapter.clear();
            adapter.addAll(new ArrayList<LanguageFilter>());
            adapter.notifyDataSetChanged();
            if (listView != null) {
                listView.setSelection(0);
            }
        } else {
            searchResults = DictionaryStore.getInstance().searchWords(query);
            // Matches are restricted by owner before display, using a copy of the store's result
            // list.
            searchResults = LanguageFilter.filterByOwner(new ArrayList<LanguageFilter>(searchResults));
            if (query.length() >= 1 && !searchResults.isEmpty()) {
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // With no matches, an empty list replaces the result, so the adapter and later
                // view creation see zero items.
                searchResults = new ArrayList<LanguageFilter>();
            }
            adapter.clear();
            adapter.addAll(searchResults);
            adapter.notifyDataSetChanged();
            if (listView != null) {
                // After each refill the list scrolls back to the first result.
                listView.setSelection(0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.activity_search_results, container, false);
        emptyView = (TextView) result.findViewById(R.id.view_list_empty);
        if(searchResults.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the label's space in the layout.
            emptyView.setVisibility(View.INVISIBLE);
        }
        listView = (ListView) result.findViewById(android.R.id.list);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listView != null) {
            listView.setSelection(0);
        }
    }

}
