/*
 * Builds the navigation drawer rows: each label is paired with the icon at the same position in
 * one of two parallel TypedArrays. The row at selectedIndex gets an orange background, white bold
 * text and the selected icon; every other row gets a white background, dark normal text and the
 * normal icon. The selection is fixed when the adapter is built, so changing it needs a new
 * adapter.
 */
package com.obreno.ui.widget;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obreno.activity.R;

public class DrawerAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final TypedArray normalIcons;
    private final TypedArray selectedIcons;
    private final String[] labels;
    /**
     * Compared with each row position, so a value outside 0 to labels.length - 1 highlights no
     * row.
     */
    private final int selectedIndex;

    public DrawerAdapter(Activity activity, TypedArray normalIcons, TypedArray selectedIcons, String[] labels, int selectedIndex) {
        super(activity, R.layout.listview_drawer, labels);
        this.activity = activity;
        this.normalIcons = normalIcons;
        this.selectedIcons = selectedIcons;
        this.labels = labels;
        this.selectedIndex = selectedIndex;
    }

    private View createRowView() {
        return activity.getLayoutInflater().inflate(R.layout.listview_drawer, null, true);
    }

    private ViewHolder createViewHolder(View rowView) {
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) rowView.findViewById(R.id.image);
        holder.label = (TextView) rowView.findViewById(R.id.text);
        return holder;
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View rowView = convertView;
        // Inflates only when no row is recycled; otherwise the holder comes back from the tag.
        if (rowView == null) {
            rowView = createRowView();
            holder = createViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Both branches set the background, colour, icon and typeface, so a recycled row never
        // keeps another row's highlight.
        if (position == selectedIndex) {
            rowView.setBackgroundColor(activity.getResources().getColor(R.color.orange));
            holder.label.setTextColor(activity.getResources().getColor(R.color.text_white));
            // Icons are read by the label's position, so both arrays have to line up with labels.
            holder.icon.setImageDrawable(selectedIcons.getDrawable(position));
            holder.label.setTypeface(null, Typeface.BOLD);
        } else {
            rowView.setBackgroundColor(activity.getResources().getColor(R.color.text_white));
            holder.label.setTextColor(activity.getResources().getColor(R.color.text_dark));
            holder.icon.setImageDrawable(normalIcons.getDrawable(position));
            holder.label.setTypeface(null, Typeface.NORMAL);
        }
        holder.label.setText(labels[position]);

        return rowView;
    }

    static class ViewHolder {
        public ImageView icon;
        public TextView label;
    }
}
