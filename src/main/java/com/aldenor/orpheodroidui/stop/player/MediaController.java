/*
 * An inflated overlay of play/pause button, seek bar and time labels that mirrors an
 * IMediaPlayerController. show makes it visible, starts a refresh loop that repeats every half
 * second while visible and attached, and schedules hide after three seconds unless keepDisplaying
 * is set; hide stops the loop. Touching the seek bar cancels the pending hide and releasing it
 * shows the controller again.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController;

import java.util.Locale;

/**
 * Play/pause button, seek bar and times of an IMediaPlayerController, shown in the view it is
 * anchored to. It hides a few seconds after being shown, unless told to keep displaying.
 */
public class MediaController extends FrameLayout {

    /**
     * Milliseconds from the last show until the controller hides itself.
     */
    private static final long HIDE_DELAY = 3000;
    private static final long PROGRESS_DELAY = 500;

    private final ImageButton playButton;
    private final SeekBar seekBar;
    private final TextView currentTime;
    private final TextView totalTime;
    private IMediaPlayerController player;
    /**
     * Set by forceKeepDisplaying and never cleared; while true, hide does nothing and show
     * schedules no hide.
     */
    private boolean keepDisplaying;

    private final Runnable hider = this::hide;
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            refresh();
            // The loop stops by itself once hidden or detached; show and onAttachedToWindow
            // restart it.
            if (getVisibility() == VISIBLE && isAttachedToWindow()) {
                postDelayed(this, PROGRESS_DELAY);
            }
        }
    };

    public MediaController(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);
        playButton = findViewById(R.id.media_controller_play);
        seekBar = findViewById(R.id.media_controller_seekbar);
        currentTime = findViewById(R.id.media_controller_time_current);
        totalTime = findViewById(R.id.media_controller_time_total);

        playButton.setOnClickListener(v -> {
            if (player == null) {
                return;
            }
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
            // Restarts the hide countdown, so the controller stays up for three more seconds after
            // a tap.
            show();
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek; the progress set by refresh also fires this listener, with
                // fromUser false.
                if (fromUser && player != null) {
                    player.seekTo(progress);
                    currentTime.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // The controller must not hide during a drag, so the pending hide is dropped until
                // the touch ends.
                removeCallbacks(hider);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                show();
            }
        });
    }

    public void setMediaPlayer(IMediaPlayerController player) {
        this.player = player;
        refresh();
    }

    /**
     * Shows the controller in the anchor (a ViewGroup), leaving its former parent.
     */
    public void setAnchorView(View anchor) {
        // Leaving the old parent first is required, as ViewGroup rejects adding a view that
        // already has a parent.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (anchor instanceof ViewGroup) {
            ((ViewGroup) anchor).addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        show();
    }

    /**
     * The controller stays shown from now on.
     */
    public void forceKeepDisplaying() {
        keepDisplaying = true;
        show();
    }

    public void show() {
        setVisibility(VISIBLE);
        // Clearing both callbacks first keeps repeated calls from stacking several loops or hides.
        removeCallbacks(hider);
        removeCallbacks(progressUpdater);
        post(progressUpdater);
        if (!keepDisplaying) {
            postDelayed(hider, HIDE_DELAY);
        }
    }

    public void hide() {
        if (!keepDisplaying) {
            setVisibility(GONE);
            removeCallbacks(progressUpdater);
        }
    }

    /**
     * Shows the player's state: play or pause button, position and duration.
     */
    public void refresh() {
        boolean playing = player != null && player.isPlaying();
        playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playButton.setContentDescription(getResources().getString(playing ? R.string.media_controller_pause : R.string.media_controller_play));
        // A negative duration reads as 0 and the position is clamped into 0..duration, so position
        // 5000 with duration 3000 shows 0:03 on both labels.
        long duration = player == null ? 0 : Math.max(0, player.getDuration());
        long position = player == null ? 0 : Math.max(0, Math.min(player.getCurrentPosition(), duration));
        seekBar.setMax((int) duration);
        seekBar.setProgress((int) position);
        currentTime.setText(formatTime(position));
        totalTime.setText(formatTime(duration));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A hidden controller stays idle when reattached; a visible one resumes its refresh loop.
        if (getVisibility() == VISIBLE) {
            post(progressUpdater);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(hider);
        removeCallbacks(progressUpdater);
        super.onDetachedFromWindow();
    }

    /** E.g. 75000 ms gives "1:15". */
    static String formatTime(long timeMs) {
        // Minutes are not wrapped into hours, so 3725000 ms shows 62:05.
        long seconds = timeMs / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
