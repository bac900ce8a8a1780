/*
 * The contract for the custom title bar of the stop screens. initActionBar installs the bar into
 * the activity's ActionBar, and the activities call it before any other method. The listener
 * setters attach actions to the icons, the display methods toggle each element, and the getters
 * expose the views. HomeActivity decides whether the hardware back key goes to goBack from whether
 * the back icon is shown.
 */
package com.aldenor.orpheodroidui.navigation;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.BrateriaTextView;

/**
 * The title bar of the stop screens: its title, its icons and their actions.
 */
public interface IBrateriaActionBar {

    /**
     * Installs the bar as the custom view of the activity's action bar.
     */
    void initActionBar(Activity activity, ActionBar actionbar);

    void setOnClickHomeListener(View.OnClickListener listener);

    void setOnClickSearchListener(View.OnClickListener listener);

    void setOnClickBackListener(View.OnClickListener listener);

    void setOnLongClickHomeListener(View.OnLongClickListener listener);

    void setOnClickMenuListener(View.OnClickListener listener);

    void setOnClickScanListener(View.OnClickListener listener);

    void setOnClickCloseListener(View.OnClickListener listener);

    void setOnScoreListener(View.OnClickListener listener);

    void setOnRestartListener(View.OnClickListener listener);

    void setOnKeyboardListener(View.OnClickListener listener);

    /**
     * HomeActivity checks this view's isShown() in onBackPressed, so its visibility decides
     * whether back stays inside the bar's navigation or leaves the activity.
     */
    ImageView getBackImageView();

    ImageView getCloseImageView();

    ImageView getSearchImageView();

    /**
     * A BrateriaTextView, so the title follows a FontSize and the debug font mode.
     */
    BrateriaTextView getTitleTextView();

    ImageView getTitleImageView();

    ImageView getHomeImageView();

    void clickHome();

    /**
     * Called from HomeActivity.onBackPressed while the back icon is shown.
     */
    void goBack();

    ActionBar getActionBar();

    /**
     * Both activities also call the activity's own setTitle next to this one, so this sets only
     * the bar's title.
     */
    void setTitle(String title);

    void displayMenu(boolean display);

    void displayScan(boolean display);

    void displayHome(boolean display);

    void displayTitleBar(boolean display);

    void displaySearch(boolean display);

    void displaySound(boolean display);

    void displayBack(boolean display);

    void displayClose(boolean display);

    void displayBle(boolean display);

    void displayMenuPlus(boolean display);

    void displayScore(boolean display);

    void displayRestart(boolean display);

    void displayKeyboard(boolean display);

    void updateTitleUi();

    /**
     * Sets up the "more" menu of the stop: favourites and share.
     */
    void initMenuPlus(Application application, Tour currentTour, Stop currentStop);

    void disableDebugMode();

    void setTransparentBackground();

    void setForegroundColor(int color);

    void setBackgroundColor(int color);
}
