package com.obreno.ui.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obreno.activity.R;
import com.obreno.dictionary.WordItem;
import com.obreno.ui.dictionary.GroupsFragment;

import java.util.List;

/**
 * Rows of the dictionaries list (the fragment has no parent group) or of one dictionary's groups.
 * The front of a row shows the name and its counts and a button that opens or closes the row;
 * swiping the front aside or that button shows the row's actions: add (a group to a dictionary,
 * words to a group), edit, relearn and delete, handed to the CardActionListener. A bought
 * dictionary or group is neither added to nor edited, and the difficult-words group can only be
 * relearned.
 */
public class GroupsAdapter extends ArrayAdapter<WordItem> {

    private final GroupsFragment fragment;
    private CardActionListener listener;

    public GroupsAdapter(Activity activity, GroupsFragment fragment, List<WordItem> groups) {
        super(activity, R.layout.listview_groups, groups);
        this.fragment = fragment;
    }

    public void setCardActionListener(CardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.listview_groups, parent, false);
        }
        final WordItem item = getItem(position);
        boolean atRoot = fragment.getParentGroup() == null;
        boolean difficultGroup = item.id != null && item.id.startsWith("DIFF#");
        boolean bought = "yes".equals(item.hidden);

        ((TextView) row.findViewById(R.id.groups_row_name)).setText(item.word);
        ((TextView) row.findViewById(R.id.groups_row_counts)).setText(atRoot
                ? getContext().getString(R.string.groups_row_words, item.getCount())
                : getContext().getString(R.string.groups_row_learned, item.rank, item.count));

        row.findViewById(R.id.groups_row_actions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.setOpenedItem(position);
            }
        });

        TextView add = (TextView) row.findViewById(R.id.groups_row_add);
        add.setText(atRoot ? R.string.btn_add_group : R.string.btn_add_words);
        add.setVisibility(difficultGroup || bought ? View.GONE : View.VISIBLE);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAddRequested(item);
                }
            }
        });

        View edit = row.findViewById(R.id.groups_row_edit);
        edit.setVisibility(difficultGroup || bought ? View.GONE : View.VISIBLE);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEditRequested(item);
                }
            }
        });

        row.findViewById(R.id.groups_row_relearn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.confirmRelearn(item);
                }
            }
        });

        View delete = row.findViewById(R.id.groups_row_delete);
        delete.setVisibility(difficultGroup ? View.GONE : View.VISIBLE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.confirmDelete(item, position);
                }
            }
        });
        return row;
    }
}
