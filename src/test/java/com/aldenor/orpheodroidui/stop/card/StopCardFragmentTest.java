/*
 * Checks the card screen of the sample content as a user reaches it. open() starts the app, finds
 * the home row by its visible text, clicks it, follows the started activity and returns that
 * activity's first fragment as a StopCardFragment. The tests then read and tap the card's title,
 * web descriptions, lists, gallery pager and media controller, checking colours, alignment,
 * visibility and the intents each tap queues. They run with native graphics on a 360 by 1400 dp
 * screen, and every media file reports a length of 4000 ms.
 */
package com.aldenor.orpheodroidui.stop.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.AppRunner;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.player.MediaController;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The card stops of the sample content, opened from the home list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class StopCardFragmentTest {

    @Test
    public void showsTheCardOfTheSampleContent() {
        // The title must match the home row's text exactly, accent and apostrophe included,
        // because find() compares whole strings.
        StopCardFragment card = open("L'église abbatiale");
        View view = card.getView();
        assertEquals("L'église abbatiale", text(view, R.id.stop_card_cartel_title));
        assertEquals(0xFF2B2B2B, ((TextView) view.findViewById(R.id.stop_card_cartel_title)).getCurrentTextColor());
        assertTrue(shadowOf((WebView) view.findViewById(R.id.stop_card_description)).getLastLoadDataWithBaseURL().data.contains("stop://2"));
        assertTrue(shadowOf((WebView) view.findViewById(R.id.stop_card_audio_transcription)).getLastLoadDataWithBaseURL().data.contains("Transcription"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.stop_card_cartel_separator).getVisibility());

        // Lists: the first takes the stop's colours and alignment, the second the theme's.
        LinearLayout scroll = view.findViewById(R.id.stop_card_scroll_layout);
        // The two lists are taken as the last two children of the scroll layout, so adding a view
        // after them changes these indexes.
        LinearLayout list1 = (LinearLayout) scroll.getChildAt(scroll.getChildCount() - 2);
        LinearLayout list2 = (LinearLayout) scroll.getChildAt(scroll.getChildCount() - 1);
        assertEquals("Autour de l'église", text(list1, R.id.stop_card_list_title));
        ViewGroup rows1 = list1.findViewById(R.id.stop_card_list_layout);
        ViewGroup rows2 = list2.findViewById(R.id.stop_card_list_layout);
        assertEquals(2, rows1.getChildCount());
        assertEquals(2, rows2.getChildCount());
        TextView row1 = rows1.getChildAt(0).findViewById(R.id.list_item_text);
        TextView row2 = rows2.getChildAt(0).findViewById(R.id.list_item_text);
        assertEquals("Le cloître", row1.getText().toString());
        // The first list's row is white and centred, set by the stop; the second list's row uses
        // the theme colour and start alignment.
        assertEquals(0xFFFFFFFF, row1.getCurrentTextColor());
        assertEquals(View.TEXT_ALIGNMENT_CENTER, row1.getTextAlignment());
        assertEquals(0xFF2B2B2B, row2.getCurrentTextColor());
        assertEquals(View.TEXT_ALIGNMENT_TEXT_START, row2.getTextAlignment());

        // Gallery: the video's thumbnail, then the two images.
        ViewPager pager = view.findViewById(R.id.stop_audio_pager);
        // Three pages: the video's thumbnail plus the two images.
        assertEquals(3, pager.getAdapter().getCount());

        // The audio plays, pauses and seeks from the media controller.
        MediaController controller = (MediaController) ((ViewGroup) view.findViewById(R.id.stop_card_mediacontroller)).getChildAt(0);
        View play = controller.findViewById(R.id.media_controller_play);
        SeekBar seekBar = controller.findViewById(R.id.media_controller_seekbar);
        // 4000 matches the duration faked in open(), so the bar counts milliseconds.
        assertEquals(4000, seekBar.getMax());
        play.performClick();
        idle(1000);
        // The progress holds still for the next second, so this click leaves the player paused.
        int paused = seekBar.getProgress();
        idle(1000);
        assertEquals(paused, seekBar.getProgress());
        // Calls the listener directly with fromUser true, as a drag to 3000 ms would. After play,
        // 600 ms of looper time should reach 3000 + 600 = 3600; the check allows 100 ms of slack.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        play.performClick();
        idle(600);
        assertTrue(seekBar.getProgress() >= 3500);

        // A tap on the gallery: the video's page opens the video, another the slideshow at that image.
        pager.setCurrentItem(0, false);
        pager.getChildAt(0).performClick();
        assertEquals("Poi VIDEO", started().getStringExtra(StopFactory.EXTRA_VIEW));
        // Page 2 minus the video's page is image index 1, which is the position the slideshow
        // intent must carry, together with the "fit" scaling override.
        pager.setCurrentItem(2, false);
        pager.getChildAt(0).performClick();
        Intent slideshow = started();
        assertEquals("Poi SLIDESHOW", slideshow.getStringExtra(StopFactory.EXTRA_VIEW));
        assertEquals(1, slideshow.getIntExtra("position", -1));
        assertEquals("fit", slideshow.getStringExtra("EXTRA_OVERRIDE_IMAGE_SCALING_TYPE"));

        // A linked stop opens, and pauses the audio.
        rows1.getChildAt(0).performClick();
        assertEquals("cloister", started().getStringExtra(StopFactory.EXTRA_STOP_ID));
        assertEquals("Play", play.getContentDescription());
    }

    @Test
    public void galleryHeightFollowsOneFitImageElseTheRatio() {
        StopCardFragment card = open("L'église abbatiale");
        ImagePagerAdapter adapter = (ImagePagerAdapter) ((ViewPager) card.getView().findViewById(R.id.stop_audio_pager)).getAdapter();
        // One 400 by 300 bitmap with "fit" scaling sets the gallery height from the image ratio:
        // 300 / 400 = 0.75 of the width, e.g. 810 px for a 1080 px width.
        adapter.setBitmaps(new ArrayList<>(Collections.singletonList(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888))));
        adapter.setImageScalingType("fit");
        card.updateGalleryHeight(true);
        assertEquals((int) (0.75f * card.stopAudioLayout.getWidth()), card.stopAudioLayout.getLayoutParams().height);

        // With "crop", the height is 40% of the root view's height instead.
        adapter.setImageScalingType("crop");
        card.updateGalleryHeight(true);
        assertEquals((int) (card.rootView.getHeight() * 0.4f), card.stopAudioLayout.getLayoutParams().height);
    }

    @Test
    public void aListFormatThatNamesNoFormatCountsAsUnset() {
        StopCardFragment card = open("L'église abbatiale");
        TourMLManager manager = TourMLManager.getInstance();
        Stop church = manager.getStopById(manager.getCurrentTour(), "church");
        // Puts "leftalign" at the head of the stop's property list, ahead of any property already
        // there; with the theme asking for "fullwidth", createList must still build both rows of
        // the first list.
        church.getPropertySet().getList().add(0, new Property("card_list1_thumbnail_type", "leftalign"));
        manager.getCurrentApplication().getPropertySet().getList().add(new Property("theme_list_thumbnail_type", "fullwidth"));
        LinearLayout list = card.createList(manager.getAssets(manager.getCurrentTour(), church, "list").get(0), 0);
        assertEquals(2, ((ViewGroup) list.findViewById(R.id.stop_card_list_layout)).getChildCount());
    }

    @Test
    public void aBareCardHidesWhatItLacks() {
        // "L'abbaye" has no cartel, description, transcription, audio or gallery, so each of these
        // views and its separator must be gone.
        View view = open("L'abbaye").getView();
        for (int id : new int[]{R.id.stop_card_cartel, R.id.stop_card_cartel_separator, R.id.stop_card_description,
                R.id.stop_card_description_separator, R.id.stop_card_audio_transcription,
                R.id.stop_card_audio_transcription_separator, R.id.stop_card_mediacontroller, R.id.stop_card_stop_audio_layout}) {
            assertEquals(View.GONE, view.findViewById(id).getVisibility());
        }
    }

    private static StopCardFragment open(String title) {
        // Every media source reports 4000 ms and offset 0; this is set before the app starts, so
        // the card's player sees it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        Activity home = AppRunner.start();
        View row = find(home.getWindow().getDecorView(), title);
        // Climbs from the matching TextView to its nearest clickable ancestor, which is the row
        // that opens the stop.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        assertTrue(row.performClick());
        Activity stop = AppRunner.followStarted();
        idle(2000);
        return (StopCardFragment) ((FragmentActivity) stop).getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * Depth-first search in child order; returns the first TextView whose whole text equals the
     * given string, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Lets the media be stored (background thread), then the main looper's clock run. */
    private static void idle(long millis) {
        // Works in 100 ms looper steps and sleeps 20 ms of real time only during the first 1000
        // ms; idle(2000), for example, gives 20 steps and ten sleeps, or 200 ms of real time.
        for (long waited = 0; waited < millis; waited += 100) {
            try {
                Thread.sleep(waited < 1000 ? 20 : 0);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of cutting the wait short without notice.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
