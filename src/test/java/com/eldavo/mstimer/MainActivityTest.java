/*
 * Drives MainActivity under Robolectric as a user would: each test types a time, clicks Start,
 * Loop or Stop, then moves the shadow clock with run. It then checks the display text, the enabled
 * state of Start and Loop, and the state of the activity's media player. launch runs before every
 * test, and all helpers read the fresh activity through the activity field. Other tests cover the
 * launcher entry, the step-by-step tutorial overlay and the toolbar menu.
 */
package com.eldavo.mstimer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // Registered before setup creates the player, so the shadow knows this source as a 10000
        // ms sound with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://com.eldavo.mstimer/" + R.raw.timer_expire),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The controller is kept so stopHaltsTheRun can tear the activity down mid-run.
        controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        activity = controller.get();
    }

    /**
     * Used both to start the activity and, in launcherOpensTheScreen, to check that the launcher
     * lands on MainActivity.
     */
    private static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Moves the clock on, then runs the tasks that are due; the stopwatch reposts itself at once,
     * so at most a few.
     */
    private void run(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        ShadowLooper looper = shadowOf(getMainLooper());
        for (int i = 0; i < 5 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String display() {
        return ((TextView) view(R.id.timerTextVal)).getText().toString();
    }

    /**
     * The time is written before the click, so the button's handler reads this value from the
     * input field.
     */
    private void click(int button, String time) {
        ((TextView) view(R.id.editTimeInput)).setText(time);
        view(button).performClick();
    }

    /**
     * Start and Loop are asserted together: a running countdown disables both, and an ended single
     * run or a Stop re-enables both.
     */
    private void assertButtonsEnabled(boolean enabled) {
        assertEquals(enabled, view(R.id.startButton).isEnabled());
        assertEquals(enabled, view(R.id.loopButton).isEnabled());
    }

    private State sound() {
        return shadowOf(activity.mp).getState();
    }

    @Test
    public void launcherOpensTheScreen() {
        assertEquals(MainActivity.class.getName(), launcherIntent().getComponent().getClassName());
        assertEquals("MS Timer", activity.getSupportActionBar().getTitle().toString());
        assertTrue(view(R.id.editTimeInput).isShown());
        assertTrue(view(R.id.timerTextVal).isShown());
        assertEquals("Start", ((Button) view(R.id.startButton)).getText().toString());
        assertEquals("Stop", ((Button) view(R.id.stopButton)).getText().toString());
        assertEquals("Loop", ((Button) view(R.id.loopButton)).getText().toString());
    }

    @Test
    public void startRunsOneCountdown() {
        // 0:1:500 is 1500 ms. The display counts up, reading 0:00:750 after 750 ms. At the end it
        // shows the full time in two-digit minute form, the sound starts and the buttons come
        // back.
        click(R.id.startButton, "0:1:500");
        assertButtonsEnabled(false);
        run(750);
        assertEquals("0:00:750", display());
        run(750);
        assertEquals("00:01:500", display());
        assertEquals(State.STARTED, sound());
        assertButtonsEnabled(true);
        // Running past the end changes nothing, so a single run does not restart.
        run(750);
        assertEquals("00:01:500", display());
    }

    @Test
    public void badTimeStartsNothing() {
        // An empty time, a two-part time and a non-number each give the same toast from either
        // button. The buttons stay enabled and the display stays at 0:00:000 however far the clock
        // moves.
        for (String time : new String[] {"", "1:2", "1:x:3"}) {
            for (int button : new int[] {R.id.startButton, R.id.loopButton}) {
                click(button, time);
                assertEquals("Please provide a correct time e.g : 0:1:888",
                        ShadowToast.getTextOfLatestToast());
                assertButtonsEnabled(true);
                run(5000);
                assertEquals("0:00:000", display());
            }
        }
        // PREPARED shows that no refused time started the sound.
        assertEquals(State.PREPARED, sound());
        // A refused Loop leaves no loop behind: Start then runs once.
        click(R.id.startButton, "0:0:100");
        run(100);
        assertButtonsEnabled(true);
    }

    @Test
    public void stopHaltsTheRun() {
        // Stop with nothing running must not fail.
        view(R.id.stopButton).performClick();
        click(R.id.startButton, "0:1:500");
        run(500);
        view(R.id.stopButton).performClick();
        assertButtonsEnabled(true);
        // A new run is not cut short by the stopped countdown's end.
        click(R.id.startButton, "0:1:500");
        // 1500 ms have now passed since the first Start, so its end would fall here; the unplayed
        // sound and the disabled buttons show it did not fire.
        run(1000);
        assertEquals(State.PREPARED, sound());
        assertButtonsEnabled(false);
        view(R.id.stopButton).performClick();
        run(1500);
        // Stopped at 1000 ms, the display freezes at 0:01:000 while the clock moves 1500 ms more.
        assertEquals("0:01:000", display());
        assertEquals(State.PREPARED, sound());
        // Closing the screen during a run halts it and releases the sound.
        click(R.id.startButton, "0:1:500");
        run(500);
        controller.pause().stop().destroy();
        // END is the shadow player's state after release.
        assertEquals(State.END, sound());
        run(1500);
        assertEquals("0:00:500", display());
    }

    @Test
    public void loopRepeatsUntilStop() {
        // Every text written to the display is recorded, so each round's end value is caught even
        // if the next round writes over it within the same run.
        final List<String> shown = new ArrayList<>();
        ((TextView) view(R.id.timerTextVal)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        click(R.id.loopButton, "0:1:500");
        assertButtonsEnabled(false);
        // Each 1500 ms round must show the full time and restart the sound, while the buttons stay
        // disabled for the whole loop.
        for (int end = 0; end < 2; end++) {
            shown.clear();
            run(1500);
            assertTrue(shown.contains("00:01:500"));
            // The sound, still playing from the first end, starts again from its beginning.
            assertEquals(State.STARTED, sound());
            assertTrue(activity.mp.getCurrentPosition() < 100);
            assertButtonsEnabled(false);
        }
        view(R.id.stopButton).performClick();
        assertButtonsEnabled(true);
        // After Stop, the display must hold whatever value it had, since the loop may be
        // mid-round.
        String stopped = display();
        run(1500);
        assertEquals(stopped, display());
    }

    private ShowcaseView showcase() {
        // Only a visible overlay among the content view's children counts, so null means no
        // tutorial step is shown.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ShowcaseView && child.getVisibility() == View.VISIBLE) {
                return (ShowcaseView) child;
            }
        }
        return null;
    }

    @Test
    public void tutorialShowsEachStepOnce() {
        // Steps are expected in this order: input, display, Start, Stop, Loop.
        for (int target : new int[] {R.id.editTimeInput, R.id.timerTextVal, R.id.startButton,
                R.id.stopButton, R.id.loopButton}) {
            // Idling one second lets the step's overlay be posted and laid out before it is read.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            ShowcaseView showcase = showcase();
            int[] at = new int[2];
            int[] origin = new int[2];
            view(target).getLocationInWindow(at);
            showcase.getLocationInWindow(origin);
            // The showcase point is in the overlay's own coordinates, so the target's window y is
            // shifted by the overlay's origin. A target at y 300 and 100 high, under an overlay at
            // y 50, gives 300 - 50 + 50 = 300.
            assertEquals(at[1] - origin[1] + view(target).getHeight() / 2, showcase.getShowcaseY());
            // Clicking the overlay's button moves to the next step.
            showcase.findViewById(R.id.showcase_button).performClick();
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(showcase());
        // A second launch shows no overlay, so the finished tutorial is remembered across activity
        // instances.
        activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(showcase());
    }

    @Test
    public void settingsIsHandled() {
        // Drained first so any posted work has run before the toolbar menu is read.
        shadowOf(getMainLooper()).idle();
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        Menu menu = bar.getMenu();
        assertEquals(1, menu.size());
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        // performIdentifierAction returns true only when the item's selection is handled.
        assertTrue(menu.performIdentifierAction(R.id.action_settings, 0));
    }
}
