/*
 * Shows the oscilloscope preferences in a fragment and keeps each preference's summary line in
 * step with its stored value. A single listener maps a changed key to a summary: choice keys get a
 * display label, numeric keys are evaluated as expressions and checked for range, and the FFT
 * range choice also enables or disables the time-limit setting. The listener is registered only
 * between onResume and onPause. onActivityCreated feeds it each stored key once so the summaries
 * are right when the screen opens. The activity itself only places the fragment in its content
 * view.
 */
package com.taldavan.circuitsafari;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;

import app.tasks.TextUtil;
import app.circuit.view.SimulationRun;

import java.util.Map;

// Hosts the oscilloscope preferences fragment.
public class OscilloscopeSettingsActivity extends AppCompatActivity {
  public static class OscilloscopeSettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onPause() {
      super.onPause();
      // Unregistering here pairs with the registration in onResume, so summary updates only arrive
      // while the fragment is resumed.
      getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
          preferenceChangeListener);
    };

    @Override
    public void onResume() {
      super.onResume();
      getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(
          preferenceChangeListener);
    };

    public SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
          @Override
          public void onSharedPreferenceChanged(
              SharedPreferences sharedPreferences, String key) {
            // Keys with no case below pass through the switch untouched, so values stored by other
            // screens need no matching preference here. Each listed key must be present on this
            // screen, because its preference is used without a null check.
            Preference preference = findPreference(key);
            try {
              switch (key) {
                case "fft_window_function":
                  // The default given to getString is what gets labelled when the key is absent,
                  // and any unrecognised stored string shows Invalid.
                  switch (sharedPreferences.getString(key, "hann")) {
                    case "hann": preference.setSummary("Hann"); break;
                    case "hamming": preference.setSummary("Hamming"); break;
                    case "blackman": preference.setSummary("Blackman"); break;
                    case "rectangular": preference.setSummary("Rectangular"); break;
                    default:
                      preference.setSummary("Invalid");
                      break;
                  }
                  break;
                case "oscilloscope_mode":
                  switch (sharedPreferences.getString(key, "roll_mode")) {
                    case "roll_mode": preference.setSummary("Roll"); break;
                    case "xy_mode": preference.setSummary("XY"); break;
                    case "nyquist_plot": preference.setSummary("Nyquist plot"); break;
                    default:
                      preference.setSummary("Invalid");
                      break;
                  }
                  break;
                case "buffer_size": {
                  // The stored text is an expression that is evaluated and rounded to an int,
                  // falling back to SimulationRun.MAX_BUFFER_SIZE when the key is absent. A result
                  // of zero or less shows an error instead of a sample count.
                  int value = (int)Math.round(TextUtil.evaluateExpression(sharedPreferences.getString(
                      key, Integer.toString(SimulationRun.MAX_BUFFER_SIZE))));
                  if (value > 0) {
                    preference.setSummary(TextUtil.formatSi(value, 4, " samples"));
                  } else {
                    preference.setSummary("Buffer size must be positive");
                  }}
                  break;
                case "fft_size": {
                  int value = (int)Math.round(TextUtil.evaluateExpression(sharedPreferences.getString(
                      key, "2**16")));
                  if (value > 0) {
                    // Halving while the value is even leaves its odd part, which is 1 only for a
                    // power of two. Example: 65536 halves down to 1 and shows "65536 samples",
                    // while 48 stops at 3 and gets the warning.
                    int fftRemaining = value;
                    while ((fftRemaining % 2) == 0 && fftRemaining != 1) {
                      fftRemaining /= 2;
                    }
                    if (fftRemaining == 1) {
                      preference.setSummary(Integer.toString(value) + " samples");
                    } else {
                      preference.setSummary("The fft size should be a power of 2 for best performance");
                    }
                  } else {
                    preference.setSummary("Invalid fft size");
                  }}
                  break;
                case "fft_range":
                  switch (sharedPreferences.getString(key, "whole_buffer")) {
                    case "cursor_span": preference.setSummary("Cursor span"); break;
                    case "whole_buffer": preference.setSummary("Whole buffer"); break;
                    case "end_of_buffer": preference.setSummary("End of buffer"); break;
                    default:
                      preference.setSummary("Invalid");
                      break;
                  }
                  // Enable or disable the "last_seconds_to_limit_fft_range_to" setting:
                  Preference lastSecondsSettingIfAny =
                      findPreference("last_seconds_to_limit_fft_range_to");
                  // The time limit only applies to the end-of-buffer range, so the dependent
                  // setting is enabled just for that value. It is looked up separately because the
                  // key handled here is fft_range.
                  boolean enabled = "end_of_buffer".equals(
                      sharedPreferences.getString(key, "whole_buffer"));
                  lastSecondsSettingIfAny.setEnabled(enabled);
                  break;
                case "last_seconds_to_limit_fft_range_to":
                {double value = TextUtil.evaluateExpression(sharedPreferences.getString(
                    key, Double.toString(0.05)));
                if (value > 0.0) {
                  preference.setSummary(TextUtil.formatSi(value, 4, "s"));
                } else {
                  preference.setSummary("Time must be positive");
                }}
                break;
                case "fine_pitch_grid":
                  switch (sharedPreferences.getString(key, "dots")) {
                    case "dots": preference.setSummary("Dots"); break;
                    case "lines": preference.setSummary("Lines"); break;
                    default:
                      preference.setSummary("Invalid");
                      break;
                  }
                  break;
                case "oscilloscope_color_scheme": {
                  String colorScheme =
                      sharedPreferences.getString("oscilloscope_color_scheme", "night");
                  // The summary is built from the parsed theme, passed through SettingsActivity's
                  // formatter and humanized, rather than from the raw stored text.
                  colorScheme = TextUtil.humanize(SettingsActivity.formatTheme(
                      SettingsActivity.parseTheme(colorScheme)));
                  preference.setSummary(colorScheme);}
                  break;
              }
            } catch (NumberFormatException ex) {
              // A NumberFormatException thrown while handling any key replaces that key's summary
              // with this generic message.
              preference.setSummary("Invalid number");
            }
          }
        };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState,
       String s) {
      addPreferencesFromResource(R.xml.oscilloscope_preferences);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      Context context = getActivity();
      SharedPreferences sharedPreferences =
          androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
      // The listener is called directly because it is not registered until onResume. Only keys
      // that already have a stored value are visited, so a preference that has never been written
      // keeps its XML summary until it changes.
      for (Map.Entry<String, ?> data : sharedPreferences.getAll().entrySet()) {
        String key = data.getKey();
        preferenceChangeListener.onSharedPreferenceChanged(sharedPreferences, key);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FragmentManager fragmentManager =
        getSupportFragmentManager();
    androidx.fragment.app.FragmentTransaction fragmentTransaction =
        fragmentManager.beginTransaction();
    // Replace puts a new fragment in the content view, removing any fragment already placed there.
    fragmentTransaction.replace(android.R.id.content,
        new OscilloscopeSettingsFragment(), null /* tag */
        );
    fragmentTransaction.commit();
  }
}
