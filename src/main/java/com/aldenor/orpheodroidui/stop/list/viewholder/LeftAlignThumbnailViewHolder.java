/*
 * Binds a stop to a row with a thumbnail container and gives the whole row a state-list
 * background: pressed, focused and selected states show an altered shade of the banner color, and
 * the default state shows the plain color. setDensity scales vertical padding and thumbnail size
 * between minimum and maximum values taken from resources, driven by a density value.
 */
package com.aldenor.orpheodroidui.stop.list.viewholder;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Color;

public class LeftAlignThumbnailViewHolder extends BaseItemViewHolder {

    /**
     * Its height is set to the same computed thumbnail height as the thumbnail in setDensity.
     */
    private final ViewGroup vignetteContainer;

    public static LeftAlignThumbnailViewHolder instance(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stop_list_item_left_align, parent, false);
        return new LeftAlignThumbnailViewHolder(view);
    }

    public LeftAlignThumbnailViewHolder(View itemView) {
        super(itemView);
        vignetteContainer = itemView.findViewById(R.id.list_item_vignette_container);
    }

    @Override
    public void updateUi(Stop stop, final IDataPersistence dataPersistence) {
        super.updateUi(stop, dataPersistence);

        Integer bgColor = TourMLManager.getInstance().getColorProperty(stop, "poi_banner_color");
        if (bgColor == null) {
            bgColor = itemBGColor;
        }
        // The shade comes from altering the color by a factor of 0.8; inactive stops keep the
        // plain color in every state, so pressing them shows no change.
        int alteredBgcolor = Color.alterColor(bgColor, 0.8f);
        if (stop.getView().equalsIgnoreCase("POI Inactive")) {
            alteredBgcolor = bgColor;
        }
        // The first matching entry wins, so the empty state set, which matches any state, must be
        // added last.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(alteredBgcolor));
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(alteredBgcolor));
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(alteredBgcolor));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(bgColor));
        itemView.setBackground(stateListDrawable);
    }

    /**
     * The maximum thumbnail height serves both as Picasso's resize target and as setDensity's
     * upper bound.
     */
    protected int getEstimatedVignetteSize() {
        return itemView.getContext().getResources().getDimensionPixelSize(R.dimen.stop_list_left_align_thumbnail_max_height);
    }

    public void setDensity(double density) {
        // Change vertical padding according to the current density
        int maxVPadding = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.stop_list_left_align_max_vertical_padding);
        double minVPadding = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.stop_list_left_align_min_vertical_padding);
        // Maps density from -4..4 onto 0..1, e.g. -4 gives 0, 0 gives 0.5 and 4 gives 1; values
        // outside that range extrapolate beyond min and max.
        double densityRatio = (density + 4.0) * 0.125; // ratio between 0 (minimum size) and 1 (maximum size)
        // e.g. min 8px and max 16px at density 0 give 12px; the int cast truncates.
        int paddingVertical = (int) lerp(minVPadding, maxVPadding, densityRatio);
        // The start padding is reused on the end side, keeping horizontal padding symmetric.
        int paddingStart = itemView.getPaddingStart();
        itemView.setPadding(paddingStart, paddingVertical, paddingStart, paddingVertical);

        // Change thumbnail height according to the current density
        int minThumbnailHeight = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.stop_list_left_align_thumbnail_min_height);
        int maxThumbnailHeight = getEstimatedVignetteSize();
        int thumbnailHeight = (int) lerp(minThumbnailHeight, maxThumbnailHeight, densityRatio);

        boolean isSquareThumbnail = itemView.getContext().getResources().getBoolean(R.bool.stop_list_left_align_square_thumbnail);
        // Square mode sets height equal to width; otherwise height wraps the image while width
        // stays at the computed size.
        if (isSquareThumbnail) {
            vignette.getLayoutParams().height = thumbnailHeight;
        } else {
            vignette.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        vignette.getLayoutParams().width = thumbnailHeight;
        // Changing LayoutParams fields in place does not trigger a layout pass, hence
        // requestLayout on each view.
        vignette.requestLayout();
        progressBar.getLayoutParams().width = thumbnailHeight;
        progressBar.requestLayout();
        vignetteContainer.getLayoutParams().height = thumbnailHeight;
        vignetteContainer.requestLayout();
    }

    /**
     * Unclamped linear interpolation: ratio 0 returns start, 1 returns end, and other ratios fall
     * on the same line.
     */
    private double lerp(double start, double end, double ratio) {
        return start + ratio * (end - start);
    }

}
