/*
 * Loads the content file through DataFilesPersistence, sets it as TourMLManager's current
 * application before each test, and checks parsing and lookups on its first tour. These cover next
 * stops in priority order, assets by usage name, and properties and colours looked up by one name
 * or by a list of names, along with the null or empty results for missing entries.
 * ThemeManagerTest uses loadApplication too.
 */
package com.aldenor.orpheodroidcontroller.managers.tourml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.AppId;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TourMLManagerTest {

    private final TourMLManager manager = TourMLManager.getInstance();
    private Tour tour;

    /** Loads the content file named by the application id, as the app does at its start. */
    public static Application loadApplication() {
        Context context = RuntimeEnvironment.getApplication();
        Application[] loaded = new Application[1];
        new DataFilesPersistence(context).getApplicationById(AppId.getApplicationID(context), new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application application) {
                loaded[0] = application;
            }
        });
        return loaded[0];
    }

    @Before
    public void setUp() {
        // The manager is a singleton shared by every test, so each test sets the application
        // again.
        manager.setCurrentApplication(loadApplication());
        tour = manager.getCurrentApplication().getTours().get(0);
    }

    private List<String> ids(List<Stop> stops) {
        List<String> ids = new ArrayList<>();
        for (Stop stop : stops) ids.add(stop.getId());
        return ids;
    }

    @Test
    public void contentFileIsParsedIntoToursStopsAssetsAndNextStopsByPriority() {
        Application application = manager.getCurrentApplication();
        assertEquals("auberive", application.getId());
        assertEquals(1, application.getTours().size());
        assertEquals("Auberive", tour.getTitle());
        Stop root = tour.getRootStop();
        assertEquals("Poi LIST", root.getView());

        List<Stop> next = manager.getNextStops(tour, root);
        // Only the first four next stops are checked.
        assertEquals(Arrays.asList("abbey", "cloister", "gardens", "forest"), ids(next).subList(0, 4));
        // a new, modifiable list each time
        Stop abbey = next.remove(0);
        assertEquals(next.size() + 1, manager.getNextStops(tour, root).size());
        // the file lists the nested list's connections against their priority order
        Stop gardens = manager.getStopById(tour, "gardens");
        assertEquals(Arrays.asList("vegetable-garden", "orchard"), ids(manager.getNextStops(tour, gardens)));
        // A stop with no connections gives an empty list, not null.
        assertTrue(manager.getNextStops(tour, manager.getStopById(tour, "forest")).isEmpty());

        assertEquals("L'abbaye", abbey.getTitle());
        assertEquals("media/abbey.png", manager.getAsset(tour, abbey, "poi_thumbnail").getSourceList().get(0).getUri());
        // A missing usage gives null from getAsset but an empty list from getAssets.
        assertNull(manager.getAsset(tour, abbey, "video_media"));
        assertTrue(manager.getAssets(tour, abbey, "list").isEmpty());
        assertNull(manager.getStopById(tour, "unknown"));
    }

    @Test
    public void propertyColourAndMultiNameLookups() {
        Stop abbey = manager.getStopById(tour, "abbey");
        // Properties come back as strings.
        assertEquals("1", manager.getProperty(abbey, "keycode"));
        assertNull(manager.getProperty(abbey, "poi_list_title"));
        // With a list of names, poi_keycode has no value, so the lookup finds keycode and returns
        // "1"; when no name has a value, the result is null.
        assertEquals("1", manager.getProperty(abbey, Arrays.asList("poi_keycode", "keycode", "poi_subtitle")));
        assertNull(manager.getProperty(abbey, Arrays.asList("poi_keycode", "poi_code")));
        // Same for assets: list_item_image has none, so poi_thumbnail's asset is returned.
        assertEquals("media/abbey.png", manager.getAsset(tour, abbey, Arrays.asList("list_item_image", "poi_thumbnail"))
                .getSourceList().get(0).getUri());
        assertNull(manager.getAsset(tour, abbey, Arrays.asList("list_item_image", "video_media")));

        // isProperty is true for the root's flag but false on a stop without it, on keycode whose
        // value "1" does not count as true, and for a null stop.
        assertTrue(manager.isProperty(tour.getRootStop(), "list_display_keycode"));
        assertFalse(manager.isProperty(abbey, "list_display_keycode"));
        assertFalse(manager.isProperty(abbey, "keycode"));
        assertFalse(manager.isProperty((Stop) null, "poi_no_triggering"));

        // Colour values come back as ARGB Integers from a tour or a stop; null when the property
        // is absent, is no colour (poi_subtitle), or the tour is null.
        assertEquals(Integer.valueOf(0xFF8C3B2E), manager.getColorProperty(tour, "tour_color"));
        assertEquals(Integer.valueOf(0xFFE6EFDC), manager.getColorProperty(manager.getStopById(tour, "gardens"), "list_bg_color"));
        assertNull(manager.getColorProperty(abbey, "list_bg_color"));
        assertNull(manager.getColorProperty(abbey, "poi_subtitle"));
        assertNull(manager.getColorProperty((Tour) null, "tour_color"));
    }
}
