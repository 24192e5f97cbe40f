/*
 * Checks the settings screen: each preference edit is stored at once, and its summary shows the
 * checked value or an error. The toolbar colour is different: its value is typed into a dialog
 * fragment found by the preference key, and it is stored as an int rather than a string.
 * findEditText digs the text field out of that dialog's views.
 */
package com.taldavan.circuitsafari;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void settingsAreStoredAndCheckedAsTheyAreEdited() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference buttonSize = fragment.findPreference("button_size");
        buttonSize.setText("70");
        // The summary reports the out-of-range size instead of showing a value.
        assertEquals("Button size is too large", buttonSize.getSummary());
        buttonSize.setText("2*15");
        // "2*15" is evaluated to 30 for the summary, while the string itself is stored as typed,
        // as the final assertions show.
        assertEquals("30 dp", buttonSize.getSummary());
        ListPreference colorScheme = fragment.findPreference("color_scheme");
        colorScheme.setValue("day");
        assertEquals("Day", colorScheme.getSummary());
        EditTextPreference drawnBy = fragment.findPreference("drawn_by");
        drawnBy.setText("A. Designer");
        assertEquals("A. Designer", drawnBy.getSummary());

        // The toolbar colour is typed in the colour preference's dialog.
        fragment.onDisplayPreferenceDialog(fragment.findPreference("toolbar_background_color"));
        // The dialog fragment is added by a fragment transaction that runs on the main looper, so
        // the looper must idle before findFragmentByTag can see it.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        androidx.fragment.app.DialogFragment colorDialog = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("toolbar_background_color");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) colorDialog.getDialog();
        android.widget.EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText("#FF204060");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The typed "#FF204060" must arrive as the ARGB int 0xFF204060; a missing key would give
        // the default 0 and fail.
        assertEquals(0xFF204060, PreferenceManager.getDefaultSharedPreferences(activity).getInt("toolbar_background_color", 0));

        assertEquals("2*15", PreferenceManager.getDefaultSharedPreferences(activity).getString("button_size", null));
        assertEquals("day", PreferenceManager.getDefaultSharedPreferences(activity).getString("color_scheme", null));
    }

    /**
     * Depth-first search in child order, the view itself included, returning the first EditText
     * met, or null if the tree holds none.
     */
    private static android.widget.EditText findEditText(android.view.View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
