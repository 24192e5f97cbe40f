/*
 * Drives the oscilloscope settings screen under Robolectric and checks that its preferences react
 * while they are being edited. The FFT size summary either gives advice or shows a sample count,
 * depending on the value typed. Choosing an FFT range enables the dependent seconds field. Each
 * list summary shows the label of the chosen value.
 */
package com.taldavan.circuitsafari;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OscilloscopeSettingsActivityTest {
    @Test
    public void fftSettingsAreCheckedAsTheyAreEdited() {
        OscilloscopeSettingsActivity activity = Robolectric.buildActivity(OscilloscopeSettingsActivity.class).setup().get();
        // The preference fragment is found in the android.R.id.content container, so the activity
        // must place its fragment there.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference fftSize = fragment.findPreference("fft_size");
        // 48 is not a power of two, so the summary shows the advice instead of a count.
        fftSize.setText("48");
        assertEquals("The fft size should be a power of 2 for best performance", fftSize.getSummary());
        // The expression 2**10 is accepted and yields 1024, a power of two, so the summary becomes
        // the sample count.
        fftSize.setText("2**10");
        assertEquals("1024 samples", fftSize.getSummary());

        EditTextPreference lastSeconds = fragment.findPreference("last_seconds_to_limit_fft_range_to");
        // The seconds field stays disabled until the range is set to end_of_buffer.
        assertFalse(lastSeconds.isEnabled());
        ListPreference fftRange = fragment.findPreference("fft_range");
        fftRange.setValue("end_of_buffer");
        assertEquals("End of buffer", fftRange.getSummary());
        assertTrue(lastSeconds.isEnabled());
        ListPreference mode = fragment.findPreference("oscilloscope_mode");
        mode.setValue("xy_mode");
        assertEquals("XY", mode.getSummary());
    }
}
