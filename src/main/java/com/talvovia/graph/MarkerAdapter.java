/*
 * Backs the marker picker's list with drawable ids: addItem appends ids before the list shows
 * them, and getView turns each one into a padded ImageView, reusing a recycled row when it can.
 */
package com.talvovia.graph;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The rows of the marker picker: one marker icon per row, in the order they were added.
 */
class MarkerAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Integer> icons = new ArrayList<Integer>();

    MarkerAdapter(Context context) {
        this.context = context;
    }

    void addItem(int drawableId) {
        icons.add(drawableId);
    }

    @Override
    public int getCount() {
        return icons.size();
    }

    @Override
    public Object getItem(int position) {
        return icons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when it is an ImageView; any other view passed in is
        // ignored and a new one is made.
        ImageView view = (convertView instanceof ImageView) ? (ImageView) convertView
            : new ImageView(context);
        // 8dp in pixels, truncated: a density of 1.5 gives 12.
        int padding = (int) (8.0f * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setImageResource(icons.get(position));
        return view;
    }
}
