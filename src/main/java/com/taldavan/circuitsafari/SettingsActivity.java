/*
 * Opens a screen with a single preference fragment that loads its entries from an XML resource and
 * keeps their summaries in step with the stored values. One shared listener handles each known
 * key. For numeric keys it evaluates the text as an expression and shows either the value or a
 * range or parse error; for the other keys it shows the stored text or a theme name. The listener
 * is registered while the fragment is resumed, and onActivityCreated also calls it once for every
 * stored key so summaries are filled when the screen opens. Colour preferences open a colour
 * picker dialog, and parseTheme and formatTheme convert between the stored theme strings and
 * CircuitView.ColorScheme.
 */
package com.taldavan.circuitsafari;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.preference.Preference;

import app.tasks.TextUtil;
import app.circuit.view.CircuitView;

import com.rarepebble.colorpicker.ColorPreference;
import com.rarepebble.colorpicker.ColorPreferenceFragment;

import java.util.Locale;
import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FragmentManager fm = getSupportFragmentManager();
    // requireNonNull fails at once if the support fragment manager is missing.
    Objects.requireNonNull(fm);
    FragmentTransaction ft = fm.beginTransaction();
    // The fragment replaces whatever sits in the window's content view, with no tag.
    ft.replace(android.R.id.content, new SettingsFragment(), null);
    ft.commit();
  }

  public static class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      addPreferencesFromResource(com.taldavan.circuitsafari.R.xml.preferences);
    }

    /**
     * Keys outside the switch are ignored. For the keys it handles, pref is the matching
     * Preference from the XML, whose summary is overwritten.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
      new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(
          final SharedPreferences prefs, final String key) {
          Preference pref = findPreference(key);
          switch (key) {
            case ("button_size"):
              try {
                // The expression is evaluated and then rounded before the 15 to 60 range check, so
                // "14.6" rounds to 15 and shows "15 dp", while "14.4" rounds to 14 and is rejected
                // as too small.
                int val = (int)Math.round(
                  TextUtil.evaluateExpression(prefs.getString(key, "")));
                String s;
                if (val < 15) {
                  s = "Button size is too small";
                } else if (val > 60) {
                  s = "Button size is too large";
                } else {
                  s = val + " dp";
                }
                pref.setSummary(s);
              } catch (NumberFormatException exc) {
                pref.setSummary("Invalid number");
              }
              break;
            case ("resizable_border_thickness"):
              try {
                // Same rounding as for button size, but the accepted range is 0 to 60 inclusive,
                // so "0" is valid here.
                int val = (int)Math.round(
                  TextUtil.evaluateExpression(prefs.getString(key, "")));
                String s;
                if (val < 0) {
                  s = "Resizable border thickness is too small";
                } else if (val > 60) {
                  s = "Resizable border thickness is too large";
                } else {
                  s = val + " dp";
                }
                pref.setSummary(s);
              } catch (NumberFormatException exc) {
                pref.setSummary("Invalid number");
              }
              break;
            case ("convergence_attempts"):
              try {
                // The value must be positive after rounding, so "0.4" becomes 0 and is reported as
                // invalid.
                int val = (int)Math.round(
                  TextUtil.evaluateExpression(prefs.getString(key, "")));
                String s;
                if (val > 0) {
                  s = val + "";
                } else {
                  s = "Invalid maximum number of convergence attempts";
                }
                pref.setSummary(s);
              } catch (NumberFormatException exc) {
                pref.setSummary("Invalid number");
              }
              break;
            case ("convergence_precision"):
              try {
                // This value is not rounded: any positive result is shown with a percent sign,
                // such as "0.5%".
                double val = TextUtil.evaluateExpression(prefs.getString(key, ""));
                String s;
                if (val > 0) {
                  s = val + "%";
                } else {
                  s = "Invalid convergence precision";
                }
                pref.setSummary(s);
              } catch (NumberFormatException exc) {
                pref.setSummary("Invalid number");
              }
              break;
            case ("maximum_iteration_rate"):
              try {
                // The default here is "0" rather than an empty string. Zero is accepted, and only
                // negative results are rejected.
                double val = TextUtil.evaluateExpression(prefs.getString(key, "0"));
                String s;
                if (val >= 0) {
                  s = val + "";
                } else {
                  s = "Invalid maximum iteration rate";
                }
                pref.setSummary(s);
              } catch (NumberFormatException exc) {
                pref.setSummary("Invalid number");
              }
              break;
            case ("cgmin"):
              try {
                double val = TextUtil.evaluateExpression(prefs.getString(key, ""));
                String s;
                if (val >= 0) {
                  // Non-negative values are formatted with TextUtil.formatSi, with 4 passed as its
                  // numeric argument and "F" as the unit.
                  s = "Add " + TextUtil.formatSi(val, 4, "F") + " across each PN junction " +
                    "when using the Quarvel simulator implementation";
                } else {
                  s = "Invalid cgmin";
                }
                pref.setSummary(s);
              } catch (NumberFormatException exc) {
                pref.setSummary("Invalid number");
              }
              break;
            case ("color_scheme"):
              // The stored string goes through parseTheme and formatTheme, so an unknown value is
              // shown as "night".
              String s = prefs.getString("color_scheme", "night");
              CircuitView.ColorScheme colorScheme = parseTheme(s);
              pref.setSummary(TextUtil.humanize(formatTheme(colorScheme)));
              break;
            case ("drawn_by"):
              // These two keys are free text and are shown exactly as stored.
              pref.setSummary(prefs.getString(key, ""));
              break;
            case ("company_name"):
              pref.setSummary(prefs.getString(key, ""));
              break;
          }
        }
      };

    @Override
    public void onResume() {
      super.onResume();
      // Registration is paired with the removal in onPause, so summaries update only while the
      // fragment is resumed. A change made while it is paused is not reflected on resume, because
      // the full pass runs only in onActivityCreated.
      getPreferenceManager().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onPause() {
      super.onPause();
      getPreferenceManager().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      SharedPreferences sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
      // getAll returns only keys that have a stored value, so a preference never written keeps the
      // summary given in the XML.
      for (String key : sharedPreferences.getAll().keySet()) {
        preferenceListener.onSharedPreferenceChanged(sharedPreferences, key);
      }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
      // A colour preference gets a ColorPreferenceFragment whose "key" argument and tag are the
      // preference key, with this fragment as its target. Every other preference takes the default
      // dialog path.
      if (preference instanceof ColorPreference) {
        ColorPreference colorPreference = (ColorPreference)preference;
        String key = colorPreference.getKey();
        ColorPreferenceFragment dialog = new ColorPreferenceFragment();
        final Bundle args = new Bundle(1);
        args.putString("key", key);
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        final FragmentManager m = getFragmentManager();
        if (m != null) {
          dialog.show(m, colorPreference.getKey());
          // Once the dialog is shown, the window's soft input state is set to hidden.
          getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
      } else {
        super.onDisplayPreferenceDialog(preference);
      }
    }
  }

  public static final CircuitView.ColorScheme parseTheme(String theme) {
    // The match ignores case, so "Day" gives DAY. Every other string, including "night", gives
    // NIGHT.
    switch (theme.toLowerCase(Locale.ENGLISH)) {
      case "day":
        return CircuitView.ColorScheme.DAY;
      case "night":
        return CircuitView.ColorScheme.NIGHT;
      default:
        return CircuitView.ColorScheme.NIGHT;
    }
  }

  public static final String formatTheme(CircuitView.ColorScheme colorScheme) {
    // This is the inverse of parseTheme, so parseTheme(formatTheme(x)) returns x for both schemes.
    switch (colorScheme) {
      case DAY:
        return "day";
      case NIGHT:
        return "night";
      default:
        throw new AssertionError();
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The convergence attempts item is disabled whenever this menu contains it, and returning true
    // keeps the menu shown.
    MenuItem item = menu.findItem(R.id.convergence_attempts_option);
    if (item != null) {
      item.setEnabled(false);
    }
    return true;
  }
}
