/*
 * Renders each LanguageFilter search hit as a row with a formatted dictionary-and-group label, the
 * word and its translation, all in the regular typeface. Tapping a row opens CardActivity at that
 * word inside its group, which is looked up by groupId in DictionaryStore. Row views are reused
 * through a view holder kept in the view's tag.
 */
package com.obreno.ui.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.LanguageFilter;
import com.obreno.ui.activity.CardActivity;
import com.obreno.utils.DisplayUtils;

import java.util.List;

public class SearchResultAdapter extends ArrayAdapter<LanguageFilter> {

    /**
     * Loaded once in the constructor, so binding a row never fetches the typeface or format string
     * again.
     */
    private final Typeface typeface;
    private final String hierarchyFormat;
    private Activity activity;

    public SearchResultAdapter(Activity activity, List<LanguageFilter> filters)
    {
        super(activity, R.layout.listview_search_result, filters);
        this.activity = activity;
        typeface = DisplayUtils.getTypeface(activity, DisplayUtils.FontStyle.REGULAR);
        // Filled in getView with dictionaryName and groupName, in that order.
        hierarchyFormat = activity.getResources().getString(R.string.lb_search_result_groups_hierarchy);
    }

    static class SearchResultViewHolder {
        public TextView groupName;
        public TextView firstWord;
        public TextView secondWord;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            // Inflated only when there is no recycled row; the holder stored in the tag lets later
            // binds skip findViewById.
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.listview_search_result, null, true);
            SearchResultViewHolder viewHolder = new SearchResultViewHolder();
            // store the holder with the view.
            viewHolder.groupName = (TextView) rowView.findViewById(R.id.group_name);
            viewHolder.firstWord = (TextView) rowView.findViewById(R.id.word1);
            viewHolder.secondWord = (TextView) rowView.findViewById(R.id.word2);
            rowView.setTag(viewHolder);
        }

        // fill data
        final SearchResultViewHolder holder = (SearchResultViewHolder) rowView.getTag();
        final LanguageFilter item = getItem(position);
        holder.groupName.setText(String.format(hierarchyFormat, item.dictionaryName, item.groupName));
        holder.firstWord.setText(item.word);
        holder.secondWord.setText(item.translation);
        //and set fonts
        holder.groupName.setTypeface(typeface);
        holder.firstWord.setTypeface(typeface);
        holder.secondWord.setTypeface(typeface);

        //and set onClick
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CardActivity.launchAtWord(activity, DictionaryStore.getInstance().getGroup(item.groupId), item.id);
            }
        });

        return rowView;
    }
}
