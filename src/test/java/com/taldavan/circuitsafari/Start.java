/*
 * Drives the app's whole start-up on an 800x480 dp landscape screen and dumps what the user would
 * see. It builds either a plain launcher intent or a view intent for a file. It then lets the main
 * looper run all pending work, renders the decor view to a PNG, and prints its path, its size and
 * the last toast if any were shown. Log output goes to standard output throughout.
 */
package com.taldavan.circuitsafari;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start: launches FullscreenActivity as Android would, optionally with a file to open
 * (-Dstart.file=PATH), writes target/screen.png and prints the toasts and log lines shown.
 * Run alone by `mvn test -Pstart`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        AndroidRuntime.provideServices();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String file = System.getProperty("start.file", "");
        // An empty value, or one starting with "$", counts as no file, so the plain launcher
        // intent is kept.
        if (!file.isEmpty() && !file.startsWith("$")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
        }
        FullscreenActivity activity =
                Robolectric.buildActivity(FullscreenActivity.class, intent).setup().get();
        // Runs the work the activity posted during start-up, so the drawn screen shows its loaded
        // state.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView().getRootView();
        // Bitmap.createBitmap rejects a zero width or height, so a view never laid out still
        // yields a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath() + " (" + root.getWidth() + "x"
                + root.getHeight() + ")");
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toasts shown: " + ShadowToast.shownToastCount() + ", the last: "
                    + ShadowToast.getTextOfLatestToast());
        }
    }
}
