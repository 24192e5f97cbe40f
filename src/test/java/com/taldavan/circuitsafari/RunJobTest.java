package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.taldavan.circuitsafari.UserActions.settle;
import static com.taldavan.circuitsafari.UserActions.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The run job: the example voltage divider, played with the built-in engine, shows its node voltages in the log. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunJobTest {
    @Test
    public void playsTheVoltageDividerExample() throws Exception {
        FullscreenActivity activity = openDividerExample();
        SimulatorService service = activity.simulatorService;
        // The built-in engine, as the directive ".options implementation=taldavan" asks.
        service.circuit.netlist.options.put("IMPLEMENTATION", "TALDAVAN");
        assertFalse(service.isPlaying());
        // "Show current dots", as the settings screen stores it
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("show_current_dots", true).commit();

        tapButton(activity.playButton);
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.pause, activity.playButton.iconId);
        // The run goes on, solving again and again, until the user stops it.
        runUntil(service, () -> String.join("\n", service.logger.lines).contains("End of successful simulation"));
        String log = String.join("\n", service.logger.lines);
        // 10 V over 10k and 4.7k: 10 * 4.7 / 14.7 V across R2
        assertTrue(log, log.contains("= 3.19728"));
        assertTrue(log, log.contains("= 10.0000"));
        // the divider's current in its pins, and dots drawn along the wires from the second frame on
        assertEquals(10 / 14.7e3, activity.editor.findPart("R1").getModel().getPinVoltage(1), 1e-9);
        Bitmap dots = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        activity.routeView.draw(new Canvas(dots));
        activity.routeView.draw(new Canvas(dots));
        int drawn = 0;
        for (int x = 0; x < 800; x++) for (int y = 0; y < 480; y++) if (dots.getPixel(x, y) != 0) drawn++;
        assertTrue(drawn > 0);

        // Export netlist: the netlist that the run is built from, saved in the store as "Voltage divider.cir".
        runUntil(service, () -> service.solver != null);
        choose(activity, "Export netlist");
        UserActions.pressOk();
        settle();
        long id = android.database.DatabaseUtils.longForQuery(service.readableDatabase(),
                "SELECT id FROM FileMetadata WHERE name = ?", new String[]{"Voltage divider.cir"});
        String netlist = new String(java.nio.file.Files.readAllBytes(service.getLocalFile(id).toPath()));
        assertTrue(netlist, netlist.matches("(?s).*\\nR1 \\S+ \\S+ 10000\\.0\\n.*\\.end\\n"));

        // Pause, then rewind from the menu: the run stops.
        tapButton(activity.playButton);
        assertTrue(service.userPaused);
        assertEquals(R.drawable.play, activity.playButton.iconId);
        choose(activity, "Rewind");
        runUntil(service, () -> service.playbackState == SimulatorService.PlaybackState.REWOUND);
        assertFalse(service.isPlaying());

        // Restart from the menu: the run plays again from its start.
        service.logger.lines.clear();
        choose(activity, "Restart");
        assertTrue(service.isPlaying());
        runUntil(service, () -> String.join("\n", service.logger.lines).contains("End of successful simulation"));
    }

    /** The main screen started, with the voltage divider example opened from the Examples menu. */
    static FullscreenActivity openDividerExample() {
        AndroidRuntime.provideServices();
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        settle();
        choose(activity, "Examples");
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("FileName", "Voltage divider.lcs").putExtra("Directory", "examples"));
        waitUntil(() -> activity.editor.findPart("R2") != null);
        return activity;
    }

    /** Idles the main looper, as the service's loop runs on it, until the condition holds. */
    static void runUntil(SimulatorService service, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out in " + service.playbackState + ": " + String.join("\n", service.logger.lines));
    }

    static void tapButton(FullscreenActivity.ToolbarItem item) {
        View button = item.imageView;
        assertNotNull(button);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    static void choose(FullscreenActivity activity, String title) {
        activity.showMenu();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                assertTrue(shadowOf(activity).clickMenuItem(item.getItemId()));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
