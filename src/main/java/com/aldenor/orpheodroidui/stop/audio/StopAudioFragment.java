/*
 * Shows the stop's "image" assets in a pager and plays its audio through StopAudioComponent, or,
 * when opened with a position, shows only the images as a slideshow. onCreate reads the images and
 * builds the audio component; it needs mTour and mStop, which StopFragment.onAttach sets before it
 * runs. onViewCreated wires the pager, indicator, arrows and media controller, then starts a chain
 * of image loads, one bitmap at a time. onResume and onPause start and stop the self-reposting
 * page-switch runnable. startActivity sets a one-shot flag that the next pause() reads to decide
 * whether the audio keeps playing.
 */
package com.aldenor.orpheodroidui.stop.audio;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.player.MediaController;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

/**
 * The gallery-and-audio stop ("Poi AUDIO"): the stop's "image" assets in a pager with page
 * indicator and arrows, switching page by itself until the visitor turns one, and the stop's audio.
 * Opened with a "position" extra it is the slideshow of a card ("Poi SLIDESHOW"): at that page,
 * scaled after EXTRA_OVERRIDE_IMAGE_SCALING_TYPE, without audio, closed by a vertical fling.
 */
public class StopAudioFragment extends StopFragment {

    /**
     * Its presence alone selects slideshow mode; its int value is the page to open, 0 when
     * missing.
     */
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_OVERRIDE_IMAGE_SCALING_TYPE = "EXTRA_OVERRIDE_IMAGE_SCALING_TYPE";
    public static final String EXTRA_STOP_PAUSE_AUDIO = "EXTRA_STOP_PAUSE_AUDIO";
    public static final String IMAGE_USAGE = "image";
    /**
     * Milliseconds between automatic page changes.
     */
    private static final long SWITCH_IMAGE_DELAY = 5000;

    protected ImagePagerAdapter imagePagerAdapter;
    protected RelativeLayout mLayout;
    protected ViewPager mViewPager;
    protected CircleIndicator mIndicator;
    protected ImageView arrowLeft;
    protected ImageView arrowRight;
    /**
     * Cleared in slideshow mode and at the visitor's first drag; the runnable keeps reposting but
     * no longer turns pages.
     */
    protected boolean switchImageRunning = true;
    protected List<Asset> images = new ArrayList<>();
    protected StopAudioComponent stopAudioComponent;

    private final Handler switchHandler = new Handler(Looper.getMainLooper());
    private final Runnable switchImage = new Runnable() {
        @Override
        public void run() {
            // Wraps around: with 3 pages, item 2 goes to (2 + 1) % 3 = 0; with 0 or 1 page nothing
            // moves.
            int count = imagePagerAdapter == null ? 0 : imagePagerAdapter.getCount();
            if (switchImageRunning && count > 1 && mViewPager != null) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % count);
            }
            // Reposts itself on every run, so the loop only ends when onPause removes it.
            switchHandler.postDelayed(this, SWITCH_IMAGE_DELAY);
        }
    };
    /** Set when the stop opened next asks to keep this stop's audio playing. */
    private boolean keepAudioOnPause;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        images = TourMLManager.getInstance().getAssets(mTour, mStop, IMAGE_USAGE);
        stopAudioComponent = makeAudioComponentInstance(dataPersistence);
        // In slideshow mode the audio is never initialised, so getMediaController returns null and
        // no controller is anchored below.
        if (isSlideshow()) {
            switchImageRunning = false;
        } else {
            stopAudioComponent.init(requireContext(), mTour, mStop);
        }
    }

    /**
     * Subclasses can override this to supply their own audio component.
     */
    protected StopAudioComponent makeAudioComponentInstance(IDataPersistence dataPersistence) {
        return new StopAudioComponent(dataPersistence);
    }

    protected boolean isSlideshow() {
        return getArguments() != null && getArguments().containsKey(EXTRA_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = (RelativeLayout) inflater.inflate(R.layout.stop_audio, container, false);
        mViewPager = mLayout.findViewById(R.id.stop_audio_pager);
        mIndicator = mLayout.findViewById(R.id.stop_audio_indicator);
        arrowLeft = mLayout.findViewById(R.id.stop_audio_arrow_left);
        arrowRight = mLayout.findViewById(R.id.stop_audio_arrow_right);
        // The adapter starts empty; loadImage appends bitmaps as they arrive.
        imagePagerAdapter = new ImagePagerAdapter(new ArrayList<>());
        return mLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String scalingType = TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type");
        // A scaling type passed in the arguments wins over the stop's own property.
        if (getArguments() != null && getArguments().getString(EXTRA_OVERRIDE_IMAGE_SCALING_TYPE) != null) {
            scalingType = getArguments().getString(EXTRA_OVERRIDE_IMAGE_SCALING_TYPE);
        }
        imagePagerAdapter.setImageScalingType(scalingType);
        if (isSlideshow()) {
            imagePagerAdapter.setOnSingleFlingListener((e1, e2, velocityX, velocityY) -> {
                // A mostly horizontal fling returns false so the pager still turns the page; only
                // a mostly vertical one closes the activity.
                if (Math.abs(velocityY) <= Math.abs(velocityX)) {
                    return false;
                }
                finishActivity();
                return true;
            });
        }

        mViewPager.setAdapter(imagePagerAdapter);
        mIndicator.setViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateArrowsAndBubblesVisibility();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The visitor turns the pages from now on.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    switchImageRunning = false;
                }
            }
        });
        // The arrows are hidden on the first and last page by updateArrowsAndBubblesVisibility, so
        // they only step inside the range.
        arrowLeft.setOnClickListener(v -> mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1));
        arrowRight.setOnClickListener(v -> mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1));

        MediaController mediaController = stopAudioComponent.getMediaController();
        if (mediaController != null) {
            mediaController.setAnchorView(mLayout.findViewById(R.id.stop_audio_mediacontroller));
            mediaController.forceKeepDisplaying();
        }

        updateArrowsAndBubblesVisibility();
        loadImage(0);
    }

    /**
     * Loads the images one after the other, so that they keep their order after any page put
     * before them (a card's video thumbnail).
     */
    private void loadImage(final int index) {
        // Ends the chain after the last image, or once the fragment has no context.
        if (index >= images.size() || getContext() == null) {
            return;
        }
        AssetPresenter.INSTANCE.loadBitmap(dataPersistence, getContext(), images.get(index), bitmap -> {
            // The view is gone: the chain stops here and the remaining images are not loaded.
            if (getView() == null) {
                return;
            }
            if (bitmap != null) {
                // The adapter's list gets the new bitmap and is set back before the pager is
                // notified.
                List<Bitmap> bitmaps = imagePagerAdapter.getBitmaps();
                bitmaps.add(bitmap);
                imagePagerAdapter.setBitmaps(bitmaps);
                imagePagerAdapter.notifyDataSetChanged();
                // The indicator is attached again so that its dots match the new page count.
                mIndicator.setViewPager(mViewPager);
                int position = getArguments() == null ? 0 : getArguments().getInt(EXTRA_POSITION, 0);
                // Waits until the requested page exists: with position 2 and no other page, the
                // jump happens after the third bitmap (count 3), without animation.
                if (isSlideshow() && mViewPager.getCurrentItem() != position && position < imagePagerAdapter.getCount()) {
                    mViewPager.setCurrentItem(position, false);
                }
                updateArrowsAndBubblesVisibility();
            }
            // Runs even when the bitmap is null, so a failed image is skipped instead of stopping
            // the chain.
            loadImage(index + 1);
        });
    }

    /**
     * Arrows and indicator only with several pages; no arrow past the first or the last page.
     */
    protected void updateArrowsAndBubblesVisibility() {
        if (mViewPager == null) {
            return;
        }
        int count = imagePagerAdapter.getCount();
        int current = mViewPager.getCurrentItem();
        // INVISIBLE rather than GONE, so the layout keeps its space.
        mIndicator.setVisibility(count > 1 ? View.VISIBLE : View.INVISIBLE);
        arrowLeft.setVisibility(count > 1 && current > 0 ? View.VISIBLE : View.INVISIBLE);
        arrowRight.setVisibility(count > 1 && current < count - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removed first so that repeated resumes never run two switch loops at once.
        switchHandler.removeCallbacks(switchImage);
        switchHandler.postDelayed(switchImage, SWITCH_IMAGE_DELAY);
    }

    @Override
    public void onPause() {
        switchHandler.removeCallbacks(switchImage);
        super.onPause();
    }

    /**
     * A stop opened with EXTRA_STOP_PAUSE_AUDIO false (a card's slideshow) leaves this audio
     * playing.
     */
    @Override
    public void startActivity(Intent intent) {
        // A missing extra defaults to true, so only an explicit false keeps the audio playing.
        keepAudioOnPause = !intent.getBooleanExtra(EXTRA_STOP_PAUSE_AUDIO, true);
        super.startActivity(intent);
    }

    @Override
    public void pause() {
        // The flag serves one pause only and is cleared here, so later pauses stop the audio
        // again.
        if (keepAudioOnPause) {
            keepAudioOnPause = false;
        } else {
            stopAudioComponent.pause();
        }
    }

    @Override
    public void resume() {
        // Coming back to the stop drops any pending keep-audio request.
        keepAudioOnPause = false;
    }

    @Override
    public void clear() {
        // clear and onDestroy both release; the second call does nothing, because release nulls
        // the player controller.
        stopAudioComponent.release();
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAudioComponent.release();
    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }
}
