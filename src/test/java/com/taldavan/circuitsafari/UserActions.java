/*
 * Helpers that play a user's touches and dialog answers on Robolectric screens and wait for work
 * to finish. Touch helpers send raw MotionEvents, then advance the main looper's clock. Dialog
 * helpers act on the latest AlertDialog. settle() builds on waitUntil(), which keeps idling the
 * main looper and polling a condition for up to ten seconds of real time.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on a screen, and waiting for the screens' background tasks. */
final class UserActions {
    private UserActions() {
    }

    /**
     * One tap at (1, 1) in view coordinates, with down and up 20 ms apart. The one-second idle
     * then runs callbacks posted with delays up to that long.
     */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Two taps at the same point, the second starting 80 ms after the first, close enough to count
     * as a double tap under the platform's default timeout.
     */
    static void doubleTap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 80, now + 80, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 80, now + 100, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The showing dialog: types the text into its field and presses OK. */
    static void answer(String text) {
        // The dialog's custom view must itself be the EditText; any other view fails the cast.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the background tasks are done: each shows a dialog while it runs. */
    static void settle() {
        // Returns once no dialog that was ever shown is still showing; if none was shown, the
        // first check passes.
        waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    static void waitUntil(BooleanSupplier condition) {
        // The deadline uses wall-clock time because background threads run outside the paused main
        // looper.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Sleeps briefly so background threads can progress before the next idle and
                // check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
