package com.obreno.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The exam's group list: one row per group, any number of them selected. The rows are painted
 * from selectedPositions each time they are shown, so recycled rows and rows that were off screen
 * when all were selected get the right colour.
 */
public class GroupAdapter extends SimpleAdapter {

    /**
     * The selected list positions, in the order they were selected.
     */
    public ArrayList<Integer> selectedPositions = new ArrayList<Integer>();

    private int backgroundColor;
    private int selectedColor;

    public GroupAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                        String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    public void setColors(int backgroundColor, int selectedColor) {
        this.backgroundColor = backgroundColor;
        this.selectedColor = selectedColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        row.setBackgroundColor(selectedPositions.contains(Integer.valueOf(position))
                ? selectedColor : backgroundColor);
        return row;
    }
}
