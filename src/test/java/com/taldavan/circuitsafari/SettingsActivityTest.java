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
        assertEquals("Button size is too large", buttonSize.getSummary());
        buttonSize.setText("2*15");
        assertEquals("30 dp", buttonSize.getSummary());
        ListPreference colorScheme = fragment.findPreference("color_scheme");
        colorScheme.setValue("day");
        assertEquals("Day", colorScheme.getSummary());
        EditTextPreference drawnBy = fragment.findPreference("drawn_by");
        drawnBy.setText("A. Designer");
        assertEquals("A. Designer", drawnBy.getSummary());

        assertEquals("2*15", PreferenceManager.getDefaultSharedPreferences(activity).getString("button_size", null));
        assertEquals("day", PreferenceManager.getDefaultSharedPreferences(activity).getString("color_scheme", null));
    }
}
