/*
 * Binds one tour stop to a recycled list row. initWith stores list-wide display settings, and
 * updateUi, called on each bind, fills the title, subtitle and keycode text and starts the
 * thumbnail load. The thumbnail goes from downloadAsset to a persistence lookup by source URI,
 * then to a Picasso load of the stored file, and each callback may arrive off the main thread. The
 * stop field is shared state: updateUi sets it, and the click handler and the async callbacks read
 * it, the callbacks to drop results for a stop the row no longer shows. initWith must run before
 * updateUi, which reads the colors and alignment it stores.
 */
package com.aldenor.orpheodroidui.stop.list.viewholder;

import android.app.Activity;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.list.ListThumbnailFormat;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Arrays;

/**
 * Subclasses inflate the layout and supply getEstimatedVignetteSize, the pixel size Picasso
 * resizes thumbnails to.
 */
abstract public class BaseItemViewHolder extends RecyclerView.ViewHolder {

    protected ListThumbnailFormat thumbnailFormat;
    protected Stop stop;
    /**
     * List-wide fallback colors, used when the stop has no poi_banner_color or
     * poi_banner_text_color property.
     */
    protected int itemBGColor;
    protected int itemTextColor;
    protected boolean centerText;
    /**
     * Either this list-wide flag or the stop's poi_display_keycode property turns the keycode on.
     */
    protected boolean itemDisplayKeycode;
    /**
     * Applied only when centerText is false; centered rows rely on gravity alone.
     */
    protected int itemTextAlignment;

    public BrateriaTextView text;
    public BrateriaTextView txtKeycode;
    public BrateriaTextView txtSubtitle;
    public ImageView vignette;
    public ProgressBar progressBar;

    protected OnItemClickListener clickListener;

    public BaseItemViewHolder(View itemView) {
        super(itemView);

        text = itemView.findViewById(R.id.list_item_text);
        text.setTextSize(FontSize.H6);
        txtSubtitle = itemView.findViewById(R.id.list_item_txt_subtitle);
        txtSubtitle.setTextSize(FontSize.body1);
        txtKeycode = itemView.findViewById(R.id.list_item_txt_keycode);
        txtKeycode.setTextSize(FontSize.H6);

        progressBar = itemView.findViewById(R.id.list_item_progressbar);
        vignette = itemView.findViewById(R.id.list_item_vignette);

        // A click reports the stop bound most recently, so the listener needs no adapter position
        // lookup.
        itemView.setOnClickListener(this::onItemClicked);
    }

    public void initWith(boolean itemDisplayKeycode,
                         boolean centerText,
                         int itemBGColor,
                         int itemTextColor,
                         ListThumbnailFormat thumbnailFormat,
                         int itemTextAlignment) {
        this.itemDisplayKeycode = itemDisplayKeycode;
        this.itemBGColor = itemBGColor;
        this.itemTextColor = itemTextColor;
        this.thumbnailFormat = thumbnailFormat;
        this.centerText = centerText;
        this.itemTextAlignment = itemTextAlignment;
        // Centered rows center on both axes; otherwise text starts at the leading edge, vertically
        // centered, and the subtitle copies that gravity so both lines align.
        text.setGravity(centerText ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        txtSubtitle.setGravity(text.getGravity());
    }
    public void updateUi(Stop stop, final IDataPersistence dataPersistence) {
        this.stop = stop;

        // A per-stop text color overrides the list color and is applied to all three text views.
        Integer textColor = TourMLManager.getInstance().getColorProperty(stop, "poi_banner_text_color");
        if (null == textColor) {
            textColor = itemTextColor;
        }
        text.setTextColor(textColor);
        txtSubtitle.setTextColor(textColor);
        txtKeycode.setTextColor(textColor);

        if (!centerText) {
            text.setTextAlignment(itemTextAlignment);
        }

        // Inactive stops get blank text, which also hides the keycode and subtitle views through
        // the length checks below.
        if (stop.getView().equalsIgnoreCase("POI Inactive")) {
            text.setText("");
            txtSubtitle.setText("");
            txtKeycode.setText("");
        } else {
            // Only the title is parsed as HTML; subtitle and keycode are set as plain text.
            Spanned spanned = HtmlCompat.fromHtml(getTitle(), HtmlCompat.FROM_HTML_MODE_LEGACY);
            text.setText(spanned);
            txtSubtitle.setText(getSubtitle());
            txtKeycode.setText(getKeycode());
        }

        // Empty text collapses the view with GONE, so it takes no space in the row.
        txtKeycode.setVisibility(txtKeycode.getText().length() > 0 ? View.VISIBLE : View.GONE);
        txtSubtitle.setVisibility(txtSubtitle.getText().length() > 0 ? View.VISIBLE : View.GONE);

        Tour tour = TourMLManager.getInstance().getCurrentTour();
        // The thumbnail is looked up under two usage names; a null result hides both thumbnail and
        // spinner in initVignetteView.
        Asset vignetteAsset = TourMLManager.getInstance().getAsset(
                tour, stop,
                Arrays.asList("poi_thumbnail", "list_item_image")
        );
        initVignetteView(vignetteAsset, dataPersistence);
    }

    public void setOnClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    protected abstract int getEstimatedVignetteSize();

    /**
     * Without an asset both thumbnail and spinner are hidden; otherwise the spinner shows until
     * loadVignetteInView ends the load. If no source or no stored record is found, the spinner
     * stays visible. A load still running for the stop that a recycled row showed before is
     * dropped.
     */
    protected void initVignetteView(Asset vignetteAsset, IDataPersistence dataPersistence) {
        // Captures the stop bound now; the callbacks compare it with the field so a row rebound to
        // another stop ignores the late result.
        final Stop requestedStop = stop;
        // Cancels any Picasso load still aimed at this ImageView from an earlier bind, so it
        // cannot overwrite the new thumbnail.
        Picasso.get().cancelRequest(vignette);
        if (vignetteAsset == null) {
            progressBar.setVisibility(View.GONE);
            vignette.setVisibility(View.GONE);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        vignette.setVisibility(View.GONE);

        DownloadManager.getInstance().downloadAsset(itemView.getContext(), vignetteAsset, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset downloadedAsset) {
                // Only the asset's first source is used; a null source or URI returns here and
                // leaves the spinner visible.
                final Source source = downloadedAsset.getAsset().getSourceList().get(0);
                if (null == source || null == source.getUri()) {
                    return;
                }

                dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB sourceDb) {
                        if (null == sourceDb) {
                            return;
                        }
                        ((Activity) vignette.getContext()).runOnUiThread(() -> {
                            // Reference comparison: an equal but distinct Stop object counts as a
                            // different stop and the result is dropped.
                            if (requestedStop == stop) {
                                loadVignetteInView(sourceDb.getFilePath());
                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * Callbacks can arrive off the main thread, so the views are changed and the Picasso request
     * made on the UI thread. The view's context must be an Activity or the cast throws.
     */
    protected void loadVignetteInView(String filePath) {
        ((Activity) vignette.getContext()).runOnUiThread(() -> {
            // A stored record without a file path hides both views rather than leaving the spinner
            // spinning.
            if (filePath == null || filePath.isEmpty()) {
                vignette.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                return;
            }

            File vignetteFile = new File(filePath);
            // Resizing to a square of this size with centerInside keeps the aspect ratio within
            // that square, e.g. a 1200x800 file at size 600 becomes 600x400.
            int vignetteSize = getEstimatedVignetteSize();

            Picasso.get().load(vignetteFile)
                    .resize(vignetteSize, vignetteSize)
                    .centerInside()
                    .into(vignette, new Callback() {
                        @Override
                        public void onSuccess() {
                            vignette.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            // A failed decode hides the spinner and the thumbnail, leaving a
                            // text-only row.
                            vignette.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        });
    }

    /**
     * Does nothing until setOnClickListener is called; passes stop, which is null before the first
     * updateUi.
     */
    protected void onItemClicked(View view) {
        if (clickListener != null) {
            clickListener.onItemClicked(stop);
        }
    }

    /**
     * Prefers the poi_list_title property over the stop's own title and never returns null, since
     * updateUi hands the result to fromHtml.
     */
    protected String getTitle() {
        if (stop == null) {
            return "";
        }

        String title = TourMLManager.getInstance().getProperty(stop, "poi_list_title");
        if (title == null) {
            title = stop.getTitle();
        }

        return title != null ? title : "";
    }

    protected String getSubtitle() {
        if (stop == null) {
            return "";
        }

        String subtitle = TourMLManager.getInstance().getProperty(stop, "poi_subtitle");
        return subtitle != null ? subtitle : "";
    }

    protected String getKeycode() {
        String txt = "";
        // A keycode of "-1" or a missing one counts as none. The separator depends on the stop's
        // own title, not the poi_list_title that getTitle may show; e.g. keycode 12 with a titled
        // stop gives "12 - ", ready to prefix a title.
        if (stop != null && shouldDisplayKeycode()) {
            String keyCodeStr = TourMLManager.getInstance().getProperty(stop, "keycode");
            txt = (keyCodeStr != null && !keyCodeStr.equals("-1")) ? keyCodeStr : "";
            if (!TextUtils.isEmpty(stop.getTitle()) && !TextUtils.isEmpty(txt)) {
                txt += " - ";
            }
        }

        return txt;
    }

    protected boolean shouldDisplayKeycode() {
        boolean displayKeycodeProperty = TourMLManager.getInstance().isProperty(stop, "poi_display_keycode");
        return itemDisplayKeycode || displayKeycodeProperty;
    }

    /**
     * Implemented by the list owner to receive the stop of a tapped row.
     */
    public interface OnItemClickListener {
        void onItemClicked(Stop stop);
    }

}
