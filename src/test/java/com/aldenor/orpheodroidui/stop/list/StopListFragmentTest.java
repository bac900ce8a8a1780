/*
 * Robolectric tests of the home screen's stop list, covering row order, keycode text, thumbnail
 * formats, a row bound again while its thumbnail loads, and nested lists. Each test starts the
 * app, then reads the current tour from the TourMLManager singleton, the first fragment of the
 * activity and its RecyclerView. Tests change the tour's property lists in place with set(), then
 * call refresh() so updateList() and the main looper apply them. Rows are read back by id: the
 * id's index in getStops() gives the adapter position, whose view holder exposes the row's
 * widgets.
 */
package com.aldenor.orpheodroidui.stop.list;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.AppRunner;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.list.viewholder.BaseItemViewHolder;
import com.aldenor.orpheodroidui.stop.list.viewholder.FullThumbnailViewHolder;
import com.aldenor.orpheodroidui.stop.list.viewholder.LeftAlignThumbnailViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The tall screen lets many rows be laid out at once; findViewHolderForAdapterPosition returns
 * null for a position that has no laid-out view holder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class StopListFragmentTest {

    private Activity home;
    private Tour tour;
    private StopListFragment list;
    private RecyclerView rows;

    @Before
    public void startApp() {
        home = AppRunner.start();
        tour = TourMLManager.getInstance().getCurrentTour();
        // Assumes the list fragment is the activity's first fragment; the cast fails if another
        // fragment comes first.
        list = (StopListFragment) ((FragmentActivity) home).getSupportFragmentManager().getFragments().get(0);
        rows = home.findViewById(R.id.list_listview);
    }

    @Test
    public void homeShowsRootRowsInOrderWithThumbnails() throws InterruptedException {
        // The expected rows are the root stop's next stops as the manager returns them, compared
        // id by id and in order with what the fragment holds.
        List<Stop> next = TourMLManager.getInstance().getNextStops(tour, tour.getRootStop());
        assertEquals(ids(next), ids(list.getStops()));
        for (int i = 0; i < next.size(); i++) {
            // Each position's row shows its stop's title; row(i) is null for a row off screen.
            assertEquals(next.get(i).getTitle(), row(i).text.getText().toString());
        }
        // assertOrder checks only the relative order of the named stops, so other stops may sit
        // between them.
        assertOrder("abbey", "cloister", "gardens", "forest");
        BaseItemViewHolder abbey = row("abbey");
        assertEquals("1 - ", abbey.txtKeycode.getText().toString());
        assertEquals("Le bâtiment principal", abbey.txtSubtitle.getText().toString());
        // The progress bar shows while the thumbnail is not yet delivered.
        assertEquals(View.VISIBLE, abbey.progressBar.getVisibility());
        // The thumbnail is stored off the UI thread, then Picasso delivers after its batch delay.
        for (int i = 0; i < 100 && abbey.vignette.getVisibility() != View.VISIBLE; i++) {
            // Each pass sleeps 20 ms of real time for the background store, then advances the main
            // looper 250 ms; 100 passes bound the wait at about 2 s of real time.
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertEquals(View.VISIBLE, abbey.vignette.getVisibility());
        // Once the thumbnail shows, the progress bar is hidden.
        assertEquals(View.GONE, abbey.progressBar.getVisibility());
    }

    @Test
    public void keycodeSortPutsStopsWithoutCodeFirst() {
        set(tour.getRootStop(), "list_sort_by_keycode", "true");
        set(stop("abbey"), "keycode", "9");
        set(stop("cloister"), "keycode", null);
        // Properties are read again only on updateList, so the refresh must follow the set calls.
        refresh();
        // With keycode sorting, cloister has no keycode and comes first, while abbey's keycode of
        // 9 places it last.
        assertOrder("cloister", "gardens", "forest", "abbey");
    }

    @Test
    public void keycodeTextFromListOrStopAndNoneWhenInactive() {
        Stop closed = new Stop("closed", "POI Inactive");
        closed.setTitle("Fermé");
        set(closed, "keycode", "7");
        set(closed, "poi_display_keycode", "true");
        tour.getStops().add(closed);
        // Connecting the new stop to "home" puts it among the listed rows, as row("closed") below
        // requires.
        tour.getConnections().add(new Connection("home", "closed", 99));
        set(tour.getRootStop(), "list_display_keycode", "false");
        set(stop("cloister"), "poi_display_keycode", "true");
        refresh();
        // With list_display_keycode false, a stop without its own setting shows no keycode.
        assertEquals(View.GONE, row("abbey").txtKeycode.getVisibility());
        // Cloister's own poi_display_keycode true wins over the list's false.
        assertEquals("2 - ", row("cloister").txtKeycode.getText().toString());
        assertEquals(View.VISIBLE, row("cloister").txtKeycode.getVisibility());
        // An inactive stop shows an empty text and no keycode, even though it has a title, a
        // keycode and poi_display_keycode.
        assertEquals("", row("closed").text.getText().toString());
        assertEquals(View.GONE, row("closed").txtKeycode.getVisibility());
    }

    @Test
    public void thumbnailFormatByStopOverListOverTheme() {
        int fixedHeight = home.getResources().getDimensionPixelSize(R.dimen.stop_list_full_width_fixed_height);
        assertTrue(row("abbey") instanceof LeftAlignThumbnailViewHolder);
        assertTrue(row("forest") instanceof FullThumbnailViewHolder);
        // By default forest gets the full-width layout at the fixed height from resources.
        assertEquals(fixedHeight, row("forest").itemView.getLayoutParams().height);

        // The theme property sits on the application's property set, below any list or stop
        // setting.
        TourMLManager.getInstance().getCurrentApplication().getPropertySet().getList()
                .add(new Property("theme_list_thumbnail_type", "FullWidthAutoHeight"));
        refresh();
        assertTrue(row("abbey") instanceof FullThumbnailViewHolder);
        // Abbey has no format of its own, so it follows the theme: full width with a wrap-content
        // height.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row("abbey").itemView.getLayoutParams().height);
        // Forest keeps its fixed height under the theme, so a stop's format outranks the theme.
        assertEquals(fixedHeight, row("forest").itemView.getLayoutParams().height);

        set(tour.getRootStop(), "list_thumbnail_type", "LeftAlign");
        refresh();
        // The list's LeftAlign overrides the theme for abbey, while forest keeps its own
        // full-width format.
        assertTrue(row("abbey") instanceof LeftAlignThumbnailViewHolder);
        assertTrue(row("forest") instanceof FullThumbnailViewHolder);

        // A name that is no format: a stop's keeps the list's format, the list's gets LeftAlign.
        set(stop("forest"), "poi_list_thumbnail_type", "fullwidthfixedheight");
        set(tour.getRootStop(), "list_thumbnail_type", "FullWidthAutoHeight");
        refresh();
        // WRAP_CONTENT shows forest took the list's FullWidthAutoHeight; its lower-case name
        // matched no format.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row("forest").itemView.getLayoutParams().height);
        set(tour.getRootStop(), "list_thumbnail_type", "fullwidthautoheight");
        refresh();
        // An unmatched list-level name gives LeftAlign, not the theme's format.
        assertTrue(row("forest") instanceof LeftAlignThumbnailViewHolder);
    }

    @Test
    public void aRowBoundAgainWhileItsThumbnailLoadsShowsOnlyItsNewStop() throws InterruptedException {
        BaseItemViewHolder row = row("abbey");
        IDataPersistence persistence = new DataFilesPersistence(home);
        Stop bare = new Stop("bare", "Poi CARD");
        // The lookup for the first stop waits behind another download until the row shows the next.
        CountDownLatch busy = new CountDownLatch(1);
        DownloadManager.getInstance().downloadAsset(home, new Asset("busy"), persistence, asset -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // The download callback cannot throw a checked exception, so the interruption is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
        row.updateUi(stop("vegetable-garden"), persistence);
        // The row is bound to a stop with no thumbnail before the first stop's lookup can run.
        row.updateUi(bare, persistence);
        busy.countDown();
        settle(persistence, 1500);
        // The vignette stays hidden: the earlier stop's thumbnail, finished late, was not shown on
        // the reused row.
        assertEquals(View.GONE, row.vignette.getVisibility());

        // The same once the image itself is loading.
        row.updateUi(stop("orchard"), persistence);
        // With no extra wait, the looper runs what the lookup posted, so the image load is under
        // way when the row is bound again.
        settle(persistence, 0);
        row.updateUi(bare, persistence);
        settle(persistence, 1500);
        assertEquals(View.GONE, row.vignette.getVisibility());
    }

    @Test
    public void nestedListShowsInPlaceAndBackReturns() {
        List<String> rootRows = ids(list.getStops());
        // Clicking a row that has children replaces the list in place; the null next started
        // activity shows no screen was opened.
        row("gardens").itemView.performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(List.of("vegetable-garden", "orchard"), ids(list.getStops()));
        assertEquals("Le potager", row(0).text.getText().toString());

        home.onBackPressed();
        shadowOf(getMainLooper()).idle();
        // Back restores the same root rows in the same order.
        assertEquals(rootRows, ids(list.getStops()));
    }

    /** Waits for the downloads asked so far and runs what they post, then gives Picasso millis to deliver. */
    private void settle(IDataPersistence persistence, int millis) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A marker download queued after the others; its callback releases the latch.
        DownloadManager.getInstance().downloadAsset(home, new Asset("last"), persistence, asset -> done.countDown());
        done.await();
        // Runs on the main thread what the finished downloads posted.
        shadowOf(getMainLooper()).idle();
        // For 1500 ms this makes 30 passes, each sleeping 50 ms of real time and advancing the
        // looper 250 ms; 0 skips the wait.
        for (int waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    private Stop stop(String id) {
        return TourMLManager.getInstance().getStopById(tour, id);
    }

    private static void set(Stop stop, String name, String value) {
        // Removing every property of that name before adding keeps one value per name; a null
        // value only removes it.
        stop.getPropertySet().getList().removeIf(p -> p.getName().equals(name));
        if (value != null) {
            stop.getPropertySet().getList().add(new Property(name, value));
        }
    }

    private void refresh() {
        list.updateList();
        shadowOf(getMainLooper()).idle();
    }

    private BaseItemViewHolder row(int position) {
        return (BaseItemViewHolder) rows.findViewHolderForAdapterPosition(position);
    }

    private BaseItemViewHolder row(String id) {
        // An id not in the list gives position -1.
        return row(ids(list.getStops()).indexOf(id));
    }

    private void assertOrder(String... ids) {
        List<String> shown = ids(list.getStops());
        for (int i = 1; i < ids.length; i++) {
            // The failure message lists the shown ids. An absent id has index -1 and so counts as
            // coming first.
            assertTrue(String.join(",", shown), shown.indexOf(ids[i - 1]) < shown.indexOf(ids[i]));
        }
    }

    private static List<String> ids(List<Stop> stops) {
        List<String> ids = new ArrayList<>();
        for (Stop stop : stops) {
            ids.add(stop.getId());
        }
        return ids;
    }
}
