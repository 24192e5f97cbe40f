/*
 * Stand-in for the colour-picker preference library, which no registry serves: a small working
 * replacement with only the members that SettingsActivity and preferences.xml use. The preference
 * keeps an int colour (ARGB) in the shared preferences and shows it as its summary.
 */
package com.rarepebble.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.util.Locale;

public class ColorPreference extends DialogPreference {
    private int color;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String value = a.getString(index);
        return value == null ? 0 : parseColor(value);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setColor(getPersistedInt(defaultValue instanceof Integer ? (Integer) defaultValue : 0));
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        persistInt(color);
        setSummary(formatColor(color));
        notifyChanged();
    }

    /** "#AARRGGBB", "#RRGGBB" (opaque) or a decimal int. */
    static int parseColor(String text) {
        text = text.trim();
        if (text.startsWith("#")) {
            long value = Long.parseLong(text.substring(1), 16);
            return (int) (text.length() <= 7 ? value | 0xFF000000L : value);
        }
        return (int) Long.parseLong(text);
    }

    static String formatColor(int color) {
        return String.format(Locale.ENGLISH, "#%08X", color);
    }
}
