/*
 * Plays the drag-and-drop matching stop "matching" of the sample content. open() starts the app,
 * opens the stop through StopLauncher, then builds the started activity itself from the queued
 * intent and keeps its controller so a test can recreate it; find() takes the StopMatchingFragment
 * out of that activity. A drop is simulated by marking an answer detached and calling a cell's
 * drag listener with an ACTION_DROP event that carries the answer, and then laying the grid out
 * again. The tests cover wrong and right drops, the end-of-game intent and what survives
 * recreation.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.AppRunner;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.OptionsAdapter;
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer;
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

/** The matching stop of the sample content, played from the app's start by drops on its option cells. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StopMatchingFragmentTest {

    /**
     * Controller of the stop activity from the latest open(); recreate() and isFinishing() are
     * reached through it.
     */
    private ActivityController<? extends Activity> stopActivity;

    @Test
    public void playsFromTheHomeToVictory() {
        StopMatchingFragment game = open(false);
        List<ImageOption> options = game.getOptionsAdapter().getOptions();
        assertEquals(3, options.size());
        assertEquals(3, game.getAnswersAdapter().getItemCount());
        assertTrue(game.getQuestionTextView().getText().toString().contains("forme"));
        assertEquals(View.GONE, game.getProgressBar().getVisibility());

        // A wrong answer is framed wrong and fills its option, then slides back and frees it.
        ImageAnswer wrong = answerOf(game, options.get(1));
        assertTrue(drop(game, 0, wrong));
        assertFalse(options.get(0).isRight());
        assertEquals(game.getColorWrongAnswer(), framePixel(game, 0));
        // While the wrong answer still fills cell 0, dropping the right one there is refused and
        // the cell keeps the wrong answer.
        assertFalse(drop(game, 0, answerOf(game, options.get(0))));
        assertEquals(wrong.getOptionIndex(), options.get(0).getUserAnswer().getOptionIndex());
        // Two seconds let the slide back play: the cell empties, the answer is no longer detached,
        // and no end screen has started.
        idle(2000);
        assertNull(options.get(0).getUserAnswer());
        assertFalse(wrong.getDetached());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Each option gets its own answer; the third right drop ends the game, queuing the end
        // screen and finishing the stop activity.
        for (int i = 0; i < options.size(); i++) {
            assertTrue(drop(game, i, answerOf(game, options.get(i))));
            assertTrue(options.get(i).isRight());
            if (i == 0) {
                assertEquals(game.getColorRightAnswer(), framePixel(game, 0));
            }
        }
        Intent end = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(end.getBooleanExtra("VICTORY", false));
        assertEquals("StopQuizzAnswerFragment", end.getStringExtra(StopFactory.EXTRA_VIEW));
        assertEquals("matching", end.getStringExtra("PREFIX"));
        assertTrue(stopActivity.get().isFinishing());
    }

    @Test
    public void aWrongAnswerEndsTheGameOnlyWithALoseText() {
        StopMatchingFragment game = open(true);
        List<ImageOption> options = game.getOptionsAdapter().getOptions();
        // With a lose text set, one wrong drop (option 2's answer on cell 0) ends the game at once
        // with VICTORY false.
        assertTrue(drop(game, 0, answerOf(game, options.get(2))));

        Intent end = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertFalse(end.getBooleanExtra("VICTORY", true));
        assertEquals("matching", end.getStringExtra("PREFIX"));
        assertTrue(stopActivity.get().isFinishing());
    }

    @Test
    public void recreationKeepsPlacedAndDetachedAnswers() {
        StopMatchingFragment game = open(false);
        List<ImageOption> options = game.getOptionsAdapter().getOptions();
        assertTrue(drop(game, 1, answerOf(game, options.get(1))));
        // Option 0's answer is detached but not placed, as during a drag; option 2's answer stays
        // untouched.
        answerOf(game, options.get(0)).setDetached(true); // being dragged away

        // After recreate, the fragment is looked up again on the new activity, so what it shows
        // must come from the recreated state.
        stopActivity.recreate();
        idle(2000);
        StopMatchingFragment restored = find(stopActivity.get());
        List<ImageOption> restoredOptions = restored.getOptionsAdapter().getOptions();
        assertNull(restoredOptions.get(0).getUserAnswer());
        assertTrue(restoredOptions.get(1).isRight());
        assertEquals(restoredOptions.get(1).getAnswerIndex(), restoredOptions.get(1).getUserAnswer().getOptionIndex());
        // Three answers minus one placed and one detached leaves one shown, and answerShown must
        // find it to be option 2's.
        assertEquals(1, restored.getAnswersAdapter().getItemCount());
        assertEquals(restoredOptions.get(2).getAnswerIndex(), answerShown(restored));
    }

    @SuppressWarnings("unchecked")
    private StopMatchingFragment open(boolean loseText) {
        Activity home = AppRunner.start();
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        Stop stop = TourMLManager.getInstance().getStopById(tour, "matching");
        if (loseText) {
            // The property goes into the live Stop held by TourMLManager before the stop is
            // opened.
            stop.getPropertySet().getList().add(new Property("quizz_lose_text", "Perdu"));
        }
        StopLauncher.openStop(home, stop);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            // The activity class is loaded from the queued intent's component, so the test does
            // not fix which activity hosts the game; the cast is unchecked, hence the warning
            // suppression.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stopActivity = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        idle(2000);
        return find(stopActivity.get());
    }

    private static StopMatchingFragment find(Activity activity) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StopMatchingFragment) {
                return (StopMatchingFragment) fragment;
            }
        }
        throw new AssertionError("no matching game in " + activity);
    }

    private static boolean drop(StopMatchingFragment game, int position, ImageAnswer answer) {
        answer.setDetached(true); // as the start of its drag leaves it
        OptionsAdapter.ViewHolder cell = holder(game, position);
        // The answer travels as the event's local state, which is how the cell's listener receives
        // the dragged answer.
        DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(answer).build();
        boolean taken = cell.getListener().onDrag(cell.itemView, drop);
        // Binds the cells again at once, as the next frame would (idling would also play the slide back).
        View grid = game.getOptionsRecyclerView();
        // Measures at the grid's current size with exact specs and lays it out at the same bounds,
        // so no clock time passes.
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        return taken;
    }

    private static OptionsAdapter.ViewHolder holder(StopMatchingFragment game, int position) {
        // The cell must already be laid out at that adapter position; otherwise this returns null.
        return (OptionsAdapter.ViewHolder) game.getOptionsRecyclerView().findViewHolderForAdapterPosition(position);
    }

    private static int framePixel(StopMatchingFragment game, int position) {
        // Reads the top-left pixel of the cell image's bitmap, where the tests expect the frame
        // colour for a right or wrong answer.
        return ((BitmapDrawable) holder(game, position).getImage().getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static ImageAnswer answerOf(StopMatchingFragment game, ImageOption option) {
        // An answer matches when its option index equals the option's answer index; no match fails
        // the test.
        for (ImageAnswer answer : game.getAnswersAdapter().getOptions()) {
            if (answer.getOptionIndex() == option.getAnswerIndex()) {
                return answer;
            }
        }
        throw new AssertionError("no answer for option " + option.getAnswerIndex());
    }

    /**
     * getOptions() still lists detached answers, so this skips them; it returns -1 when every
     * answer is detached.
     */
    private static int answerShown(StopMatchingFragment game) {
        for (ImageAnswer answer : game.getAnswersAdapter().getOptions()) {
            if (!answer.getDetached()) {
                return answer.getOptionIndex();
            }
        }
        return -1;
    }

    private static void idle(long millis) {
        // Only advances the main looper's clock; unlike the card test, it never sleeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
