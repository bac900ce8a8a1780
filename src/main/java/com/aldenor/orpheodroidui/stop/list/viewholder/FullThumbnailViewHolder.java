/*
 * Lays out a stop as a full-width thumbnail with a text banner. On top of the base binding it
 * sizes the thumbnail by the stop's format, hides the banner when it has neither title nor
 * keycode, colors it, and shows a gradient view only when the list background is fully transparent
 * and the stop is active. With centerText set, the banner is pinned to the row's top and bottom,
 * and the keycode moves from its own view into the start of the title.
 */
package com.aldenor.orpheodroidui.stop.list.viewholder;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.list.ListThumbnailFormat;

public class FullThumbnailViewHolder extends BaseItemViewHolder {

    public View viewGradient;
    public View layoutBanner;

    /**
     * Inflates without attaching to the parent, since RecyclerView adds the row itself.
     */
    public static FullThumbnailViewHolder instance(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stop_list_item_full_width, parent, false);
        return new FullThumbnailViewHolder(view);
    }

    public FullThumbnailViewHolder(View itemView) {
        super(itemView);

        viewGradient = itemView.findViewById(R.id.list_item_view_gradient);
        layoutBanner = itemView.findViewById(R.id.list_item_layout_banner);
    }

    @Override
    public void initWith(boolean itemDisplayKeycode,
                         boolean centerText,
                         int itemBGColor,
                         int itemTextColor,
                         ListThumbnailFormat thumbnailFormat,
                         int itemTextAlignment) {

        super.initWith(itemDisplayKeycode, centerText, itemBGColor, itemTextColor, thumbnailFormat, itemTextAlignment);

        // Pinning to both parent edges stretches the banner over the full row height, so centered
        // text sits mid-row.
        if (centerText) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) layoutBanner.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutBanner.setLayoutParams(params);
        }
    }

    @Override
    public void updateUi(Stop stop, final IDataPersistence dataPersistence) {
        super.updateUi(stop, dataPersistence);

        ListThumbnailFormat format = getThumbnailFormat(stop);

        // AutoHeight stretches the image to the row width and lets height follow the loaded
        // bitmap; FixedHeight fills the row and crops the overflow. Any other format keeps the
        // layout's params.
        if (format == ListThumbnailFormat.FullWidthAutoHeight) {
            vignette.setScaleType(ImageView.ScaleType.FIT_XY);
            vignette.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
        } else if (format == ListThumbnailFormat.FullWidthFixedHeight) {
            vignette.setScaleType(ImageView.ScaleType.CENTER_CROP);
            vignette.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        // Unlike the base class, an empty title also hides the title view, as for inactive stops.
        text.setVisibility(text.getText().length() > 0 ? View.VISIBLE : View.GONE);

        // The subtitle alone does not keep the banner visible.
        if ((text.getVisibility() == View.GONE) && (txtKeycode.getVisibility() == View.GONE)) {
            layoutBanner.setVisibility(View.GONE);
        } else {
            layoutBanner.setVisibility(View.VISIBLE);
        }


        // A per-stop banner color takes precedence over the list color.
        Integer bgColor = TourMLManager.getInstance().getColorProperty(stop, "poi_banner_color");
        if (null != bgColor) {
            layoutBanner.setBackgroundColor(bgColor);
        } else {
            layoutBanner.setBackgroundColor(itemBGColor);
        }

        updateBackgroundGradientVisibility();
    }

    @Override
    protected int getEstimatedVignetteSize() {
        // Thumbnails are decoded to fit a square whose side is the display width in pixels; the
        // context must be an Activity or the cast throws.
        Display display = ((Activity) itemView.getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    @Override
    protected String getKeycode() {
        // Centered rows show the keycode inside the title (see getTitle), so the separate keycode
        // view stays empty and is hidden.
        if (centerText) {
            return "";
        }
        return super.getKeycode();
    }

    @Override
    protected String getTitle() {
        String title = super.getTitle();
        if (centerText) {
            // Calls super.getKeycode because this class's override returns empty when centered;
            // e.g. keycode 5 and title Hall give "5 - Hall".
            title = super.getKeycode() + title;
        }
        return title;
    }

    /**
     * The stop's poi_list_thumbnail_type property overrides the list-wide format for this row
     * only.
     */
    private ListThumbnailFormat getThumbnailFormat(Stop stop) {
        ListThumbnailFormat format = thumbnailFormat;
        String formatFromProperty = TourMLManager.getInstance()
                .getProperty(stop, "poi_list_thumbnail_type");
        if (!TextUtils.isEmpty(formatFromProperty)) {
            // The property must exactly match an enum constant name; any other value keeps the
            // list-wide format.
            format = ListThumbnailFormat.valueOf(formatFromProperty, format);
        }
        return format;
    }

    private void updateBackgroundGradientVisibility() {
        boolean isInactive = stop != null && stop.getView().equalsIgnoreCase("POI Inactive");
        // Only the list-wide color's alpha is checked; a stop's own banner color does not affect
        // the gradient.
        if (Color.alpha(itemBGColor) <= 0 && !isInactive) {
            viewGradient.setVisibility(View.VISIBLE);
        } else {
            viewGradient.setVisibility(View.GONE);
        }
    }

}
