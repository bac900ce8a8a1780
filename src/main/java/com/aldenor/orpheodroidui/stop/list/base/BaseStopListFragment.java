/*
 * Shows a list of stops below the current stop, with subclasses supplying the layout manager, item
 * decoration and adapter. onViewCreated wires the adapter and sets the background from a tour
 * asset, a theme image and a color. updateList reads the stop's and the theme's properties for
 * colors, keycode display, sorting, text centering, tile density and thumbnail format, then pushes
 * all of them to the adapter in one initWith call. backStackStops records each stop the list has
 * shown. That lets the action-bar back button step back through earlier stops inside this
 * fragment. With one stop left, back finishes the activity or is hidden. Clicking an item opens
 * that stop and logs an analytics event.
 */
package com.aldenor.orpheodroidui.stop.list.base;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.menu.IMenuActivity;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidui.stop.list.ListAdapter;
import com.aldenor.orpheodroidui.stop.list.ListThumbnailFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Abstract Fragment that display List of Stop.
 *
 */
public abstract class BaseStopListFragment extends StopFragment {

    /**
     * Compared case-insensitively with "true". A missing or other value leaves text uncentered.
     */
    protected final static String PROPERTY_ITEM_CENTER_TEXT = "list_item_center_text";

    protected ViewGroup mLayout;
    protected ImageView mBackground;
    protected RecyclerView listView;
    protected ListAdapter listAdapter;
    /**
     * Stops in the order the list first showed them, with no duplicates because updateList checks
     * contains before adding. The last entry is the current mStop.
     */
    private final List<Stop> backStackStops = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stop_list, container, false);
        mLayout = rootView.findViewById(R.id.list_layout);
        mBackground = rootView.findViewById(R.id.list_background_imageview);
        listView = rootView.findViewById(R.id.list_listview);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come before any updateList call, since updateList pushes its data into listAdapter.
        listAdapter = buildAdapter();
        listAdapter.setOnItemClickListener(this::onListItemClicked);

        listView.setLayoutManager(buildLayoutManager());
        listView.addItemDecoration(buildMarginItemDecoration());

        listView.setAdapter(listAdapter);

        // Background image
        Asset asset = TourMLManager.getInstance().getAsset(mTour, mStop, "list_bg_image");
        if (asset != null) {
            // The download finishes asynchronously. The callback therefore moves the image update
            // onto the UI thread and skips it when the fragment no longer has an activity.
            DownloadManager.getInstance().downloadAsset(getActivity(), asset, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onDownloadedAsset(DownloadAsset downloadAsset) {
                    Asset asset = downloadAsset.getAsset();
                    // Only the first source is used, so the asset's source list must not be empty.
                    Source source = asset.getSourceList().get(0);
                    if (source != null && source.getUri() != null && getActivity() != null) {
                        getActivity().runOnUiThread(() -> updateBackgroundImage(source.getUri()));
                    }
                }
            });
        } else if (ThemeManager.getInstance().getAssetUri("theme_list_bg_image") != null) {
            updateBackgroundImage(ThemeManager.getInstance().getAssetUri("theme_list_bg_image"));
        }

        // Background color
        Integer bgColor = TourMLManager.getInstance().getColorProperty(mStop, "list_bg_color");
        if (bgColor == null) {
          bgColor = ThemeManager.getInstance().getColor("theme_list_bg_color", Color.WHITE);
        }
        mBackground.setBackgroundColor(bgColor);

        // Force the update if the stop are already set
        if (mTour != null && mStop != null) {
            updateList();
        }
    }

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    @Override
    public void clear() {}

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void refresh() {
        updateActionBar();

        if (isAdded() && getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout)) {
            if (mLayout != null) {
                // Posting defers the relayout until after the current UI message has finished.
                mLayout.postDelayed(()-> mLayout.requestLayout(), 0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Log screen view
        if (getActivity() != null) {
            // Logs a screen view on each resume, using the list screen name and the concrete
            // subclass name.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, getResources().getString(R.string.analytics_screen_list));
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }

        updateActionBar();
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        if (getMenuActivityCallback() != null && getMenuActivityCallback().isCurrentFragment(this)) {
            IBrateriaActionBar brateriaActionBar = getMenuActivityCallback().getBrateriaActionBar();
            // Example: with history [A, B, C] and mStop C, back sets mStop to B and removes C,
            // leaving [A, B]. The updateList that follows sees B already recorded and does not add
            // it again.
            if (backStackStops.size() > 1) {
                brateriaActionBar.displayBack(true);
                brateriaActionBar.setOnClickBackListener(v -> {
                    mStop = backStackStops.get(backStackStops.size() - 2);
                    // remove(Object) drops the first equal entry. Because there are no duplicates,
                    // that is the last one.
                    backStackStops.remove(backStackStops.get(backStackStops.size() - 1));
                    updateDataMenuFragment();
                    updateList();
                });

            } else {
                // When this activity is not the task root, back finishes it and returns to the
                // activity below.
                if (getActivity() != null && !getActivity().isTaskRoot()) {
                    brateriaActionBar.displayBack(true);
                    brateriaActionBar.setOnClickBackListener(v -> getActivity().finish());
                } else {
                    brateriaActionBar.displayBack(false);
                }
            }
        }
    }

    /**
     * Update list, fill information with the content (database, tourml)
     */
    public void updateList() {
        // Resource defaults, used when neither the stop nor the theme gives a color.
        int listBgColor = getResources().getColor(R.color.list_item_bg);
        int listTextColor = getResources().getColor(R.color.list_item_text);

        int backgroundColor;
        int textColor;
        boolean displayKeycode = false;
        boolean keycodeOrder = false;

        // Records the stop being shown so the back button can return to it.
        if (!backStackStops.contains(mStop)) {
            backStackStops.add(mStop);
        }

        // Color text
        if (TourMLManager.getInstance().getColorProperty(mStop,
                "list_item_text_color") != null) {
            textColor = TourMLManager.getInstance().getColorProperty(mStop, "list_item_text_color");

        } else if (TourMLManager.getInstance().getColorProperty(mStop, "list_text_color") != null) {
            textColor = TourMLManager.getInstance().getColorProperty(mStop, "list_text_color");

        } else if (ThemeManager.getInstance().getProperty("theme_list_item_text_color") != null) {
            textColor = ThemeManager.getInstance().getColor("theme_list_item_text_color", listTextColor);

        } else if (ThemeManager.getInstance().getProperty("theme_listitem_text_color") != null) {
            textColor = ThemeManager.getInstance().getColor("theme_listitem_text_color", listTextColor);

        } else {
            textColor = listTextColor;
        }

        // Background color
        if (ThemeManager.getInstance().getProperty("theme_list_item_bg_color") != null) {
            backgroundColor = ThemeManager.getInstance().getProperty("theme_list_item_bg_color");
        } else {
            backgroundColor = listBgColor;
        }

        // Each later check overwrites the one before. The stop's "list_item_bg_color" therefore
        // wins over "theme_listitem_bg_color", which wins over "theme_list_item_bg_color", which
        // wins over the resource color.
        if (ThemeManager.getInstance().getProperty("theme_listitem_bg_color") != null) {
            backgroundColor = ThemeManager.getInstance().getProperty("theme_listitem_bg_color");
        }

        if (TourMLManager.getInstance().getColorProperty(mStop, "list_item_bg_color") != null) {
            backgroundColor = TourMLManager.getInstance().getColorProperty(mStop, "list_item_bg_color");
        }

        // Property display keycode / order previews
        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            for (Property property : mStop.getPropertySet().getList()) {
                if (property.getName() != null && property.getProperty() != null) {
                    if (property.getName().equalsIgnoreCase("list_display_keycode")) {
                        displayKeycode = property.getProperty() != null && Boolean.parseBoolean(property.getProperty());

                    } else if (property.getName().equalsIgnoreCase("list_sort_by_keycode")) {
                        keycodeOrder = property.getProperty() != null && Boolean.parseBoolean(property.getProperty());
                    }
                }
            }
        }

        // Create custom list depending the parameters
        List<Stop> adaptedStopList = buildStopList();

        // Set order
        if (keycodeOrder) {
            // Sorts the built list in place.
            adaptedStopList = orderStopByCode(adaptedStopList);
        }

        // Set custom animation
        listView.clearAnimation();
        AnimationSet set = new AnimationSet(true);
        // Each row slides in from one parent width to the right over 300 ms. With a delay factor
        // of 0.5, each child starts 150 ms after the one before it.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        animation.setDuration(300);
        set.addAnimation(animation);
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.5f);
        listView.setLayoutAnimation(controller);

        // Get density for full width list
        String densityStr = TourMLManager.getInstance().getProperty(mStop,
                "list_tile_density");
        // Mapping null to "" makes parseDouble throw, so a missing property and an unparsable one
        // both fall back to 3.43.
        densityStr = densityStr == null ? "" : densityStr;
        double density;
        try {
            density = Double.parseDouble(densityStr);
        }
        catch (NumberFormatException e) {
            density = 3.43;
        }

        // Apply changes to ListView adapter
        boolean centerText = "true".equalsIgnoreCase(
                TourMLManager.getInstance().
                        getProperty(mStop, PROPERTY_ITEM_CENTER_TEXT));
        // The format of the parent stop becomes the adapter's list-wide default, which each item
        // can override with its own property.
        listAdapter.initWith(adaptedStopList, displayKeycode, centerText, backgroundColor, textColor, getThumbnailFormat(mStop), density);

        // Update the action bar taking into account the updated list
        updateActionBar();
    }

    /**
     * Get the Stop list displayed on the listView
     * @return List<Stop>
     */
    public List<Stop> getStops() {
        return listAdapter.getStops();
    }

    protected abstract RecyclerView.LayoutManager buildLayoutManager();

    protected abstract RecyclerView.ItemDecoration buildMarginItemDecoration();

    protected abstract ListAdapter buildAdapter();

    /**
     * Build the Stop list to be displayed on the listView
     *
     * @return the list with the stops that will be displayed
     */
    protected List<Stop> buildStopList() {
        // By default the list holds the stops that follow mStop in the tour. Subclasses may build
        // it differently.
        return TourMLManager.getInstance().getNextStops(mTour, mStop);
    }

    protected void openStop(Stop stop) {
        // A null stop, or a fragment with no activity, opens nothing and sends no analytics event.
        if (stop != null && getActivity() != null) {
            // If I'm called from a MenuContainerActivity, delegate the opening
            if(getActivity() instanceof IMenuActivity) {
                ((IMenuActivity) getActivity()).openStop(mTour, stop, false, false);

            // Otherwise launch a stack container activity
            } else {
                StopLauncher.openStop(getActivity(), stop, mTour);
            }

            // Send analytics events
            String screen = getResources().getString(R.string.analytics_screen_list);
            AnalyticsManager.sendSelectPoi(getActivity(), mTour, stop, screen);
        }
    } //.END openStop

    //__________________________________________________________________________________________
    //															 BACKGROUND IMAGE

    /**
     * If the background image has been downloaded and is available, load change the background image with it
     */
    protected void updateBackgroundImage(String imagePath) {
        AssetPresenter.INSTANCE.loadBitmapInto(dataPersistence, imagePath, mBackground);
    } // .END updateBackgroundImage

    /**
     * Order Stop depending his code
     */
    protected List<Stop> orderStopByCode(List<Stop> stops) {

        // Ascending by numeric code. Stops with none of the three properties get -1 and sort
        // first, and Collections.sort is stable, so equal codes keep their order. Example: codes
        // 12, none and 3 sort as none, 3, 12. A code that is not a decimal integer makes parseInt
        // throw, which ends the sort with that exception.
        Collections.sort(stops, new Comparator<Stop>() {
            @Override
            public int compare(Stop stopLeft, Stop stopRight) {
                int codeLeft = getCode(stopLeft);
                int codeRight = getCode(stopRight);
                if (codeLeft == codeRight) {
                    return 0;
                } else if (codeLeft < codeRight) {
                    return -1;
                }
                return 1;
            }

            private Integer getCode(Stop stop) {
                TourMLManager tourMLManager = TourMLManager.getInstance();
                List<String> propertiesNameList = Arrays.asList("keycode", "poi_keycode", "poi_code");
                String code = tourMLManager.getProperty(stop, propertiesNameList);
                if (code != null) {
                    return Integer.parseInt(code);
                }
                return -1;
            }
        });
        return stops;
    }

    /**
     * Called when a POI is clicked in the listView
     */
    protected void onListItemClicked(Stop stop) {
        openStop(stop);
    }

    protected ListThumbnailFormat getThumbnailFormat(Stop stop) {

        // Lookup order: the stop's own properties, then the theme, then LeftAlign. An unknown name
        // gets LeftAlign too.
        String thumbnailFormatString = TourMLManager.getInstance().getProperty(stop, Arrays.asList("list_thumbnail_type",  "list_item_thumbnail_type"));
        if (thumbnailFormatString == null) {
            thumbnailFormatString = ThemeManager.getInstance().getPropertyString("theme_list_thumbnail_type");
        }
        if (thumbnailFormatString == null) {
            return ListThumbnailFormat.LeftAlign;
        }
        // Used both as the adapter's list-wide default and as the per-item fallback in subclasses
        // that call it per stop.
        return ListThumbnailFormat.valueOf(thumbnailFormatString, ListThumbnailFormat.LeftAlign);
    }
}
