package com.aldenor.orpheodroidutils.slideshow;

import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages of images for a ViewPager, one bitmap a page, scaled after the image scaling type: "crop"
 * fills the page, anything else ("fit", or none) shows the whole image. A tap on a page goes to the
 * click listener, a fling to the fling listener.
 */
public class ImagePagerAdapter extends PagerAdapter {

    public interface OnSingleFlingListener {
        /** @return true when the fling is handled (the page then takes it as no tap) */
        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    /**
     * The list is kept as given, not copied. After changing it, call notifyDataSetChanged so
     * getCount and the pages follow.
     */
    private List<Bitmap> bitmaps;
    private String imageScalingType;
    private OnSingleFlingListener onSingleFlingListener;
    private View.OnClickListener onClickListener;

    public ImagePagerAdapter(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    public List<Bitmap> getBitmaps() {
        return bitmaps;
    }

    public void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    public String getImageScalingType() {
        return imageScalingType;
    }

    public void setImageScalingType(String imageScalingType) {
        this.imageScalingType = imageScalingType;
    }

    public void setOnSingleFlingListener(OnSingleFlingListener onSingleFlingListener) {
        this.onSingleFlingListener = onSingleFlingListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        // The bitmap list must not be null.
        return bitmaps.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Each page's key object is its ImageView, as returned by instantiateItem.
        return view == object;
    }

    /**
     * Pages are made again on each data change, so a page shows the bitmap now at its position.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every page view is rebuilt on each notifyDataSetChanged, even when its bitmap is
        // unchanged.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setImageBitmap(bitmaps.get(position));
        // Read when the page is made. A new scaling type shows only on pages made afterwards.
        imageView.setScaleType("crop".equalsIgnoreCase(imageScalingType) ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        // The listeners are read at event time, so setting them after pages exist still takes
        // effect.
        imageView.setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onClick(v);
            }
        });
        GestureDetector flingDetector = new GestureDetector(container.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // False when there is no fling listener, so the gesture can still end as a tap.
                return onSingleFlingListener != null && onSingleFlingListener.onFling(e1, e2, velocityX, velocityY);
            }
        });
        // The touch listener returns the detector's result. A handled fling returns true, so the
        // ImageView never sees that up event and makes no click.
        imageView.setOnTouchListener((v, event) -> flingDetector.onTouchEvent(event));
        // MATCH_PARENT so each page fills the pager.
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The bitmap is not recycled here; it stays in the list for when the page is made again.
        container.removeView((View) object);
    }
}
