/*
 * Shows a list of stops in a RecyclerView and picks, per stop, one of two holder kinds and a
 * layout from its thumbnail format. Settings arrive together through initWith, which replaces the
 * list and redraws every row. Each bind then reapplies those settings to the holder. Holders come
 * from a factory that can be swapped, and clicks from any holder go through this adapter to one
 * replaceable listener.
 */
package com.aldenor.orpheodroidui.stop.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.list.base.BaseItemHolderFactory;
import com.aldenor.orpheodroidui.stop.list.viewholder.BaseItemViewHolder;
import com.aldenor.orpheodroidui.stop.list.viewholder.LeftAlignThumbnailViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView.Adapter class that creates and attaches ViewHolder
 * implementations for the stop list fragments
 */
public class ListAdapter extends RecyclerView.Adapter<BaseItemViewHolder>
{
    /**
     * Each holder gets this in updateUi to render its stop.
     */
    protected final IDataPersistence dataPersistence;

    /**
     * Empty until initWith, so getItemCount is 0 and nothing binds before then. initWith keeps the
     * caller's list itself, not a copy.
     */
    protected List<Stop> stops;
    protected boolean itemDisplayKeycode;
    protected int itemBGColor;
    protected int itemTextColor;
    protected ListThumbnailFormat thumbnailFormat;
    protected BaseItemViewHolder.OnItemClickListener clickListener;
    protected boolean centerText;
    /**
     * Stays 0 until initWith. Only LeftAlign rows use it.
     */
    protected double density = 0f;
    /** Size of a list item when they use the FIXED_HEIGHT ViewHolder */
    protected int itemSize;
    /** This factory is used to create the BaseItemViewHolder implementations */
    protected BaseItemHolderFactory itemHolderFactory;

    /**
     * Constructor
     * @param context used to read the fixed item height
     * @param dataPersistence used by the view holders to display the stops
     */
    public ListAdapter(Context context, IDataPersistence dataPersistence) {
        stops = new ArrayList<Stop>();
        // Default height for FullWidthFixedHeight rows. updateItemSize can replace it later.
        itemSize = context.getResources().getDimensionPixelSize(R.dimen.stop_list_full_width_fixed_height);
        this.dataPersistence = dataPersistence;
        itemHolderFactory = new ListItemHolderFactory();
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        BaseItemViewHolder
                holder = itemHolderFactory.makeItem(parent, viewType);

        // The method reference reads clickListener at click time, so a listener set after the
        // holders exist still gets the clicks.
        holder.setOnClickListener(this::onClicked);
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        Stop stop = stops.get(position);
        // Every bind gets the display settings that are current, so a later initWith reaches
        // the holders that are already created too.
        holder.initWith(itemDisplayKeycode, centerText, itemBGColor, itemTextColor, thumbnailFormat, View.TEXT_ALIGNMENT_TEXT_START);
        holder.updateUi(stop, dataPersistence);
        // Uses the same per-stop lookup as getItemViewType, so the layout branch matches the
        // holder kind the factory built.
        switch (getThumbnailFormat(stop)) {
            case FullWidthFixedHeight:
                // Keeps the holder's current params and changes only the height to itemSize.
                ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                layoutParams.height = itemSize;
                holder.itemView.setLayoutParams(layoutParams);
                break;
            case FullWidthAutoHeight:
                // New params drop any fixed height left on a recycled view.
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case LeftAlign:
                ((LeftAlignThumbnailViewHolder)holder).setDensity(density);
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    // Adapter customization to deal with multiple type of ViewHolders
    public static final int VIEW_TYPE_LEFT_ALIGN = 0;
    public static final int VIEW_TYPE_FULL_WIDTH = 1;
    @Override
    public int getItemViewType(int position)
    {
        Stop stop = stops.get(position);
        ListThumbnailFormat thumbnailFormat = getThumbnailFormat(stop);
        // Example: a stop whose format resolves to FullWidthAutoHeight or FullWidthFixedHeight
        // gives 1, and LeftAlign gives 0. Both full-width formats share one holder kind and differ
        // only in layout params.
        return thumbnailFormat == ListThumbnailFormat.LeftAlign ? VIEW_TYPE_LEFT_ALIGN : VIEW_TYPE_FULL_WIDTH;
    }

    public void initWith(List<Stop> stops, boolean itemDisplayKeycode, boolean centerText,
                         int itemBGColor, int itemTextColor, ListThumbnailFormat thumbnailFormat, double density)
    {
        this.stops = stops;
        this.itemDisplayKeycode = itemDisplayKeycode;
        this.itemBGColor = itemBGColor;
        this.itemTextColor = itemTextColor;
        this.thumbnailFormat = thumbnailFormat;
        this.centerText = centerText;
        this.density = density;
        // Rebinds every visible row, so the new settings reach all holders.
        notifyDataSetChanged();
    }

    /**
     * @return the POIs currently displayed in the list
     */
    public List<Stop> getStops()
    {
        return stops;
    }

    public void setOnItemClickListener(BaseItemViewHolder.OnItemClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public void updateItemSize(int itemSize)
    {
        this.itemSize = itemSize;
        // Rebinds so fixed-height rows take the new size.
        notifyDataSetChanged();
    }

    public void setItemHolderFactory(BaseItemHolderFactory createItem)
    {
        // Only holders created after this call come from the new factory.
        this.itemHolderFactory = createItem;
    }

    protected void onClicked(Stop stop)
    {
        // With no listener set, clicks are ignored.
        if(this.clickListener != null)
            this.clickListener.onItemClicked(stop);
    }

    protected ListThumbnailFormat getThumbnailFormat(Stop stop) {

        // The list-wide format from initWith. It is used when the stop has no
        // "poi_list_thumbnail_type" value.
        ListThumbnailFormat listThumbnailFormat = thumbnailFormat;

        TourMLManager tourMLManager = TourMLManager.getInstance();
        String value = tourMLManager.getProperty(stop, "poi_list_thumbnail_type");
        if (!TextUtils.isEmpty(value)) {
            // valueOf is case-sensitive; a name that is not a ListThumbnailFormat constant keeps
            // the list-wide format.
            listThumbnailFormat = ListThumbnailFormat.valueOf(value, listThumbnailFormat);
        }
        return listThumbnailFormat;
    }
}
