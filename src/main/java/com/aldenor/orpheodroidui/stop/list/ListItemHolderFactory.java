/*
 * Chooses a row view holder for a stop list by the adapter's view type.
 */
package com.aldenor.orpheodroidui.stop.list;

import android.view.ViewGroup;

import com.aldenor.orpheodroidui.stop.list.base.BaseItemHolderFactory;
import com.aldenor.orpheodroidui.stop.list.viewholder.BaseItemViewHolder;
import com.aldenor.orpheodroidui.stop.list.viewholder.FullThumbnailViewHolder;
import com.aldenor.orpheodroidui.stop.list.viewholder.LeftAlignThumbnailViewHolder;

/**
 * Default holder factory of ListAdapter: a LeftAlign row or a full-width row by view type.
 */
public class ListItemHolderFactory implements BaseItemHolderFactory {

    @Override
    public BaseItemViewHolder makeItem(ViewGroup parent, int viewType) {
        // Only VIEW_TYPE_LEFT_ALIGN gets the left-aligned row; every other view type, unknown ones
        // included, falls through to the full-thumbnail holder.
        if (viewType == ListAdapter.VIEW_TYPE_LEFT_ALIGN) {
            return LeftAlignThumbnailViewHolder.instance(parent);
        }
        return FullThumbnailViewHolder.instance(parent);
    }
}
