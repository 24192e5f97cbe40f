package com.taldavan.circuitsafari;

import a.b.c.j;
import a.h.a.k;
import a.k.g;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;

import app.tasks.TextUtil;
import app.circuit.view.SimulationRun;

import java.util.Map;

// Hosts the oscilloscope preferences fragment.
public class OscilloscopeSettingsActivity extends j {
  /**
   * Keeps each preference's displayed label in step with its stored value; labels refresh on every
   * change and once for all stored keys when the fragment is set up.
   */
  public static class OscilloscopeSettingsFragment extends g {
    @Override
    public void P() {
      // Paired with the registration below, so the listener is attached only between the two
      // calls.
      super.P();
      U.h.j().unregisterOnSharedPreferenceChangeListener(
          preferenceChangeListener);
    };

    @Override
    public void Q() {
      super.Q();
      U.h.j().registerOnSharedPreferenceChangeListener(
          preferenceChangeListener);
    };

    public SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
          @Override
          public void onSharedPreferenceChanged(
              SharedPreferences sharedPreferences, String key) {
            Preference preference = h(key);
            try {
              // Each recognized choice value maps to a fixed label; any other stored string shows
              // "Invalid" rather than throwing.
              switch (key) {
                case "fft_window_function":
                  switch (sharedPreferences.getString(key, "hann")) {
                    case "hann": preference.H("Hann"); break;
                    case "hamming": preference.H("Hamming"); break;
                    case "blackman": preference.H("Blackman"); break;
                    case "rectangular": preference.H("Rectangular"); break;
                    default:
                      preference.H("Invalid");
                      break;
                  }
                  break;
                case "oscilloscope_mode":
                  switch (sharedPreferences.getString(key, "roll_mode")) {
                    case "roll_mode": preference.H("Roll"); break;
                    case "xy_mode": preference.H("XY"); break;
                    case "nyquist_plot": preference.H("Nyquist plot"); break;
                    default:
                      preference.H("Invalid");
                      break;
                  }
                  break;
                case "buffer_size": {
                  // The text is evaluated as an expression and rounded, so "0.4" gives 0 and is
                  // rejected; the default is SimulationRun.MAX_BUFFER_SIZE.
                  int value = (int)Math.round(TextUtil.evaluateExpression(sharedPreferences.getString(
                      key, Integer.toString(SimulationRun.MAX_BUFFER_SIZE))));
                  if (value > 0) {
                    preference.H(TextUtil.formatSi(value, 4, " samples"));
                  } else {
                    preference.H("Buffer size must be positive");
                  }}
                  break;
                case "fft_size": {
                  int value = (int)Math.round(TextUtil.evaluateExpression(sharedPreferences.getString(
                      key, "2**16")));
                  // Zero and negative sizes are rejected before the loop, which would never end on
                  // 0 since 0 % 2 == 0.
                  if (value > 0) {
                    int fftRemaining = value;
                    // Halves while even; a power of two ends at 1. E.g. 65536 reaches 1 and is
                    // accepted, 48 stops at 3 and gets the warning. A value of 1 skips the loop
                    // and counts as 2^0.
                    while ((fftRemaining % 2) == 0 && fftRemaining != 1) {
                      fftRemaining /= 2;
                    }
                    if (fftRemaining == 1) {
                      preference.H(Integer.toString(value) + " samples");
                    } else {
                      preference.H("The fft size should be a power of 2 for best performance");
                    }
                  } else {
                    preference.H("Invalid fft size");
                  }}
                  break;
                case "fft_range":
                  switch (sharedPreferences.getString(key, "whole_buffer")) {
                    case "cursor_span": preference.H("Cursor span"); break;
                    case "whole_buffer": preference.H("Whole buffer"); break;
                    case "end_of_buffer": preference.H("End of buffer"); break;
                    default:
                      preference.H("Invalid");
                      break;
                  }
                  // Enable or disable the "last_seconds_to_limit_fft_range_to" setting:
                  Preference lastSecondsSettingIfAny =
                      h("last_seconds_to_limit_fft_range_to");
                  // The dependent "last seconds" setting is enabled only in end_of_buffer mode.
                  boolean enabled = "end_of_buffer".equals(
                      sharedPreferences.getString(key, "whole_buffer"));
                  // The follow-up calls run only on a mismatch, so repeated events for the same
                  // mode do nothing more.
                  if (lastSecondsSettingIfAny.p != enabled) {
                    lastSecondsSettingIfAny.p = enabled;
                    lastSecondsSettingIfAny.o(lastSecondsSettingIfAny.I());
                    lastSecondsSettingIfAny.n();
                  }
                  break;
                case "last_seconds_to_limit_fft_range_to":
                {double value = TextUtil.evaluateExpression(sharedPreferences.getString(
                    key, Double.toString(0.05)));
                // Zero counts as invalid too; the default window is 0.05 s.
                if (value > 0.0) {
                  preference.H(TextUtil.formatSi(value, 4, "s"));
                } else {
                  preference.H("Time must be positive");
                }}
                break;
                case "fine_pitch_grid":
                  switch (sharedPreferences.getString(key, "dots")) {
                    case "dots": preference.H("Dots"); break;
                    case "lines": preference.H("Lines"); break;
                    default:
                      preference.H("Invalid");
                      break;
                  }
                  break;
                case "oscilloscope_color_scheme": {
                  String colorScheme =
                      sharedPreferences.getString("oscilloscope_color_scheme", "night");
                  // The label comes from the parsed theme, not the raw stored string.
                  colorScheme = TextUtil.humanize(SettingsActivity.themeName(
                      SettingsActivity.parseTheme(colorScheme)));
                  preference.H(colorScheme);}
                  break;
              }
            } catch (NumberFormatException ex) {
              preference.H("Invalid number");
            }
          }
        };

    @Override
    public void i0(Bundle savedInstanceState,
       String s) {
      h0(R.xml.oscilloscope_preferences);
    }

    @Override
    public void I(Bundle savedInstanceState) {
      super.I(savedInstanceState);
      Context context = l();
      SharedPreferences sharedPreferences =
          a.k.j.a(context);
      // Replays the listener for every stored key so labels show saved values from the start, not
      // only after an edit; keys without a case are ignored.
      for (Map.Entry<String, ?> data : sharedPreferences.getAll().entrySet()) {
        String key = data.getKey();
        preferenceChangeListener.onSharedPreferenceChanged(sharedPreferences, key);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    k fragmentManager =
        (k) m();
    a.h.a.a_2 fragmentTransaction =
        new a.h.a.a_2(fragmentManager);
    // The fragment fills the activity's whole content area.
    fragmentTransaction.f(android.R.id.content,
        new OscilloscopeSettingsFragment(), null /* tag */,
        2);
    fragmentTransaction.d();
  }
}
