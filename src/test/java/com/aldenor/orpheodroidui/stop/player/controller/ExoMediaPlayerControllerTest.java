/*
 * Tests the ExoMediaPlayerController on Robolectric's simulated MediaPlayer: preparation, SRT
 * subtitle cues sent to a listener, seeking, and completion. ShadowMediaPlayer's info provider
 * fixes each source's duration, and a temporary folder holds the media and subtitle files. Events
 * from the prepare, subtitles and completion listeners go into one list in the order they fire.
 * Time advances only through the main looper's simulated clock.
 */
package com.aldenor.orpheodroidui.stop.player.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The controller over the ExoPlayer stand-in, on Robolectric's simulated MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class ExoMediaPlayerControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void preparedOnceThenCuesAtThePositionThenCompletion() throws Exception {
        // Every source reports a 4000 ms duration, so completion comes at 4000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        File subtitles = folder.newFile("video.srt");
        // CRLF lines, two cues: 500 to 1000 ms "One", then 2000 to 3000 ms with an italic tag over
        // two lines.
        Files.write(subtitles.toPath(), ("1\r\n00:00:00,500 --> 00:00:01,000\r\nOne\r\n\r\n"
                + "2\r\n00:00:02,000 --> 00:00:03,000\r\n<i>Two</i>\r\nlines\r\n").getBytes(StandardCharsets.UTF_8));

        ExoMediaPlayerController controller = new ExoMediaPlayerController(new SurfaceView(RuntimeEnvironment.getApplication()));
        List<String> events = new ArrayList<>();
        controller.setSubtitlesListener(events::add);
        controller.setOnCompletionListener(() -> {
            events.add("completed");
            controller.pause();
        });
        // The prepare callback is set before the data source, so it fires once the source has been
        // prepared.
        controller.prepare(() -> events.add("prepared"));
        controller.setDataSource(folder.newFile("video.mp4"), subtitles);
        idle(100);
        assertEquals(Arrays.asList("prepared"), events);
        assertEquals(4000, controller.getDuration());

        controller.start();
        idle(1200);
        // By 1200 ms the first cue has been shown at 500 ms and cleared with an empty string at
        // 1000 ms.
        assertEquals(Arrays.asList("prepared", "One", ""), events);
        controller.seekTo(2500);
        idle(100);
        // Seeking to 2500 ms lands inside the second cue; it arrives with its tag stripped and its
        // lines joined by a newline.
        assertEquals("Two\nlines", events.get(3));
        idle(2000);
        // Playing 2000 ms more clears the cue at 3000 ms and completes at 4000 ms; the listener
        // then pauses.
        assertEquals(Arrays.asList("prepared", "One", "", "Two\nlines", "", "completed"), events);

        // Back at the start, paused; a start plays it again without a second "prepared".
        assertFalse(controller.isPlaying());
        assertEquals(0, controller.getCurrentPosition());
        controller.start();
        // 700 ms after the restart passes the first cue's start at 500 ms.
        idle(700);
        assertTrue(controller.isPlaying());
        assertEquals("One", events.get(events.size() - 1));
        assertEquals(1, events.stream().filter("prepared"::equals).count());
    }

    @Test
    public void aSourceByUriGetsItsSubtitlesAndAListenerMayReleaseAtCompletion() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File subtitles = folder.newFile("audio.srt");
        // LF-only lines, one cue from 100 to 900 ms.
        Files.write(subtitles.toPath(), "1\n00:00:00,100 --> 00:00:00,900\nOne\n".getBytes(StandardCharsets.UTF_8));

        ExoMediaPlayerController controller = new ExoMediaPlayerController(new SurfaceView(RuntimeEnvironment.getApplication()));
        List<String> events = new ArrayList<>();
        controller.setSubtitlesListener(events::add);
        controller.setOnCompletionListener(() -> {
            events.add("completed");
            controller.release();
        });
        controller.setDataSource(folder.newFile("audio.mp3").toURI().toString(), subtitles);
        idle(100);
        controller.start();
        // 1500 ms passes both the cue's end and completion at 1000 ms; releasing inside the
        // completion listener adds no further events.
        idle(1500);
        assertEquals(Arrays.asList("One", "", "completed"), events);
        assertFalse(controller.isPlaying());
    }

    /**
     * Advances only the simulated main-looper clock; no real time passes.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
