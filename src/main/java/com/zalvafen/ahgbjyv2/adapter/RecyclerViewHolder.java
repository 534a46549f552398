/*
 * Keeps the child views of one row in a SparseArray keyed by view id, so binding the same holder
 * again skips findViewById.
 */
package com.zalvafen.ahgbjyv2.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A holder that finds its item's views by id once and keeps them.
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public RecyclerViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The first lookup for an id searches itemView and stores the result. A null result is stored
     * too, but reads back as a miss, so it is searched again next time. The cast is unchecked, so
     * asking for the wrong type fails with ClassCastException at the caller's assignment.
     */
    public <T extends View> T getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

    public TextView getTextView(int id) {
        return getView(id);
    }

    public ImageView getImageView(int id) {
        return getView(id);
    }
}
