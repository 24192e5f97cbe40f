/*
 * Stand-in for the colour-picker library's dialog (not served by any registry): the colour is
 * typed as #AARRGGBB or #RRGGBB; the field's background previews it. Only the members that
 * SettingsActivity uses are here; the rest comes from AndroidX's PreferenceDialogFragmentCompat.
 */
package com.rarepebble.colorpicker;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceDialogFragmentCompat;

public class ColorPreferenceFragment extends PreferenceDialogFragmentCompat {
    private EditText field;

    @Override
    protected View onCreateDialogView(Context context) {
        ColorPreference preference = (ColorPreference) getPreference();
        field = new EditText(context);
        field.setSingleLine();
        field.setText(ColorPreference.formatColor(preference.getColor()));
        field.setBackgroundColor(preference.getColor());
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                try {
                    field.setBackgroundColor(ColorPreference.parseColor(s.toString()));
                } catch (NumberFormatException e) {
                    // keeps the last valid preview while the user types
                }
            }
        });
        return field;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }
        try {
            int color = ColorPreference.parseColor(field.getText().toString());
            ColorPreference preference = (ColorPreference) getPreference();
            if (preference.callChangeListener(color)) {
                preference.setColor(color);
            }
        } catch (NumberFormatException e) {
            field.setError("#AARRGGBB");
        }
    }
}
