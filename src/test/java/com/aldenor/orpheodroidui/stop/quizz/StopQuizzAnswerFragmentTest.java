/*
 * Robolectric tests of the quiz answer screen for the "matching" stop. Each test builds a
 * StopActivity from the intent that stopActivityIntent gives, with VICTORY and PREFIX extras, and
 * reads the first fragment. The score lives in the "scenarios" shared preferences under score_
 * plus the tour id. The tests check the message, its colour, the answer text and image, the audio,
 * the next button and the link. They also cover recreation, destroy, a missing VICTORY extra, a
 * non-numeric point value, and an empty answer text. Media is stored on a background thread, so
 * idle() mixes real sleeps with looper time.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.AppRunner;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopFactory;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The end screen of the sample matching game, opened as the game opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StopQuizzAnswerFragmentTest {

    private Activity home;
    private Stop stop;
    private ActivityController<StopActivity> answerActivity;

    @Before
    public void startApp() {
        // The host's part: the media info of the answer's audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        home = AppRunner.start();
        // The answer screen reads its texts and points from this stop's properties under the
        // "matching" prefix.
        stop = TourMLManager.getInstance().getStopById(TourMLManager.getInstance().getCurrentTour(), "matching");
    }

    @Test
    public void showsTheAnswerOfAWonGame() {
        StopQuizzAnswerFragment answer = open(true);
        assertEquals("Gagné !", answer.txtMessage.getText().toString());
        // The message background is a plain ColorDrawable in the win colour.
        assertEquals(0xFF2E7D32, ((ColorDrawable) answer.txtMessage.getBackground()).getColor());
        assertTrue(answer.txtAnswer.getText().toString().startsWith("Bravo, tout est à sa place !"));
        assertNotNull(answer.image.getDrawable());
        assertTrue(answer.mediaPlayer.isPlaying());
        // A win adds 10 points to the tour's score.
        assertEquals(10, score());

        Button next = answerActivity.get().findViewById(R.id.stop_activity_next);
        assertEquals(View.VISIBLE, next.getVisibility());
        // The next button is shown and labelled with the next stop's name.
        assertEquals("Voir l'église", next.getText().toString());

        URLSpan link = ((Spanned) answer.txtAnswer.getText()).getSpans(0, answer.txtAnswer.length(), URLSpan.class)[0];
        // The tap lands 2 characters into the first link, inside its span rather than on its edge.
        tap(answer.txtAnswer, ((Spanned) answer.txtAnswer.getText()).getSpanStart(link) + 2);
        Intent html = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Poi HTML", html.getStringExtra(StopFactory.EXTRA_VIEW));
        // A link opens an HTML stop screen with the link's URL.
        assertEquals(link.getURL(), html.getStringExtra("ARG_URL"));

        // Recreating keeps the audio's position and adds no points again; leaving stops the audio.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Recreate is reached after 1000 ms of simulated playback.
        answerActivity.recreate();
        idle();
        StopQuizzAnswerFragment recreated = fragment();
        // The recreated player resumes at or past the 1000 ms already played.
        assertTrue(recreated.mediaPlayer.getCurrentPosition() >= 1000);
        // The score is still 10: recreating does not award the points again.
        assertEquals(10, score());
        answerActivity.pause().stop().destroy();
        // Destroying the activity releases the player and clears the field.
        assertNull(recreated.mediaPlayer);
    }

    @Test
    public void loseKeysAndMissingArguments() {
        StopQuizzAnswerFragment lost = open(false);
        assertEquals("Perdu !", lost.txtMessage.getText().toString());
        assertEquals(0xFFC62828, ((ColorDrawable) lost.txtMessage.getBackground()).getColor());
        assertEquals("Certaines formes ne sont pas à leur place.", lost.txtAnswer.getText().toString());
        assertNotNull(lost.image.getDrawable());
        // A loss adds no points.
        assertEquals(0, score());

        // With no VICTORY extra the screen treats the game as won.
        assertEquals("Gagné !", open(null).txtMessage.getText().toString());
    }

    @Test
    public void pointsThatAreNoNumberAddNothing() {
        // Inserted at index 0, ahead of any existing entry of that name, so a lookup that takes
        // the first match finds "dix".
        stop.getPropertySet().getList().add(0, new Property("quizz_answer_points", "dix"));
        open(true);
        assertEquals(0, score());
    }

    @Test
    public void withoutAnswerTextTheNextStopOpensAtOnce() {
        stop.getPropertySet().getList().add(0, new Property("matching_answer_text", ""));
        // Starting from home only records the intent, so the test takes it and builds the activity
        // itself.
        home.startActivity(intent(true));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With an empty answer text the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(StopActivity.class, started).setup().get().isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The next stop's screen is started at once, for "church".
        assertEquals("church", next.getStringExtra(StopFactory.EXTRA_STOP_ID));
    }

    private Intent intent(Boolean victory) {
        Intent intent = StopFactory.stopActivityIntent(home, stop, "StopQuizzAnswerFragment");
        if (victory != null) {
            // Only a non-null flag is put, so open(null) tests the missing extra.
            intent.putExtra("VICTORY", victory);
        }
        intent.putExtra("PREFIX", "matching");
        return intent;
    }

    private StopQuizzAnswerFragment open(Boolean victory) {
        // setup() runs create, start and resume, so the fragment exists before idle() lets its
        // media and images load.
        answerActivity = Robolectric.buildActivity(StopActivity.class, intent(victory)).setup();
        idle();
        return fragment();
    }

    private StopQuizzAnswerFragment fragment() {
        return (StopQuizzAnswerFragment) answerActivity.get().getSupportFragmentManager().getFragments().get(0);
    }

    private static int score() {
        // The default 0 covers a tour that has never scored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("scenarios", Context.MODE_PRIVATE)
                .getInt("score_" + TourMLManager.getInstance().getCurrentTour().getId(), 0);
    }

    private static void tap(TextView view, int offset) {
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // The layout gives line-relative coordinates, so the view's total padding is added to
        // reach view coordinates; y is the middle of the offset's line.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at the same point make a tap that the text's link handling
        // can act on.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Lets the media be stored (background thread) and the images arrive (main looper). */
    private static void idle() {
        // 10 passes of 30 ms real sleep plus 250 ms of looper time each: about 300 ms real and
        // 2500 ms simulated.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }
}
