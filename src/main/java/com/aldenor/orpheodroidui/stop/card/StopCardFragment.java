/*
 * Builds the card screen for one tour stop. It takes the gallery pager, indicator and arrows that
 * the parent audio fragment created and moves them into the card's own gallery container, above a
 * themed background image, and puts a video thumbnail first when the stop has a video. It then
 * fills the label text fields, the description and transcription web views and any lists of linked
 * stops, and hides the separators that have nothing around them. onCreateView must run before
 * onViewCreated, because it assigns rootView and scrollView. The gallery is sized only after a
 * layout pass, once in onResume and again after a configuration change, from rootView's measured
 * size.
 */
package com.aldenor.orpheodroidui.stop.card;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidui.stop.audio.StopAudioComponent;
import com.aldenor.orpheodroidui.stop.audio.StopAudioFragment;
import com.aldenor.orpheodroidui.stop.list.ListThumbnailFormat;
import com.aldenor.orpheodroidui.stop.list.viewholder.BaseItemViewHolder;
import com.aldenor.orpheodroidui.stop.list.viewholder.FullThumbnailViewHolder;
import com.aldenor.orpheodroidui.stop.list.viewholder.LeftAlignThumbnailViewHolder;
import com.aldenor.orpheodroidui.stop.player.MediaController;
import com.aldenor.orpheodroidui.stop.quizz.code.ColorUtils;
import com.aldenor.orpheodroidui.utils.HTMLUtils;
import com.aldenor.orpheodroidui.utils.BrateriaWebClient;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extends the audio stop fragment and reuses the fields that fragment set up (mLayout, mViewPager,
 * mIndicator, arrowLeft, arrowRight, images, imagePagerAdapter, stopAudioComponent,
 * dataPersistence), so those must already exist when onViewCreated runs.
 */
public class StopCardFragment extends StopAudioFragment {

    /**
     * Root of the inflated card layout. Its measured height sets the gallery height, and a change
     * in its size triggers a resize.
     */
    protected View             rootView;
    /**
     * Full-size image placed behind the pager. It is added first to stopAudioLayout, so it is
     * drawn beneath the other gallery views.
     */
    protected ImageView        imgGalleryBackground;
    /**
     * Container that takes over the gallery views. Its height is set by updateGalleryHeight, and
     * it is hidden when the stop has neither images nor a video.
     */
    protected RelativeLayout   stopAudioLayout;
    protected ScrollView       scrollView;
    /**
     * Read in onViewCreated and null when the tour defines no tour_color. In that case the
     * separators keep their layout color and the list background skips this fallback.
     */
    protected Integer          tourColor;
    /**
     * When not null, pager page 0 is meant to show this video's thumbnail, and a tap on page 0
     * opens the video stop instead of the slideshow.
     */
    private   Asset            assetVideo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view the parent returns is discarded. Only the card layout inflated below is
        // returned, while the parent's fields are used later in onViewCreated.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.stop_card, container, false);
        rootView = view.findViewById(R.id.stop_card_root_layout);
        scrollView = view.findViewById(R.id.stop_card_scrollview);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be read before createList runs further down, because the list background color
        // falls back to this value.
        tourColor = TourMLManager.getInstance().getColorProperty(mTour, "tour_color");

        scrollView.setScrollbarFadingEnabled(false);

        // Scroll layout
        final LinearLayout layout = view.findViewById(R.id.stop_card_scroll_layout);

        // Slideshow
        if (imagePagerAdapter == null) {
            // An empty adapter is created when the parent left none, so the setters below never
            // run on null.
            imagePagerAdapter = new ImagePagerAdapter(new ArrayList<>());
        }

        // May be null, and then the adapter keeps its own scaling type unless the fullscreen flag
        // below sets "crop".
        String tmlImageScalingType = TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type");

        // A set "gallery_display_image_fullscreen" flag forces crop scaling
        String tmlDisplayImageFullscreen = TourMLManager.getInstance().getProperty(mStop, "gallery_display_image_fullscreen");
        // The value is lower-cased before the comparison, so "TRUE" or "True" also force crop,
        // while "yes" or "1" do not.
        if (tmlDisplayImageFullscreen != null && tmlDisplayImageFullscreen.toLowerCase().equals("true")) {
            tmlImageScalingType = "crop";
        }
        if (tmlImageScalingType != null) {
            imagePagerAdapter.setImageScalingType(tmlImageScalingType);
        }
        imagePagerAdapter.setOnSingleFlingListener(null);

        imgGalleryBackground = new ImageView(view.getContext());
        imgGalleryBackground.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        imgGalleryBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Falls back to transparent when the theme sets no gallery background color.
        imgGalleryBackground.setBackgroundColor(ThemeManager.getInstance().getColor("theme_gallery_bg_color", Color.TRANSPARENT));

        // The slideshow background image wins over the gallery one. When neither is set, only the
        // background color shows.
        String urlBgImage = ThemeManager.getInstance().getAssetUri("theme_player_slideshow_bg_image");
        if (urlBgImage == null) {
            urlBgImage = ThemeManager.getInstance().getAssetUri("theme_gallery_bg_image");
        }

        if (urlBgImage != null) {
            // The source is resolved asynchronously, and Picasso then loads the local file into
            // the background view. A null source leaves just the color.
            dataPersistence.getSourceByUri(urlBgImage, new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if (source == null) return;

                    Picasso.get().load(new File(source.getFilePath())).into(imgGalleryBackground);
                }
            });
        }

        stopAudioLayout = view.findViewById(R.id.stop_card_stop_audio_layout);
        // Each gallery view is detached from the parent layout first, because a view can have only
        // one parent and addView on a view that still has one throws IllegalStateException.
        mLayout.removeView(mViewPager);
        mLayout.removeView(mIndicator);
        mLayout.removeView(arrowLeft);
        mLayout.removeView(arrowRight);

        // The order of these addView calls sets the drawing order: the background is at the bottom
        // and the arrows are on top.
        stopAudioLayout.addView(imgGalleryBackground);
        stopAudioLayout.addView(mViewPager);
        stopAudioLayout.addView(mIndicator);
        stopAudioLayout.addView(arrowLeft);
        stopAudioLayout.addView(arrowRight);

        switchImageRunning = true;

        assetVideo = TourMLManager.getInstance().getAsset(mTour, mStop, "video_media");

        if (assetVideo != null) {
            Asset videoThumbnail = TourMLManager.getInstance().getAsset(mTour, mStop, "video_thumbnail");
            if (videoThumbnail != null && dataPersistence != null) {
                // The bitmap arrives in a callback and is inserted at index 0, which is what the
                // click handler and the slideshow position offset rely on. The adapter is set on
                // the pager again and the indicator rebound so both pick up the new page count.
                AssetPresenter.INSTANCE.loadBitmap(dataPersistence, view.getContext(), videoThumbnail, bitmap -> {
                    if (bitmap == null) return;

                    List<Bitmap> listBm = imagePagerAdapter.getBitmaps();
                    listBm.add(0, bitmap);
                    imagePagerAdapter.setBitmaps(listBm);
                    imagePagerAdapter.notifyDataSetChanged();

                    mViewPager.setAdapter(imagePagerAdapter);
                    mIndicator.setViewPager(mViewPager);

                    updateArrowsAndBubblesVisibility();
                });
            }
        }

        // UI
        final RelativeLayout mediaControllerLayout = view.findViewById(R.id.stop_card_mediacontroller);

        // Audio stop
        MediaController audioController = stopAudioComponent.getMediaController();
        // Without an audio controller the controller area is hidden. With one, the controller is
        // anchored in the card and kept displayed.
        if (audioController != null) {
            audioController.setAnchorView(mediaControllerLayout);
            audioController.forceKeepDisplaying();
        } else {
            mediaControllerLayout.setVisibility(View.GONE);
        }

        // Example: 2 images plus a video count as 3 and the gallery is shown. No images and no
        // video count as 0 and the whole container is hidden.
        int numberMedia = images.size();
        if (assetVideo != null) {
            numberMedia++;
        }
        if (numberMedia == 0) {
            stopAudioLayout.setVisibility(View.GONE);
        } else {
            stopAudioLayout.setVisibility(View.VISIBLE);
        }

        imagePagerAdapter.setOnClickListener(v -> {
            int index = mViewPager.getCurrentItem();
            // Page 0 is treated as the video only when the stop has a video asset. Without one,
            // every page opens the slideshow.
            if (assetVideo != null && index == 0) {
                Intent intent = StopFactory.stopActivityIntent(getActivity(), mStop, "Poi VIDEO");

                intent.putExtra("EXTRA_DISABLE_CHAINING", true);
                startActivity(intent);
            } else { // Gallery
                // Toggles the scaling type for the slideshow: if the card shows "fit" (in any
                // case), the slideshow opens with "crop". Any other value, null included, opens it
                // with "fit".
                String newImageScalingType = "fit";
                if ("fit".equalsIgnoreCase(imagePagerAdapter.getImageScalingType())) {
                    newImageScalingType = "crop";
                }

                Intent intent = StopFactory.stopActivityIntent(getActivity(), mStop, "Poi SLIDESHOW");
                // Slideshow starts on the tapped image. When a video thumbnail leads the pager,
                // the slideshow's images start one page later.
                intent.putExtra("position", assetVideo != null ? index - 1 : index);
                intent.putExtra("EXTRA_OVERRIDE_IMAGE_SCALING_TYPE", newImageScalingType);
                // These flags are passed for the slideshow activity to read.
                // EXTRA_DISABLE_CHAINING is set on both the video branch and the slideshow branch.
                intent.putExtra("stack", true);
                intent.putExtra("EXTRA_STOP_PAUSE_AUDIO", false);
                intent.putExtra("EXTRA_NOT_VISITED", true);
                intent.putExtra("EXTRA_DISABLE_CHAINING", true);

                startActivity(intent);
            }

        });

        // A transparent indicator lets the gallery beneath it show through.
        if (mIndicator != null) mIndicator.setBackgroundColor(Color.TRANSPARENT);

        Integer cartelColor = TourMLManager.getInstance().getColorProperty(mStop, "cartel_text_color");
        // Label text is black when the stop gives no cartel_text_color.
        if (cartelColor == null) cartelColor = Color.BLACK;

        // Retrieve views
        LinearLayout cartelLayout = view.findViewById(R.id.stop_card_cartel);
        BrateriaTextView cartelTitle = view.findViewById(R.id.stop_card_cartel_title);
        BrateriaTextView cartelAuthor = view.findViewById(R.id.stop_card_cartel_author);
        BrateriaTextView cartelAuthorInfos = view.findViewById(R.id.stop_card_cartel_author_infos);
        BrateriaTextView cartelDate = view.findViewById(R.id.stop_card_cartel_date);
        BrateriaTextView cartelTechniques = view.findViewById(R.id.stop_card_cartel_techniques);
        BrateriaTextView cartelDimensions = view.findViewById(R.id.stop_card_cartel_dimensions);
        BrateriaTextView cartelCopyright = view.findViewById(R.id.stop_card_cartel_copyright);

        // Cartel : Change text color
        cartelTitle.setTextColor(cartelColor);
        cartelAuthor.setTextColor(cartelColor);
        cartelAuthorInfos.setTextColor(cartelColor);
        cartelDate.setTextColor(cartelColor);
        cartelTechniques.setTextColor(cartelColor);
        cartelDimensions.setTextColor(cartelColor);
        cartelCopyright.setTextColor(cartelColor);

        cartelTitle.setTextSize(FontSize.H6);
        cartelAuthor.setTextSize(FontSize.H6);
        cartelAuthorInfos.setTextSize(FontSize.H6);
        cartelDate.setTextSize(FontSize.H6);
        cartelTechniques.setTextSize(FontSize.subtitle1);
        cartelDimensions.setTextSize(FontSize.subtitle2);
        cartelCopyright.setTextSize(FontSize.caption);

        // Retrieve separator views
        RelativeLayout cartelSeparatorLeft = view.findViewById(R.id.stop_card_cartel_separator);
        RelativeLayout descriptionSeparatorLeft = view.findViewById(R.id.stop_card_description_separator);
        RelativeLayout audioTranscriptionSeparatorLeft = view.findViewById(R.id.stop_card_audio_transcription_separator);

        // Change separator color
        if (tourColor != null) {
            // The separators are recolored only when the tour has a color. Otherwise they keep the
            // color from the layout.
            cartelSeparatorLeft.setBackgroundColor(tourColor);
            descriptionSeparatorLeft.setBackgroundColor(tourColor);
            audioTranscriptionSeparatorLeft.setBackgroundColor(tourColor);
        }

        // Each field gets its stop property as parsed HTML, or is hidden when the property is
        // missing.
        updateTextViewProperty(cartelTitle, "cartel_title");
        updateTextViewProperty(cartelAuthor, "cartel_author");
        updateTextViewProperty(cartelAuthorInfos, "cartel_author_infos");
        updateTextViewProperty(cartelDate, "cartel_date");
        updateTextViewProperty(cartelTechniques, "cartel_techniques");
        updateTextViewProperty(cartelDimensions, "cartel_dimensions");
        updateTextViewProperty(cartelCopyright, "cartel_copyright");

        // Change background color
        Integer bgcolor = TourMLManager.getInstance().getColorProperty(mStop, "poi_bg_color");
        if (bgcolor != null) {
            // Only the scroll view is tinted. The web views below are made transparent so this
            // color shows behind them.
            scrollView.setBackgroundColor(bgcolor);
        }

        // Description
        WebView description = view.findViewById(R.id.stop_card_description);
        String descriptionHtml = TourMLManager.getInstance().getProperty(mStop, "html");
        // Only a missing property hides the description. An empty string still goes through
        // embedding and is loaded.
        if (descriptionHtml == null) {
            description.setVisibility(View.GONE);
        } else {
            descriptionHtml = HTMLUtils.embedHTML(view.getContext(), descriptionHtml);
            if (BrateriaApplication.isDebugFontEnabled) {
                descriptionHtml = FontSize.body1.toString();
            }

            // Zoom controls are turned off and the background is made transparent so the page
            // blends into the card.
            description.setWebViewClient(new BrateriaWebClient(true, false));
            description.getSettings().setBuiltInZoomControls(false);
            description.setBackgroundColor(Color.TRANSPARENT);

            descriptionHtml = ColorUtils.colorizeHtml(descriptionHtml);
            // The base URL makes relative references in the HTML resolve against the app's assets
            // folder.
            description.loadDataWithBaseURL("file:///android_asset/", descriptionHtml, "text/html", "utf-8", null);
        }

        // Audio Transcription
        WebView audioTranscription = view.findViewById(R.id.stop_card_audio_transcription);
        // The transcription text comes from the audio component rather than from a stop property.
        String audioTranscriptionHtml = stopAudioComponent.getDescription();

        // Hidden when the theme shows it in the media controller or when it is empty
        if (ThemeManager.getInstance().isProperty("theme_card_display_audiotranscription_button_in_mediacontroller")
                || TextUtils.isEmpty(audioTranscriptionHtml)) {
            audioTranscription.setVisibility(View.GONE);
        } else {
            audioTranscription.getSettings().setBuiltInZoomControls(false);
            audioTranscription.setBackgroundColor(Color.TRANSPARENT);

            audioTranscriptionHtml = ColorUtils.colorizeHtml(audioTranscriptionHtml);
            audioTranscription.loadDataWithBaseURL("file:///android_asset/", audioTranscriptionHtml, "text/html", "utf-8", null);
        }

        // Lists
        List<Asset> lists = TourMLManager.getInstance().getAssets(mTour, mStop, "list");
        // One view per "list" asset, in order, appended after the static content of the scroll
        // layout. The zero-based loop index is passed on and made one-based inside createList.
        for (int i = 0; i < lists.size(); i++) {
            layout.addView(createList(lists.get(i), i));
        }

        // Cartel : if empty do not display cartel section
        String value = TourMLManager.getInstance().getProperty(mStop, Arrays.asList(
                "cartel_title",
                "cartel_author",
                "cartel_author_infos",
                "cartel_date",
                "cartel_techniques",
                "cartel_dimensions",
                "cartel_copyright"
        ));

        // A null result from the multi-key lookup hides the whole label block. Each field inside
        // it was already shown or hidden on its own above.
        if (value == null) cartelLayout.setVisibility(View.GONE);

        // Card separator visibility
        // The description separator is never displayed
        descriptionSeparatorLeft.setVisibility(View.GONE);

        // && binds tighter than ||, so this reads as: value == null, or (description gone and
        // transcription gone).
        if (value == null || description.getVisibility() == View.GONE && audioTranscription.getVisibility() == View.GONE) {
            // No cartel, or neither description nor transcription below it: hide the cartel separator
            cartelSeparatorLeft.setVisibility(View.GONE);
        }

        if (audioTranscription.getVisibility() == View.GONE || description.getVisibility() == View.GONE) {
            // Transcription separator only when both description and transcription are visible
            audioTranscriptionSeparatorLeft.setVisibility(View.GONE);
        }

        // The action bar's plus menu is set up only when there is both a listener and an action
        // bar.
        if (stopActivityListener != null && stopActivityListener.getBrateriaActionBar() != null) {
            stopActivityListener.getBrateriaActionBar().initMenuPlus(TourMLManager.getInstance().getCurrentApplication(),
                                                                   mTour, mStop);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Sizing has to wait for a layout pass, because before it rootView.getHeight() returns 0.
        // The listener removes itself on its first call, so the gallery is resized once per
        // resume.
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                updateGalleryHeight();
            }
        });

        // A screen-view analytics event is logged on every resume, not only on the first display.
        Bundle bundleAnalytics = new Bundle();
        bundleAnalytics.putString(FirebaseAnalytics.Param.SCREEN_NAME, getResources().getString(R.string.analytics_screen_poi_card));
        bundleAnalytics.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundleAnalytics);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Store positions

        final int height = rootView.getHeight();
        final int width = rootView.getWidth();

        ViewTreeObserver observer = rootView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Unregister the listener on the first pass, which has the new dimensions; the
                // gallery is resized only when one of them has changed
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (rootView.getHeight() != height || rootView.getWidth() != width) {
                    updateGalleryHeight();
                }
            }
        });
    }

    @Override
    protected StopAudioComponent makeAudioComponentInstance(IDataPersistence dataPersistence) {
        // Card plays its audio with the parent's audio component.
        return new StopAudioComponent(dataPersistence);
    }

    /**
     * A null property hides the view. An empty string leaves the view visible with no text.
     * Html.fromHtml turns the markup into styled text.
     */
    private void updateTextViewProperty(TextView textView, String property) {
        String propertyValue = TourMLManager.getInstance().getProperty(mStop, property);
        if (propertyValue != null) {
            textView.setText(Html.fromHtml(propertyValue));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the list title and the referenced stop ids from the asset's properties. Ids that do
     * not resolve to a stop are dropped, a repeated poi_ref adds the stop again, and if list_title
     * appears more than once the last one wins.
     */
    protected LinearLayout createList(Asset list,
                                      int index) {
        String title = null;
        List<Stop> listStops = new ArrayList<>();
        for (Property property : list.getPropertySet().getList()) {
            if (property.getName().equalsIgnoreCase("list_title")) {
                title = property.getProperty();
            } else if (property.getName().equalsIgnoreCase("poi_ref")) {
                Stop stop = TourMLManager.getInstance().getStopById(mTour, property.getProperty());
                if (stop != null) listStops.add(stop);
            }
        }

        // Property keys are one-based. The first list (index 0) reads "card_list1_text_color",
        // "card_list1_bg_color" and so on.
        index = index + 1;

        // List Text Color
        int fontColor = Color.WHITE;
        Integer listTextColor = TourMLManager.getInstance().getColorProperty(mStop, "card_list" + index + "_text_color");
        if (listTextColor != null) {
            fontColor = listTextColor;
        } else if (ThemeManager.getInstance().getProperty("theme_list_item_text_color") != null) {
            fontColor = ThemeManager.getInstance().getProperty("theme_list_item_text_color");
        } else if (ThemeManager.getInstance().getProperty("theme_listitem_text_color") != null) {
            fontColor = ThemeManager.getInstance().getProperty("theme_listitem_text_color");
        }

        // List Card Bg Color, if not defined use the theme item background color, if no item background color use the tour color, else transparent
        int cardBgColor = Color.TRANSPARENT;
        Integer listCardBgColor = TourMLManager.getInstance().getColorProperty(mStop, "card_list" + index + "_bg_color");
        if (listCardBgColor != null) {
            cardBgColor = listCardBgColor;
        } else if (ThemeManager.getInstance().getProperty("theme_list_item_bg_color") != null) {
            cardBgColor = ThemeManager.getInstance().getProperty("theme_list_item_bg_color");
        } else if (ThemeManager.getInstance().getProperty("theme_listitem_bg_color") != null) {
            cardBgColor = ThemeManager.getInstance().getProperty("theme_listitem_bg_color");
        } else if (tourColor != null) {
            cardBgColor = tourColor;
        }

        // Text Alignment
        String alignmentValue = TourMLManager.getInstance().getProperty(mStop, "card_list" + index + "_text_alignment");
        // The match is case-sensitive. Any value other than "right" or "center", including null,
        // "left" or "Right", gives start alignment.
        int alignment = View.TEXT_ALIGNMENT_TEXT_START;
        if ("right".equals(alignmentValue)) {
            alignment = View.TEXT_ALIGNMENT_TEXT_END;
        } else if ("center".equals(alignmentValue)) {
            alignment = View.TEXT_ALIGNMENT_CENTER;
        }

        // Title background color
        Integer titleBackgroundColor = TourMLManager.getInstance().getColorProperty(mStop, "card_list" + index + "_title_bg_color");
        // Applied only when the title is shown. A missing color leaves the title background
        // transparent.
        if (titleBackgroundColor == null) titleBackgroundColor = Color.TRANSPARENT;

        // Thumbnail type: stop property overrides the theme one
        ListThumbnailFormat themeThumbnailType = null;
        if (ThemeManager.getInstance().getPropertyString("theme_list_thumbnail_type") != null) {
            // Value must match an enum constant name exactly, or it counts as unset; the stop's
            // own value overrides the theme's.
            themeThumbnailType = ListThumbnailFormat.valueOf(ThemeManager.getInstance().getPropertyString("theme_list_thumbnail_type"), null);
        }
        ListThumbnailFormat thumbnailType = themeThumbnailType;
        String thumbnailTypeValue = TourMLManager.getInstance().getProperty(mStop, "card_list" + index + "_thumbnail_type");
        if (thumbnailTypeValue != null) {
            // The theme's type is passed as the second argument, so a stop value that gives no
            // match can fall back to it.
            thumbnailType = ListThumbnailFormat.valueOf(thumbnailTypeValue, themeThumbnailType);
        }

        // Inflated without a parent. The layout params come from the caller's addView into the
        // scroll layout.
        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.stop_card_list, null, false);
        LinearLayout contentLayout = linearLayout.findViewById(R.id.stop_card_list_layout);

        // Title
        BrateriaTextView tvTitle = linearLayout.findViewById(R.id.stop_card_list_title);
        tvTitle.setTextSize(FontSize.H6);
        tvTitle.setTextColor(fontColor);
        if (title != null && !title.isEmpty()) {
            tvTitle.setText(title);
            tvTitle.setBackgroundColor(titleBackgroundColor);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        // Items
        if (listStops.size() <= 0) {
            linearLayout.setVisibility(View.GONE);
            return linearLayout;
        }

        for (int i = 0; i < listStops.size(); ++i) {
            Stop stop = listStops.get(i);
            View listItemView = getListItemView(stop, contentLayout, thumbnailType, cardBgColor, fontColor, alignment);
            if (listItemView != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Every item except the last gets a bottom margin as a divider. With 3 stops,
                // items 0 and 1 get it and item 2 does not.
                if (i < listStops.size() - 1) {
                    params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.list_item_divider_height));
                }
                contentLayout.addView(listItemView, params);
            }
        }

        return linearLayout;
    }

    protected void updateGalleryHeight() {
        // The boolean resource decides whether a single-item gallery takes its height from the
        // image's proportions.
        final boolean adjustMediaPlayerHeight = getResources().getBoolean(R.bool.card_adjust_gallery_height_if_one_item);

        updateGalleryHeight(adjustMediaPlayerHeight);
    }

    protected void updateGalleryHeight(boolean adjustMediaPlayerHeight) {
        // The count includes the video thumbnail page, so one image plus a loaded thumbnail counts
        // as 2 and takes the ratio branch.
        boolean isSingleImage = imagePagerAdapter.getCount() == 1;
        String scalingType = imagePagerAdapter.getImageScalingType();

        // A null scaling type is compared as "", so it never counts as "fit".
        if (isSingleImage && adjustMediaPlayerHeight && (scalingType == null ? "" : scalingType).equalsIgnoreCase("fit")) {
            // single media in gallery => set fixed height depending on media size
            float ratio = (float) imagePagerAdapter.getBitmaps().get(0).getHeight() / imagePagerAdapter.getBitmaps().get(0).getWidth();
            ViewGroup.LayoutParams layoutParams = stopAudioLayout.getLayoutParams();
            layoutParams.height = (int) (ratio * stopAudioLayout.getWidth());
            stopAudioLayout.setLayoutParams(layoutParams);
        } else {
            // manage stopAudioLayout height to view ratio
            float ratio = (float) getResources().getInteger(R.integer.poi_card_gallery_height_ratio) / 100;

            ViewGroup.LayoutParams layoutParams = stopAudioLayout.getLayoutParams();
            layoutParams.height = (int) (rootView.getHeight() * ratio);
            stopAudioLayout.setLayoutParams(layoutParams);
        }

        // The scroll resets to the top after each resize, so the gallery is in view.
        scrollView.scrollTo(0, 0);
    }

    protected View getListItemView(Stop stop, LinearLayout parentContainer, ListThumbnailFormat thumbnailType, int bgColor, int textColor, int textAlignment) {
        BaseItemViewHolder viewHolder;

        // Only LeftAlign gets the left-aligned holder. Every other format, null included, gets the
        // full-thumbnail holder.
        if (thumbnailType == ListThumbnailFormat.LeftAlign) {
            viewHolder = LeftAlignThumbnailViewHolder.instance(parentContainer);
        } else {
            viewHolder = FullThumbnailViewHolder.instance(parentContainer);
        }

        viewHolder.initWith(false, false, bgColor, textColor, thumbnailType, textAlignment);
        viewHolder.updateUi(stop, dataPersistence);
        // A tap on an item passes its stop to onListItemClicked.
        viewHolder.setOnClickListener(this::onListItemClicked);

        return viewHolder.itemView;
    }

    protected void onListItemClicked(Stop stop) {
        // Audio is paused only when openStop returns true. Otherwise playback goes on.
        if (StopLauncher.openStop(getActivity(), stop)) {
            stopAudioComponent.pause();
        }
    }

    @Override
    public int preferredScreenOrientation() {
        // FULL_USER allows all four orientations and follows the user's rotation lock, which is
        // why the gallery is resized in onConfigurationChanged.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

}
