/*
 * Checks the example chooser. Given a directory and MIME types, it lists the matching files,
 * narrows them by the search box text and enables OK only once a file is tapped. OK returns the
 * chosen file name together with the directory it came from. settle() follows each change because
 * listing and filtering run as background tasks.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.taldavan.circuitsafari.UserActions.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectExampleActivityTest {
    @Test
    public void exampleIsFoundByItsDescriptionAndChosen() {
        Intent intent = new Intent().putExtra("Directory", "examples").putStringArrayListExtra("MimeTypes",
                new ArrayList<>(Arrays.asList("application/vnd.taldavan.circuit+zip")));
        SelectExampleActivity activity = Robolectric.buildActivity(SelectExampleActivity.class, intent).setup().get();
        settle();
        assertEquals(Arrays.asList("RC low-pass filter.lcs", "Voltage divider.lcs"), activity.filteredFiles);
        // Nothing chosen yet: OK cannot be pressed.
        assertFalse(activity.findViewById(R.id.ok_button).isEnabled());

        ((EditText) activity.findViewById(R.id.file_search_box)).setText("1.6 KHZ");
        settle();
        // "1.6 KHZ" occurs in neither file name, so the filter must match on more than names to
        // keep the RC filter.
        assertEquals(Arrays.asList("RC low-pass filter.lcs"), activity.filteredFiles);
        tap(activity.fileList.getChildAt(0));
        assertTrue(activity.findViewById(R.id.ok_button).isEnabled());
        activity.findViewById(R.id.ok_button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("RC low-pass filter.lcs", shadow.getResultIntent().getStringExtra("FileName"));
        assertEquals("examples", shadow.getResultIntent().getStringExtra("Directory"));
    }
}
