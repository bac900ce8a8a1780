/*
 * Checks that ThemeManager reads theme values and asset URIs from the application currently set on
 * TourMLManager, and falls back to the default or null when no application is set or a key is
 * absent.
 */
package com.aldenor.orpheodroidcontroller.managers.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    @Test
    public void themeValuesAndAssetUrisComeFromTheCurrentApplication() {
        ThemeManager theme = ThemeManager.getInstance();
        // With no application, getColor returns the given default, 7, and getAssetUri returns
        // null.
        TourMLManager.getInstance().setCurrentApplication(null);
        assertEquals(7, theme.getColor("theme_nav_bar_bg_color", 7));
        assertNull(theme.getAssetUri("theme_gallery_bg_image"));

        TourMLManager.getInstance().setCurrentApplication(TourMLManagerTest.loadApplication());
        assertEquals(Integer.valueOf(0xFF2E4A3F), theme.getProperty("theme_nav_bar_bg_color"));
        assertEquals(0xFFFFFFFF, theme.getColor("theme_nav_bar_text_color", 7));
        // A key absent from the theme also yields the default.
        assertEquals(7, theme.getColor("theme_quizz_bg_color", 7));
        assertEquals("#F4F1EA", theme.getPropertyString("theme_list_bg_color"));
        assertFalse(theme.isProperty("theme_card_display_audiotranscription_button_in_mediacontroller"));
        assertEquals("media/theme_gallery_bg.png", theme.getAssetUri("theme_gallery_bg_image"));
        // Only keys whose value names an asset give a URI.
        assertNull(theme.getAssetUri("theme_list_bg_image"));
    }
}
