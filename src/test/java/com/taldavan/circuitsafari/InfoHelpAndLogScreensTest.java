/*
 * Builds each small screen under Robolectric with the extras it reads and checks what it shows.
 * Get info is started once for a file and once for a folder MIME type. Help and forum are checked
 * by the URL their web view last loaded. The log screen is checked against lines added to the
 * simulator's shared logger before it is built.
 */
package com.taldavan.circuitsafari;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.taldavan.circuitsafari.UserActions.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The small screens of job 14 and the file manager's Get info. */
@RunWith(RobolectricTestRunner.class)
public class InfoHelpAndLogScreensTest {
    @Test
    public void getInfoShowsAFileAndHidesAFoldersSize() {
        // Three days before now, in milliseconds at 86400000 per day, so the expected modified
        // text comes from the same date format the picker uses.
        long time = System.currentTimeMillis() - 3 * 86400000L;
        GetInfoActivity file = Robolectric.buildActivity(GetInfoActivity.class, new Intent()
                .putExtra("FileName", "amp.lcs").putExtra("Description", "Amplifier")
                .putExtra("MimeType", "application/vnd.taldavan.circuit+zip").putExtra("ModifiedTime", time)
                .putExtra("FileSize", 12345L)).setup().get();
        assertEquals("amp.lcs", text(file, R.id.file_name));
        // 12345 bytes is expected grouped with a comma and followed by B.
        assertEquals("12,345 B", text(file, R.id.file_size));
        assertEquals(DriveFilePickerActivity.dateFormat.format(new java.util.Date(time)), text(file, R.id.modified_time));
        GetInfoActivity folder = Robolectric.buildActivity(GetInfoActivity.class, new Intent()
                .putExtra("FileName", "Projects").putExtra("Description", "")
                .putExtra("MimeType", "application/vnd.google-apps.folder").putExtra("ModifiedTime", time)
                .putExtra("FileSize", 0L)).setup().get();
        // For the folder, only the MIME type and the zero size differ, and the size view is kept
        // in the layout but hidden.
        assertEquals(View.INVISIBLE, folder.findViewById(R.id.file_size).getVisibility());
    }

    @Test
    public void helpAndWebPagesAreLoaded() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView view = help.findViewById(R.id.help_web_view);
        assertEquals("file:///android_asset/help/help.html", shadowOf(view).getLastLoadedUrl());
        // The help page and the pages it links are bundled.
        for (String page : new String[]{"help.html", "file-manager.html", "text-editor.html"}) {
            // The shadow web view only records the last URL, so each page's content is checked by
            // reading its asset.
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("help/" + page)) {
                assertTrue(new String(in.readAllBytes(), "UTF-8").contains("</html>"));
            }
        }
        ForumActivity forum = Robolectric.buildActivity(ForumActivity.class,
                new Intent().putExtra("URL", "https://example.org/forum")).setup().get();
        assertEquals("https://example.org/forum", shadowOf(forum.webView).getLastLoadedUrl());
    }

    @Test
    public void logShowsTheSimulatorsLines() {
        // Provided first so that the simulator's logger can take lines before the log screen reads
        // them.
        AndroidRuntime.provideServices();
        SimulatorService.instance.logger.addLine("first line");
        SimulatorService.instance.logger.addLine("Operating point done");
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        // The test checks endsWith rather than equals, because the logger may already hold earlier
        // lines.
        assertTrue(text(log, R.id.log_textView).endsWith("first line\nOperating point done\n"));
        LogcatActivity logcat = Robolectric.buildActivity(LogcatActivity.class).setup().get();
        assertTrue(logcat.findViewById(R.id.log_textView).isShown());
    }
}
