/*
 * Checks the archive file chooser. It gets a file name and a list of candidate names, and shows
 * each distinct name once as a row. On OK it returns RESULT_OK with only the names still checked,
 * then finishes.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectArchiveFilesActivityTest {
    @Test
    public void uncheckedFileIsLeftOutOfTheArchive() {
        Intent intent = new Intent().putExtra("FileName", "amp.lcs").putStringArrayListExtra(
                "FileNameList", new ArrayList<>(Arrays.asList("b.lcs", "A.cir", "b.lcs")));
        Activity activity = Robolectric.buildActivity(SelectArchiveFilesActivity.class, intent).setup().get();
        LinearLayout list = activity.findViewById(R.id.archive_files_list);
        assertEquals(2, list.getChildCount());
        // Rows start checked, since "b.lcs" comes back without a click, so this one click unchecks
        // "A.cir"; 'A' sorts before 'b' in plain string order too.
        list.getChildAt(0).performClick(); // "A.cir", sorted first
        activity.findViewById(R.id.ok_button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(Arrays.asList("b.lcs"), shadow.getResultIntent().getStringArrayListExtra("FileNameList"));
        assertTrue(activity.isFinishing());
    }
}
