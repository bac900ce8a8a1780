package com.aldenor.orpheodroidui.stop.list.base;

import android.view.ViewGroup;

import com.aldenor.orpheodroidui.stop.list.viewholder.BaseItemViewHolder;

/**
 * Creates the row view holders of a stop list adapter.
 */
public interface BaseItemHolderFactory {

    /**
     * @param parent the RecyclerView the row belongs to
     * @param viewType the adapter's view type of the row
     * @return a new holder for that view type
     */
    BaseItemViewHolder makeItem(ViewGroup parent, int viewType);
}
