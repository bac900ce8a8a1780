/*
 * Builds and drives a custom action bar for an activity. initActionBar inflates a layout into the
 * AppCompat toolbar, looks up each item view, wires default click handlers and applies theme or
 * tour colours; it must run before any other method, since every other method uses the views and
 * references it stores. Each item's visibility lives in a boolean flag: the display* setters
 * change one flag, then updateTitleUi re-derives every item's visibility and the title's side
 * margins. initMenuPlus separately builds a popup menu offering favourite and share actions for
 * the current stop, and a repeating timer can surface Bluetooth state as an icon.
 */
package com.aldenor.orpheodroidui.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.TextViewCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.AppId;
import com.aldenor.orpheodroidcontroller.ApplicationIntentFeatures;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.ActivityUtils;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.debug.DebugKeyboardActivity;
import com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringManager;
import com.aldenor.orpheodroidui.presenters.FavoritePresenter;
import com.aldenor.orpheodroidutils.AudioOutputUtils;
import com.aldenor.orpheodroidutils.ClassUtils;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.ResourceUtils;
import com.aldenor.orpheodroidutils.ui.CustomTypefaceSpan;
import com.aldenor.orpheodroidutils.ui.FontUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses can swap the inflated layout through getLayoutResource and change home behaviour
 * through onHomeClicked; any replacement layout must still contain every view id looked up in
 * initActionBar.
 */
public class BrateriaActionBar implements IBrateriaActionBar {

    /**
     * Clicks on the bar needed before the debug keyboard opens. Each click schedules its own reset
     * two seconds later, so all seven must land before the first pending reset fires, roughly
     * within two seconds of the first tap in the run.
     */
    protected static final int NB_CLICK_FOR_DEBUG = 7;

    /**
     * Inflated once in initActionBar and installed as the action bar's custom view. Every item
     * view below is found inside it, and each item holds an ImageView with id actionbar_item_icon,
     * which the icon getters, setItemImage and setForegroundColor all rely on.
     */
    protected View rootCustomView;

    protected ImageView viewTitleLogo;
    protected BrateriaTextView viewTitle;
    protected View menuView;
    protected View backView;
    protected View homeView;
    protected View closeView; // TODO A checker
    protected View scanView;
    protected View searchView;
    protected View soundView;
    protected View bleView;
    protected View menuPlusView;
    protected View scoreView;
    protected View restartView;
    protected View keyboardView;

    // TODO List each variable to not display icons in action bar
    protected boolean isTitleBarVisible;
    /**
     * Each flag mirrors one item's visibility and is read only by updateTitleUi. isCloseVisible
     * and isScanVisible are never assigned in initActionBar, so they start at the Java default of
     * false.
     */
    protected boolean isMenuVisible;
    protected boolean isBackVisible;
    protected boolean isCloseVisible;
    protected boolean isHomeVisible;
    protected boolean isScanVisible;
    protected boolean isSoundVisible;
    protected boolean isBleVisible;
    protected boolean isSearchVisible;
    protected boolean isMenuPlusVisible;
    protected boolean isScoreVisible;
    protected boolean isRestartVisible;
    protected boolean isKeyboardVisible;

    protected ActionBar actionbar;

    /**
     * The bar holds its activity only weakly. Listeners and callbacks re-read it through get() at
     * the moment they run.
     */
    protected WeakReference<Activity> activityReference;
    /**
     * Incremented by onActionBarClicked and zeroed by delayed resets.
     */
    private int countClickActionBar = 0;
    /**
     * Once disableDebugMode clears this, bar taps are ignored for the rest of this instance's
     * life; nothing shown sets it back to true.
     */
    private boolean canEnableDebugMode = true;
    /**
     * Set by initMenuPlus to the URI of the first source of the stop's poi_share_image asset.
     * While it is null, the share item is hidden and onMenuShareClicked returns immediately.
     */
    private String poiShareImageUri = null;
    /**
     * Each of these three icons starts as a bundled drawable. It is replaced only when the theme
     * names an override asset and its load callback succeeds.
     */
    private Drawable iconFavoritesAddTo;
    private Drawable iconFavoritesRemoveFrom;
    private Drawable iconShare;
    /**
     * Created lazily by getFavoritePresenter.
     */
    private FavoritePresenter favoritePresenter;
    private IDataPersistence dataPersistence;

    @Override
    public void initActionBar(Activity activity, ActionBar actionbar) {
        // The activity is wrapped before anything else, because the persistence object, the
        // listeners and the timer below all reach the activity through this reference.
        this.activityReference = new WeakReference<>(activity);
        this.dataPersistence = new DataFilesPersistence(activityReference.get());
        this.actionbar = actionbar;

        // Inflated with no parent; setCustomView attaches it to the toolbar further down.
        rootCustomView = LayoutInflater.from(activity).inflate(
            getLayoutResource(), null, false);
        // Screen readers skip the container itself and focus on the individual items.
        rootCustomView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A long press loads the stored application for this app id and toasts its last-modified
        // value. The listener returns false, so the long press is reported as not consumed.
        rootCustomView.setOnLongClickListener(v -> {
            DataFilesPersistence dataFilesPersistence = new DataFilesPersistence(activityReference.get());
            String appId = AppId.getApplicationID(activityReference.get());
            // Without an app id there is nothing to look up, so the long press does nothing.
            if (appId == null) return false;
            dataFilesPersistence.getApplicationById(appId, new PersistenceHandler() {
                @Override
                public void onSuccessLoadApplication(Application application) {
                    if (application == null)
                        return;
                    // This raw value is what the toast shows whenever reformatting below fails.
                    String lastModifiedDateFormatted = application.getLastModified();

                    try {
                        // Only text matching this pattern parses. Anything else throws, the catch
                        // logs it, and the raw string from the application is shown unchanged.
                        SimpleDateFormat originalDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                        Date lastModifiedDate = originalDateFormat.parse(lastModifiedDateFormatted);
                        if (lastModifiedDate != null) {
                            // Re-renders the parsed instant in the device locale, with a short
                            // date style and a long time style.
                            DateFormat newDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
                            lastModifiedDateFormatted = newDateFormat.format(lastModifiedDate);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(activityReference.get(), "Last modified : " + lastModifiedDateFormatted, Toast.LENGTH_LONG).show();
                }
            });
            return false;
        });

        // Ordinary taps on the bar only feed the hidden debug-mode click counter.
        rootCustomView.setOnClickListener(v -> {
            onActionBarClicked();
        });

        viewTitleLogo = rootCustomView
            .findViewById(R.id.actionbar_custom_view_logo);
        viewTitle = rootCustomView
            .findViewById(R.id.actionbar_custom_view_title);

        // The H6 font size is converted from pixels to sp to become the ceiling for uniform
        // auto-sizing. The title then shrinks from that size down to 12 sp in 1 sp steps; the
        // library rejects a maximum that is not above the 12 sp minimum.
        final int maxTextSize = (int) ImageFactory.convertPixelToSp(activityReference.get(), FontSize.H6.getSize());
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(viewTitle, 12, maxTextSize, 1, TypedValue.COMPLEX_UNIT_SP);


        menuView = rootCustomView
            .findViewById(R.id.actionbar_custom_view_menu);
        backView = rootCustomView
            .findViewById(R.id.actionbar_custom_view_back);
        closeView = rootCustomView
            .findViewById(R.id.actionbar_custom_view_close);
        homeView = rootCustomView
            .findViewById(R.id.actionbar_custom_view_home);
        scanView = rootCustomView
            .findViewById(R.id.actionbar_custom_view_scan);
        searchView = rootCustomView
            .findViewById(R.id.actionbar_custom_view_search);
        soundView = rootCustomView
            .findViewById(R.id.actionbar_custom_view_sound);
        bleView = rootCustomView
            .findViewById(R.id.actionbar_custom_view_ble);
        menuPlusView = rootCustomView
                .findViewById(R.id.actionbar_custom_view_plus);
        scoreView = rootCustomView
                .findViewById(R.id.actionbar_custom_view_score);
        restartView = rootCustomView
                .findViewById(R.id.actionbar_custom_view_restart);
        keyboardView = rootCustomView
                .findViewById(R.id.actionbar_custom_view_keyboard);

        // Only back and home get spoken labels here, taken from the translation keys for the
        // default locale.
        backView.setContentDescription(TranslationManager.getInstance().getTranslationForDefaultLocale(rootCustomView.getContext(), "ui_back"));
        homeView.setContentDescription(TranslationManager.getInstance().getTranslationForDefaultLocale(rootCustomView.getContext(), "home_title"));

        // Keeping only DISPLAY_SHOW_CUSTOM hides the stock title and home affordances, so the
        // inflated view is all that shows.
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(rootCustomView);

        // This has to follow setCustomView, because the view only gains its Toolbar parent once
        // attached. Zero insets and padding let the custom view reach both edges.
        Toolbar parent = (Toolbar) rootCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setPadding(0, 0, 0, 0);

        // The custom view's width is widened to MATCH_PARENT so the whole bar width is available
        // to the left group, the title and the right group.
        View view = actionbar.getCustomView();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);

        // Back and close both default to the activity's back handling. setOnClickBackListener and
        // setOnClickCloseListener replace these defaults.
        backView.setOnClickListener(v -> {
            activityReference.get().onBackPressed();
        });
        closeView.setOnClickListener(v -> {
            activityReference.get().onBackPressed();
        });

        // These are defaults only; the matching setOn*Listener methods overwrite them, and search,
        // menu, score, restart and keyboard get no default listener.
        homeView.setOnClickListener(this::onHomeClicked);
        scanView.setOnClickListener(this::onScanClicked);
        soundView.setOnClickListener(this::onSoundClicked);

        // The background comes from the tour's tour_color when the tour sets
        // tour_use_tour_color_for_navigation, and from the theme's nav-bar colour otherwise. If
        // the chosen lookup yields null, the layout's own background stays.
        Integer backgroundColor;
        Tour currentTour = TourMLManager.getInstance().getCurrentTour();
        boolean shouldUseTourColor = TourMLManager.getInstance().isProperty(currentTour, "tour_use_tour_color_for_navigation");
        if (shouldUseTourColor)
            backgroundColor = TourMLManager.getInstance().getColorProperty(currentTour, "tour_color");
        else
            backgroundColor = ThemeManager.getInstance().getProperty("theme_nav_bar_bg_color");
        if (backgroundColor != null)
            rootCustomView.setBackgroundColor(backgroundColor);

        // Starts from the bundled title_text colour; a theme nav-bar text colour, when present,
        // overrides it before every icon and the title are tinted.
        int foregroundColor = activity.getResources().getColor(R.color.title_text);
        if (ThemeManager.getInstance().getProperty("theme_nav_bar_text_color") != null)
            foregroundColor = ThemeManager.getInstance().getProperty("theme_nav_bar_text_color");
        setForegroundColor(foregroundColor);

        // Set same touch action for all views
        int mainBG = ResourceUtils.getSelectableBackgroundId(activity, true);
        // The BLE item is not given this selectable background.
        menuView.setBackgroundResource(mainBG);
        backView.setBackgroundResource(mainBG);
        closeView.setBackgroundResource(mainBG);
        homeView.setBackgroundResource(mainBG);
        scanView.setBackgroundResource(mainBG);
        searchView.setBackgroundResource(mainBG);
        soundView.setBackgroundResource(mainBG);
        menuPlusView.setBackgroundResource(mainBG);
        scoreView.setBackgroundResource(mainBG);
        restartView.setBackgroundResource(mainBG);
        keyboardView.setBackgroundResource(mainBG);

        // Default visibility
        isTitleBarVisible = true;
        isKeyboardVisible = false;
        isRestartVisible = false;
        isScoreVisible = false;
        isMenuPlusVisible = false;
        isSoundVisible = false;
        isBleVisible = false;
        isSearchVisible = false;
        isBackVisible = false;

        // Manage pref config
        isSoundVisible = activityReference.get().getResources().getBoolean(R.bool.title_display_sound_control) || ApplicationIntentFeatures.instance.shouldDisplayVolumeControls;
        // Home and menu take their initial state from boolean resources; home is inverted because
        // its resource says "hide".
        isHomeVisible = !activityReference.get().getResources().getBoolean(R.bool.menu_hide_home);
        isMenuVisible = activityReference.get().getResources().getBoolean(R.bool.menu_display_menu);

        // The flags are applied once here. The BLE timer and the HOME-action check below may then
        // flip individual items, and each flip triggers another full update.
        updateTitleUi();

        if (activityReference.get().getResources().getBoolean(R.bool.ble_display_icon_pb)) {
            // This timer runs every three seconds until its activity is destroyed; it is then
            // cancelled, so neither its thread nor the activity outlives the screen.
            Timer bleTimer = new Timer();
            // With no initial delay and a 3000 ms period, the first check runs at once and then
            // every three seconds on the Timer's own thread, which is why the view work below is
            // posted back to the UI thread.
            bleTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (activity.isDestroyed()) {
                        bleTimer.cancel();
                        return;
                    }
                    // Reassigned on every tick. A tap on the BLE icon shows a toast and asks the
                    // adapter to turn Bluetooth on.
                    bleView.setOnClickListener(v -> {
                        Toast.makeText(activity, "Force enable bluetooth", Toast.LENGTH_SHORT).show();
                        BluetoothManager bluetoothManager = (BluetoothManager) activityReference.get().getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                        bluetoothAdapter.enable();
                    });

                    activityReference.get().runOnUiThread(() -> {
                        // The icon is hidden first, so it disappears once neither condition below
                        // holds, for example Bluetooth is on and no scan has timed out.
                        displayBle(false);
                        BluetoothManager bluetoothManager = (BluetoothManager) activityReference.get().getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                        ImageView image = bleView.findViewById(R.id.actionbar_item_icon);
                        if (!bluetoothAdapter.isEnabled()) {
                            displayBle(true);
                            image.setImageResource(R.drawable.title_ble_disabled);
                        } else {
                            // A null scan object means no timeout can be reported, so the icon
                            // stays hidden while Bluetooth is on.
                            if (BleTriggeringManager.getInstance().getBleScan() != null && BleTriggeringManager.getInstance().getBleScan().isServiceInTimeOut()) {
                                displayBle(true);
                                image.setImageResource(R.drawable.title_ble_timeout);
                            }
                        }
                    });
                }
            }, 0, 3000);
        }

        // displayHome(false) here also overrides whatever the menu_hide_home resource decided
        // above.
        Application application = TourMLManager.getInstance().getCurrentApplication();
        if (TourMLManager.getInstance().hasMenuAction(application, "HOME")) // hide home button if HOME action exists in MENU
            displayHome(false);

        // ICON
        // Le drawable est le nom du fichier (sans extensions) qui se trouve dans le dossier drawable.
        setItemImage(backView, R.drawable.title_back);
        // setItemImage quietly skips any item whose layout lacks the icon view, so a trimmed
        // layout does not fail here.
        setItemImage(closeView, R.drawable.title_close);
        setItemImage(homeView, R.drawable.title_home);
        setItemImage(searchView, R.drawable.title_search);
        setItemImage(menuView, R.drawable.title_menu);
        setItemImage(scanView, R.drawable.tab_qrcode_on);
        setItemImage(soundView, R.drawable.title_sound);
        setItemImage(menuPlusView, R.drawable.title_more);
        setItemImage(scoreView, R.drawable.title_bag);
        setItemImage(restartView, R.drawable.title_restart);
        setItemImage(keyboardView, R.drawable.title_keyboard);
        // The BLE icon starts as the disabled image; the timer swaps it to the timeout image when
        // needed.
        setItemImage(bleView, R.drawable.title_ble_disabled);


    }

    /**
     * Example: seven taps within two seconds push the count from 1 to 7, and the seventh starts
     * DebugKeyboardActivity. An eighth tap before the reset starts it again, since the test is
     * only "at least seven".
     */
    private void onActionBarClicked() {
        if (!canEnableDebugMode) return;

        //reset click count after 2 sec
        countClickActionBar++;
        // Each tap posts its own reset on the current thread's looper. The earliest pending reset
        // zeroes the count even if later taps are still arriving.
        new Handler().postDelayed(() -> countClickActionBar = 0, 2000);

        if (countClickActionBar < NB_CLICK_FOR_DEBUG) return;
        Activity activity = activityReference.get();
        if (activity == null) return;
        final Intent intent = new Intent(activity, DebugKeyboardActivity.class);
        activity.startActivity(intent);

    }

    // ##########################
    // ACTIONS
    // ##########################

    @Override
    public void setOnClickHomeListener(View.OnClickListener listener) {
        // Replaces the onHomeClicked default installed by initActionBar; clickHome then runs this
        // listener instead.
        homeView.setOnClickListener(listener);
    }

    @Override
    public void setOnClickSearchListener(View.OnClickListener listener) {
        // Search has no default listener, so the item does nothing until this is called.
        searchView.setOnClickListener(listener);
    }

    @Override
    public void setOnClickBackListener(View.OnClickListener listener) {
        // Replaces the onBackPressed default; goBack then runs this listener instead.
        backView.setOnClickListener(listener);
    }

    @Override
    public void setOnLongClickHomeListener(View.OnLongClickListener listener) {
        homeView.setOnLongClickListener(listener);
    }

    @Override
    public void setOnClickMenuListener(View.OnClickListener listener) {
        menuView.setOnClickListener(listener);
    }

    @Override
    public void setOnClickScanListener(View.OnClickListener listener) {
        // Replaces the onScanClicked default.
        scanView.setOnClickListener(listener);
    }

    @Override
    public void setOnClickCloseListener(View.OnClickListener listener) {
        // Replaces the onBackPressed default for the close item.
        closeView.setOnClickListener(listener);
    }

    @Override
    public void setOnScoreListener(View.OnClickListener listener) {
        scoreView.setOnClickListener(listener);
    }

    @Override
    public void setOnRestartListener(View.OnClickListener listener) {
        restartView.setOnClickListener(listener);
    }

    @Override
    public void setOnKeyboardListener(View.OnClickListener listener) {
        keyboardView.setOnClickListener(listener);
    }

    // ##########################
    // GETTER
    // ##########################

    @Override
    public ImageView getBackImageView() {
        // Each icon getter returns the item's inner actionbar_item_icon view, or null if the
        // layout does not contain one.
        return backView
            .findViewById(R.id.actionbar_item_icon);
    }
    @Override
    public ImageView getCloseImageView() {
        return closeView
            .findViewById(R.id.actionbar_item_icon);
    }
    @Override
    public ImageView getSearchImageView() {
        return searchView
            .findViewById(R.id.actionbar_item_icon);
    }

    @Override
    public BrateriaTextView getTitleTextView() {
        return viewTitle;
    }

    @Override
    public ImageView getTitleImageView() {
        return viewTitleLogo;
    }

    @Override
    public ImageView getHomeImageView() {
        return homeView
            .findViewById(R.id.actionbar_item_icon);
    }

    @Override
    public void clickHome() {
        // Runs whatever listener the home item holds at this moment, either the default
        // onHomeClicked or one set through setOnClickHomeListener.
        homeView.performClick();
    }

    @Override
    public void goBack() {
        backView.performClick();
    }

    @Override
    public ActionBar getActionBar() {
        return actionbar;
    }

    @Override
    public void setTitle(String title) {
        // A null title is treated as an empty one.
        if (title == null)
            title = "";
        // The text is parsed as HTML in compact mode, so simple tags and entities in titles are
        // rendered rather than shown literally.
        viewTitle.setText(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    @Override
    public void displayMenu(boolean display) {
        // Every display* setter follows this pattern: change one flag, then recompute the whole
        // bar's visibility and title margins.
        isMenuVisible = display;
        updateTitleUi();
    }

    @Override
    public void displayScan(boolean display) {
        isScanVisible = display;
        updateTitleUi();
    }

    @Override
    public void displayHome(boolean display) {
        isHomeVisible = display;
        updateTitleUi();
    }

    @Override
    public void displayTitleBar(boolean display) {
        isTitleBarVisible = display;
        updateTitleUi();
    }

    @Override
    public void displaySearch(boolean display) {
        isSearchVisible = display;
        updateTitleUi();
    }

    @Override
    public void displaySound(boolean display) {
        isSoundVisible = display;
        updateTitleUi();
    }

    @Override
    public void displayBack(boolean display) {
        isBackVisible = display;
        updateTitleUi();
    }

    @Override
    public void displayClose(boolean display) {
        isCloseVisible = display;
        updateTitleUi();
    }

    @Override
    public void displayBle(boolean display) {
        // The BLE timer, when enabled, calls this every three seconds, so a manual setting lasts
        // only until the next tick.
        isBleVisible = display;
        updateTitleUi();
    }

    @Override
    public void displayMenuPlus(boolean display) {
        isMenuPlusVisible = display;
        updateTitleUi();
    }

    @Override
    public void displayScore(boolean display) {
        isScoreVisible = display;
        updateTitleUi();
    }

    @Override
    public void displayRestart(boolean display) {
        isRestartVisible = display;
        updateTitleUi();
    }

    @Override
    public void displayKeyboard(boolean display) {
        isKeyboardVisible = display;
        updateTitleUi();
    }

    @Override
    public void updateTitleUi() {

        // Menu, back and home form the left group; every other item counts on the right.
        int leftItemCount = 0;
        if (isMenuVisible)
            leftItemCount++;
        if (isBackVisible)
            leftItemCount++;
        if (isHomeVisible)
            leftItemCount++;

        int rightItemCount = 0;
        if (isKeyboardVisible)
            rightItemCount++;
        if (isSearchVisible)
            rightItemCount++;
        if (isSoundVisible)
            rightItemCount++;
        if (isBleVisible)
            rightItemCount++;
        if (isMenuPlusVisible)
            rightItemCount++;
        if (isScanVisible)
            rightItemCount++;
        if (isCloseVisible)
            rightItemCount++;
        if (isScoreVisible)
            rightItemCount++;
        if (isRestartVisible)
            rightItemCount++;

        // get title container margin
        final int actionSize = viewTitle.getResources().getDimensionPixelSize(R.dimen.navBarIconSize);
        // The icon margin is doubled to cover both sides of each icon.
        final int actionMargins = viewTitle.getResources().getDimensionPixelSize(R.dimen.navBarIconMargin) * 2;
        final int totalActionSize = actionSize + actionMargins;
        // The same margin goes on both sides so the title stays centred while clearing the busier
        // side. Example: with a 40 px icon and 4 px margins each slot is 48 px; two left items and
        // one right item give max(96, 48) = 96 px on each side.
        int titleContainerMargin = Math.max(leftItemCount * totalActionSize, rightItemCount * totalActionSize);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewTitle.getLayoutParams();
        layoutParams.setMargins(titleContainerMargin, 0, titleContainerMargin, 0);

        // isTitleBarVisible is not read here; only the individual items are shown or hidden.
        homeView.setVisibility(isHomeVisible ? View.VISIBLE : View.GONE);
        searchView.setVisibility(isSearchVisible ? View.VISIBLE : View.GONE);
        backView.setVisibility(isBackVisible ? View.VISIBLE : View.GONE);
        closeView.setVisibility(isCloseVisible ? View.VISIBLE : View.GONE);
        menuView.setVisibility(isMenuVisible ? View.VISIBLE : View.GONE);
        scanView.setVisibility(isScanVisible ? View.VISIBLE : View.GONE);
        soundView.setVisibility(isSoundVisible ? View.VISIBLE : View.GONE);
        bleView.setVisibility(isBleVisible ? View.VISIBLE : View.GONE);
        menuPlusView.setVisibility(isMenuPlusVisible ? View.VISIBLE : View.GONE);
        scoreView.setVisibility(isScoreVisible ? View.VISIBLE : View.GONE);
        restartView.setVisibility(isRestartVisible ? View.VISIBLE : View.GONE);
        keyboardView.setVisibility(isKeyboardVisible ? View.VISIBLE : View.GONE);

    }

    /**
     * The favourites entry is offered when the application has a FAVORITES menu or home action and
     * the stop does not set poi_disable_favorites. The share entry is offered when the tour or
     * stop has a poi_share_image asset. With neither, the more-button is hidden; otherwise a popup
     * menu is built, wired to the more-button, and each entry is labelled and shown or hidden.
     */
    @Override
    public void initMenuPlus(Application application, Tour currentTour, Stop currentStop) {
        int favoritesNumber = 0;
        if ((TourMLManager.getInstance().hasMenuAction(application, "FAVORITES") || TourMLManager.getInstance().hasHomeAction(application, "FAVORITES")) && !TourMLManager.getInstance().isProperty(currentStop, "poi_disable_favorites")) {
            favoritesNumber = 1;

            // The bundled icon is assigned first, so a drawable always exists even if the theme
            // override below is absent or fails to load.
            iconFavoritesAddTo = activityReference.get().getResources().getDrawable(R.drawable.menu_plus_favorite);
            String iconFavoritesAddToUri = ThemeManager.getInstance().getAssetUri("theme_favorites_icon_add_to");
            if (iconFavoritesAddToUri != null) {
                // The loaded file replaces the field only when this callback runs. A menu item
                // takes whatever drawable the field holds at the moment updateMenuItem is called.
                dataPersistence.getSourceByUri(iconFavoritesAddToUri, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB source) {
                        if (source == null)
                            return;

                        TypedValue typedValue = new TypedValue();
                        // A density of 0 is TypedValue.DENSITY_DEFAULT, so the decoded image is
                        // treated as default-density; with null resources nothing is rescaled for
                        // the screen.
                        typedValue.density = 0;
                        // A missing or unreadable file is logged and leaves the previous drawable
                        // in place; try-with-resources closes the stream either way.
                        try (FileInputStream imageStream = new FileInputStream(source.getFilePath())) {
                            iconFavoritesAddTo = Drawable.createFromResourceStream(null, typedValue, imageStream, "icon");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            iconFavoritesRemoveFrom = activityReference.get().getResources().getDrawable(R.drawable.menu_plus_favorite_added);
            String iconFavoritesRemoveFromUri = ThemeManager.getInstance().getAssetUri("theme_favorites_icon_remove_from");
            if (iconFavoritesRemoveFromUri != null) {
                dataPersistence.getSourceByUri(iconFavoritesRemoveFromUri, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB source) {
                        if (source == null)
                            return;

                        TypedValue typedValue = new TypedValue();
                        // Same default-density decoding as the add-to icon above.
                        typedValue.density = 0;
                        try (FileInputStream imageStream = new FileInputStream(source.getFilePath())) {
                            iconFavoritesRemoveFrom = Drawable.createFromResourceStream(null, typedValue, imageStream, "icon");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        Asset asset = TourMLManager.getInstance().getAsset(currentTour, currentStop, "poi_share_image");
        if (asset != null) {
            try {
                // Only the first source is used. An empty source list throws here, the outer catch
                // logs it, and share stays unavailable unless an earlier call had already set the
                // URI.
                Source source = asset.getSourceList().get(0);
                poiShareImageUri = source.getUri();

                iconShare = activityReference.get().getResources().getDrawable(R.drawable.menu_plus_share);
                String shareIconUri = ThemeManager.getInstance().getAssetUri("theme_share_icon");
                if (shareIconUri != null) {
                    dataPersistence.getSourceByUri(shareIconUri, new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            if (source == null)
                                return;

                            TypedValue typedValue = new TypedValue();
                            typedValue.density = 0;
                            try (FileInputStream imageStream = new FileInputStream(source.getFilePath())) {
                                iconShare = Drawable.createFromResourceStream(null, typedValue, imageStream, "icon");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // With neither favourites nor a share URI there is nothing to put in the menu, so the
        // more-button is hidden.
        if (favoritesNumber == 0 && poiShareImageUri == null) {
            // TODO Display other bouton
            this.displayMenuPlus(false);
        } else {
            displayMenuPlus(true);


            // The PopupMenu is used only to inflate the menu and register the click listener.
            // Display goes through MenuPopupHelper, which shows the same menu object, so clicks
            // still reach this listener.
            PopupMenu popupMenu = new PopupMenu(activityReference.get(), menuPlusView);
            popupMenu.setOnMenuItemClickListener(item -> {
                int itemId = item.getItemId();
                if (itemId == R.id.item_share) {
                    onMenuShareClicked(currentTour, currentStop);
                } else if (itemId == R.id.item_favorites) {
                    onMenuFavoritesClicked(currentTour, currentStop);
                }

                // An empty action view is attached, with expand and collapse listeners that both
                // return false, refusing either transition. Any failure is only logged, and the
                // listener returns false, reporting the click as not consumed.
                try {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    item.setActionView(new View(activityReference.get()));
                    item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem arg0) {
                            return false;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem arg0) {
                            return false;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            });
            popupMenu.inflate(R.menu.mediacontroller_menu);
            // menuPlus must be set before any updateMenuItem call, since that method looks items
            // up in it.
            menuPlus = popupMenu.getMenu();
            menuPlusView.setOnClickListener(v -> {
                // A fresh helper is built on each tap, with icons forced visible, which a plain
                // PopupMenu would not show.
                menuPopupHelper = new MenuPopupHelper(activityReference.get(), (MenuBuilder) menuPlus, v);
                menuPopupHelper.setForceShowIcon(true);
                menuPopupHelper.show();
            });

            if (favoritesNumber != 0) {
                // The label and icon reflect the current favourite state: "remove" when the stop
                // is already saved, "add" otherwise.
                if (getFavoritePresenter().isStopAlreadyInFavorites(currentStop)) {
                    String removeFromFavorites = TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_remove_from_favorites");
                    updateMenuItem(R.id.item_favorites, removeFromFavorites, iconFavoritesRemoveFrom, true);
                } else {
                    String addToFavorites = TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_add_to_favorites");
                    updateMenuItem(R.id.item_favorites, addToFavorites, iconFavoritesAddTo, true);
                }
            } else {
                String shareMenuItem = TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_share");
                // Without favourites, the favourites entry is relabelled with the share text but
                // set invisible, so it never shows.
                updateMenuItem(R.id.item_favorites, shareMenuItem, iconFavoritesAddTo, false);
            }

            if (poiShareImageUri != null) {
                String shareMenuItem = TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_share");
                // The share entry is visible only when a share image URI was found.
                updateMenuItem(R.id.item_share, shareMenuItem, iconShare, true);
            } else {
                String shareMenuItem = TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_share");
                updateMenuItem(R.id.item_share, shareMenuItem, iconShare, false);
            }
        }
    }

    /**
     * Null until initMenuPlus reaches its popup branch. updateMenuItem, and so
     * onMenuFavoritesClicked, depend on it being set.
     */
    private Menu menuPlus;

    /**
     * Kept only for the most recent tap; each tap replaces it.
     */
    private MenuPopupHelper menuPopupHelper;

    /**
     * Looks the item up by id in the inflated more-menu, restyles its title with the app font, and
     * sets its icon and visibility. Callers pass only item_favorites or item_share, ids from
     * R.menu.mediacontroller_menu.
     */
    private void updateMenuItem(int itemIdMenuPlus, String text, Drawable icon, boolean visible) {
        MenuItem menuItem = menuPlus.findItem(itemIdMenuPlus);

        Typeface tf = Typeface.DEFAULT;
        String fontName = FontUtils.getFontName(activityReference.get());
        // An empty font name keeps Typeface.DEFAULT. Otherwise the font is loaded from assets
        // under fonts/, and a missing file only logs a warning and falls back to the default.
        if (!TextUtils.isEmpty(fontName)) {
            try {
                tf = Typeface.createFromAsset(activityReference.get().getAssets(), "fonts/" + fontName);
            } catch (Exception ex) {
                Log.w("ActionBar", "No font 'fonts/" + fontName + "' found in project assets");
            }
        }

        CustomTypefaceSpan span = new CustomTypefaceSpan("", tf);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // The span covers the whole label, from 0 to its length, so the entire title uses the
        // chosen typeface.
        builder.setSpan(span, 0, builder.length(), 0);

        menuItem.setTitle(builder);
        menuItem.setIcon(icon);
        menuItem.setVisible(visible);
    }


    @Override
    public void disableDebugMode() {
        // Irreversible for this instance: later taps on the bar no longer count toward the debug
        // screen.
        canEnableDebugMode = false;
    }

    // ##########################
    // Listeners
    // ##########################

    private void onScanClicked(View view) {
        // BootActivity is started with FORCE_SHOW_QRCODE set, and the current activity is finished
        // so it does not stay behind it.
        Intent intent = new Intent(activityReference.get(), BootActivity.class);
        intent.putExtra("FORCE_SHOW_QRCODE", true);
        activityReference.get().startActivity(intent);
        activityReference.get().finish();
    }

    /**
     * Kept as a field so the seek bar listener created below can reach it.
     */
    private AudioManager audioManager;

    /**
     * Each tap builds a new dialog whose seek bar spans 0 to the music stream's maximum, starting
     * at the current level. Example: with a maximum of 15 and a current level of 7, the bar starts
     * at 7 of 15.
     */
    private void onSoundClicked(View v) {
        Activity activity = activityReference.get();
        if (activity == null)
            return;
        LayoutInflater inflater = LayoutInflater.from(activity);

        View view = inflater.inflate(R.layout.sound_control, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        SeekBar seekBar = view.findViewById(R.id.sound_control_seekbar);

        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        seekBar.setMax(maxVolume);
        // The progress is set before the listener is attached, so the initial value is not written
        // back as a volume change.
        seekBar.setProgress(currentVolume);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Flags 0 changes the music stream volume without showing the system volume panel.
                // It runs for every progress change, whether or not it comes from the user.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    progress, 0);

            }
        });

        // A boolean resource controls whether the speaker, earpiece and headset output choices
        // appear. Each one calls the matching AudioOutputUtils method when tapped.
        if (activity.getResources().getBoolean(R.bool.visio_title_display_toggle_output_sound)) {
            LinearLayout toggleLayout = view.findViewById(R.id.sound_control_toggle_layout);
            toggleLayout.setVisibility(View.VISIBLE);

            View speakerView = view.findViewById(R.id.sound_control_speaker);
            speakerView.setOnClickListener(i -> AudioOutputUtils.forceUseSpeaker(activityReference.get()));

            View earpieceView = view.findViewById(R.id.sound_control_earpiece);
            earpieceView.setOnClickListener(i -> AudioOutputUtils.forceUseEarpiece(activityReference.get()));

            View headsetView = view.findViewById(R.id.sound_control_headset);
            headsetView.setOnClickListener(i -> AudioOutputUtils.forceUseHeadset(activityReference.get()));
        }

        AlertDialog alertDialog = builder.create();
        // A transparent window background lets the sound_control layout supply its own look.
        // getWindow is non-null here because the dialog has already been created.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    protected void onHomeClicked(View v) {
        // finish only schedules the activity's end, so the reference still returns it for the
        // lookups below. If the resource names no loadable class, the screen is just closed.
        activityReference.get().finish();
        Class<?> classToLaunch = ClassUtils.getClassFromClassName(activityReference.get().getResources()
            .getString(R.string.intent_home_click));
        if (classToLaunch == null) {
            return;
        }
        Intent intent = new Intent(activityReference.get(), classToLaunch);
        // The class named by the intent_home_click string resource is started through
        // ActivityUtils.startActivityClearTask.
        ActivityUtils.startActivityClearTask(activityReference.get(), intent);
    }

    // ##########################
    // UI METHODS
    // ##########################

    @Override
    public void setTransparentBackground() {
        // Both the action bar's own background and the custom view's background are cleared, so
        // content behind the bar shows through.
        actionbar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rootCustomView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void setForegroundColor(int color) {
        // The title and every item icon get the same colour filter. Each item is assumed to
        // contain an actionbar_item_icon ImageView, because the casts below dereference it without
        // a null check.
        viewTitle.setTextColor(color);

        getBackImageView().setColorFilter(color);
        getCloseImageView().setColorFilter(color);
        getHomeImageView().setColorFilter(color);
        getSearchImageView().setColorFilter(color);

        ((ImageView) menuView
            .findViewById(R.id.actionbar_item_icon)).setColorFilter(color);
        ((ImageView) scanView
            .findViewById(R.id.actionbar_item_icon)).setColorFilter(color);
        ((ImageView) soundView
            .findViewById(R.id.actionbar_item_icon)).setColorFilter(color);
        ((ImageView) menuPlusView
                .findViewById(R.id.actionbar_item_icon)).setColorFilter(color);
        ((ImageView) scoreView
                .findViewById(R.id.actionbar_item_icon)).setColorFilter(color);
        ((ImageView) restartView
                .findViewById(R.id.actionbar_item_icon)).setColorFilter(color);
        ((ImageView) keyboardView
                .findViewById(R.id.actionbar_item_icon)).setColorFilter(color);
        ((ImageView) bleView
                .findViewById(R.id.actionbar_item_icon)).setColorFilter(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Overrides the tour or theme colour chosen in initActionBar.
        rootCustomView.setBackgroundColor(color);
    }

    // ##########################
    // OTHER METHODS
    // ##########################

    protected void setItemImage(View item, int resId) {
        ImageView imageView = item
            .findViewById(R.id.actionbar_item_icon);
        // A layout without an icon view for this item leaves it untouched instead of failing.
        if (imageView == null) {
            return;
        }
        imageView.setImageResource(resId);
    }

    protected int getLayoutResource() {
        // Overridable; any layout returned must contain every item id looked up in initActionBar.
        return R.layout.actionbar_custom_view;
    }


    private void onMenuShareClicked(Tour currentTour, Stop currentStop) {
        // Nothing happens without a share URI or once the activity reference has been cleared.
        if (poiShareImageUri == null || activityReference.get() == null)
            return;

        dataPersistence.getSourceByUri(poiShareImageUri, new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB source) {
                if (source == null) {
                    return;
                }

                // The file is handed to the media scanner to obtain a content URI. The chooser
                // with an image send intent opens only when the scan reports back.
                MediaScannerConnection.scanFile(activityReference.get(),
                    new String[]{source.getFilePath()}, new String[]{"image/*"},
                    (path, uri) -> {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        activityReference.get().startActivity(Intent.createChooser(shareIntent, "Partager l'image"));
                    }
                );
                // The share event is logged as soon as the scan is requested, with the stop's
                // getGATitle value, the tour language and the poi content type. This happens
                // whether or not the user completes the share.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, currentStop.getGATitle());
                bundle.putString(activityReference.get().getResources().getString(R.string.analytics_parameter_tour_locale), currentTour.getLang());
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, activityReference.get().getResources().getString(R.string.analytics_content_type_poi));
                FirebaseAnalytics.getInstance(activityReference.get()).logEvent(FirebaseAnalytics.Event.SHARE, bundle);
            }
        });
    }

    private void onMenuFavoritesClicked(Tour currentTour, Stop currentStop) {
        // Toggles the stop's favourite state, then relabels the entry with the opposite action and
        // its matching icon.
        if (getFavoritePresenter().isStopAlreadyInFavorites(currentStop)) {
            getFavoritePresenter().removeStopFromFavorites(currentTour, currentStop);
            String translationMenuPlusText = TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_add_to_favorites");
            updateMenuItem(R.id.item_favorites, translationMenuPlusText, iconFavoritesAddTo, true);
        } else {
            getFavoritePresenter().addStopToFavorites(currentTour, currentStop);
            String translationMenuPlusText = TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_remove_from_favorites");
            updateMenuItem(R.id.item_favorites, translationMenuPlusText, iconFavoritesRemoveFrom, true);
        }
    }

    private FavoritePresenter getFavoritePresenter() {
        // Created on first use from the current activity and reused afterwards.
        if (favoritePresenter == null) {
            favoritePresenter = new FavoritePresenter(activityReference.get());
        }
        return favoritePresenter;
    }
}
