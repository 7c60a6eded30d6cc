/*
 * Spinner adapter that shows each WordItem's word in the regular typeface, reusing row views
 * through a holder stored in the tag.
 */
package com.obreno.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obreno.activity.R;
import com.obreno.dictionary.WordItem;
import com.obreno.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<WordItem> {

    public SpinnerAdapter(Context context)
    {
        // Starts with an empty, modifiable list, so items can be added later through the adapter.
        this(context, new ArrayList<WordItem>());
    }


    public SpinnerAdapter(Context context, List<WordItem> items)
    {
        super(context, R.layout.simple_spinner_item, items);
    }

    /**
     * Runs after the super constructor, so getContext() already returns the context passed in.
     */
    private final Typeface typeface = DisplayUtils.getTypeface(this.getContext(), DisplayUtils.FontStyle.REGULAR);

    static class SpinnerViewHolder {
        public TextView text;
    }

    /**
     * Only getView is overridden, so drop-down rows fall back to ArrayAdapter's own rendering.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if(rowView == null){
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.simple_spinner_item, null, true);
            SpinnerViewHolder viewHolder = new SpinnerViewHolder();
            viewHolder.text = (TextView) rowView.findViewById(R.id.text1);
            rowView.setTag(viewHolder);
        }

        SpinnerViewHolder holder = (SpinnerViewHolder) rowView.getTag();

        holder.text.setTypeface(typeface);
        // Shows the word field rather than the item's toString().
        holder.text.setText(getItem(position).word);

        return rowView;
    }
}
