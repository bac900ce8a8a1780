/*
 * Supplies BaseStopListFragment with its pieces: a vertical linear layout, an even margin around
 * each row and a ListAdapter over the fragment's data persistence.
 */
package com.aldenor.orpheodroidui.stop.list;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.list.base.BaseStopListFragment;

/**
 * The "Poi LIST" screen: the stops that follow the list stop, one row each, top to bottom.
 */
public class StopListFragment extends BaseStopListFragment {

    @Override
    protected RecyclerView.LayoutManager buildLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    protected RecyclerView.ItemDecoration buildMarginItemDecoration() {
        // Read once when the decoration is built; every row gets this margin on all four sides, so
        // two neighbouring rows end up two margins apart.
        final int margin = getResources().getDimensionPixelSize(R.dimen.stop_list_item_margin);
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(margin, margin, margin, margin);
            }
        };
    }

    @Override
    protected ListAdapter buildAdapter() {
        return new ListAdapter(getContext(), dataPersistence);
    }
}
