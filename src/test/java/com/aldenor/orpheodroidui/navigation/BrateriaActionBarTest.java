/*
 * Exercises the custom action bar of a stop screen opened for stop "gardens": which icons it shows
 * and how the title is padded, where its background colour comes from, the seven-click debug
 * gesture and its off switch, and the favourites item of its "plus" menu. Each test starts the app
 * through AppRunner, opens the stop with StopLauncher and follows the StopActivity that was
 * started. Helpers reach the bar as the parent view of the title.
 */
package com.aldenor.orpheodroidui.navigation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.AppRunner;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.debug.DebugKeyboardActivity;
import com.aldenor.orpheodroidui.presenters.FavoritePresenter;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BrateriaActionBarTest {

    /**
     * Id of a stop in the current tour; stop() looks it up again on each call, so the tests always
     * get the live Stop held by TourMLManager.
     */
    private static final String STOP_ID = "gardens";

    @Test
    public void stopScreenShowsStopTitleAndConfiguredIcons() {
        StopActivity activity = openStop(AppRunner.start());

        TextView title = activity.findViewById(R.id.actionbar_custom_view_title);
        assertEquals(stop().getTitle(), title.getText().toString());
        // home (menu_hide_home false) and sound (title_display_sound_control) show, the rest not
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionbar_custom_view_home).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionbar_custom_view_sound).getVisibility());
        for (int id : new int[]{R.id.actionbar_custom_view_menu, R.id.actionbar_custom_view_scan,
                R.id.actionbar_custom_view_plus, R.id.actionbar_custom_view_ble, R.id.actionbar_custom_view_close}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        // the title keeps clear of one icon slot on each side
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
        // One slot is the icon plus a margin on each side; for example, a 24 px icon with 8 px
        // margins gives 24 + 2 * 8 = 40 px on both the left and the right of the title.
        int slot = activity.getResources().getDimensionPixelSize(R.dimen.navBarIconSize)
                + 2 * activity.getResources().getDimensionPixelSize(R.dimen.navBarIconMargin);
        assertEquals(slot, params.leftMargin);
        assertEquals(slot, params.rightMargin);
    }

    @Test
    public void barTakesTourColourOnlyWhenTheTourAsksForIt() {
        StopActivity activity = openStop(AppRunner.start());
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        int themeColor = ThemeManager.getInstance().getProperty("theme_nav_bar_bg_color");
        int tourColor = TourMLManager.getInstance().getColorProperty(tour, "tour_color");
        // The check below only means something if the theme colour and the tour colour differ, so
        // that is asserted first.
        assertNotEquals(themeColor, tourColor);
        assertEquals(themeColor, barColor(activity));

        // The property goes into the live tour's property set, so the stop has to be opened again
        // (here from the current stop screen) before its bar shows the tour colour.
        tour.getPropertySet().getList().add(new Property("tour_use_tour_color_for_navigation", "true"));
        assertEquals(tourColor, barColor(openStop(activity)));
    }

    @Test
    public void sevenClicksWithinTwoSecondsOpenDebugScreenUntilDisabled() {
        StopActivity activity = openStop(AppRunner.start());
        View bar = bar(activity);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // Six clicks, then two seconds of main-looper time, then one more click: the count starts
        // over after the window, so this seventh click opens nothing.
        click(bar, 6);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(bar, 1);
        assertNull(app.getNextStartedActivity());

        // The single click left after the reset plus these six make seven inside the window, so
        // the debug screen is started.
        click(bar, 6);
        assertEquals(DebugKeyboardActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        // Lets the window from the last gesture run out, so the next seven clicks would count from
        // zero if debug mode were still on.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.getBrateriaActionBar().disableDebugMode();
        click(bar, 7);
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void favouritesItemAddsThenRemovesTheStop() throws Exception {
        StopActivity activity = openStop(AppRunner.start());
        // the sample application has the FAVORITES menu action; initMenuPlus is the stop card's call
        IBrateriaActionBar actionBar = activity.getBrateriaActionBar();
        actionBar.initMenuPlus(TourMLManager.getInstance().getCurrentApplication(),
                TourMLManager.getInstance().getCurrentTour(), stop());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionbar_custom_view_plus).getVisibility());

        // menuPlus is a private field of BrateriaActionBar read by reflection, so renaming it
        // breaks this test, and the IBrateriaActionBar in use must be a BrateriaActionBar.
        Field field = BrateriaActionBar.class.getDeclaredField("menuPlus");
        field.setAccessible(true);
        Menu menu = (Menu) field.get(actionBar);
        MenuItem favorites = menu.findItem(R.id.item_favorites);
        // Expected titles come from TranslationManager for the default locale rather than from
        // literals, so the test follows the translation files.
        assertEquals(text(activity, "menu_plus_add_to_favorites"), favorites.getTitle().toString());
        assertFalse(menu.findItem(R.id.item_share).isVisible());

        // performIdentifierAction runs the item's handler as a tap would. Each call toggles
        // whether the stop is a favourite, checked through a new FavoritePresenter, and the title
        // switches between the add and remove texts.
        menu.performIdentifierAction(R.id.item_favorites, 0);
        assertTrue(new FavoritePresenter(activity).isStopAlreadyInFavorites(stop()));
        assertEquals(text(activity, "menu_plus_remove_from_favorites"), favorites.getTitle().toString());

        menu.performIdentifierAction(R.id.item_favorites, 0);
        assertFalse(new FavoritePresenter(activity).isStopAlreadyInFavorites(stop()));
        assertEquals(text(activity, "menu_plus_add_to_favorites"), favorites.getTitle().toString());
    }

    private static Stop stop() {
        return TourMLManager.getInstance().getStopById(TourMLManager.getInstance().getCurrentTour(), STOP_ID);
    }

    /**
     * Asserts that StopLauncher accepted the stop, then returns the activity it started; the
     * starting activity can be the home screen or a stop screen.
     */
    private static StopActivity openStop(Activity from) {
        assertTrue(StopLauncher.openStop(from, stop()));
        return (StopActivity) AppRunner.followStarted();
    }

    private static View bar(Activity activity) {
        return (View) activity.findViewById(R.id.actionbar_custom_view_title).getParent();
    }

    /**
     * Expects the bar background to be a ColorDrawable; any other drawable makes this cast throw.
     */
    private static int barColor(Activity activity) {
        return ((ColorDrawable) bar(activity).getBackground()).getColor();
    }

    private static void click(View view, int times) {
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
    }

    private static String text(Activity activity, String key) {
        return TranslationManager.getInstance().getTranslationForDefaultLocale(activity, key);
    }
}
