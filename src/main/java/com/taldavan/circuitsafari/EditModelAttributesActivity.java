/*
 * Shows a table of editable model attributes received in the launching intent and returns the
 * edited list when the user backs out. Only attributes whose group matches the LEVEL attribute are
 * listed, so populateTable rebuilds the whole table whenever the LEVEL field is edited. Each row
 * has name, description, type and default columns, then a checkbox for "flag" attributes or a
 * single-line text field for the rest. Both controls write straight back into the shared
 * ModelAttribute objects. The updatingRows and pendingHideKeyboard flags keep table rebuilds from
 * clashing with the text watchers and the soft keyboard.
 */
package com.taldavan.circuitsafari;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import circuit.element.ModelAttribute;

import java.util.ArrayList;
import java.util.Locale;

public class EditModelAttributesActivity extends AppCompatActivity {
    public ArrayList<ModelAttribute> modelAttributes;
    /**
     * True while populateTable is building rows, so the text watchers ignore the setText calls
     * made during population instead of writing them back or starting another rebuild.
     */
    public boolean updatingRows;
    public ArrayList<String> referenceDesignators;
    /**
     * Set after each table build; the next focus gain on a value field clears it and hides the
     * keyboard.
     */
    public boolean pendingHideKeyboard;
    public View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus && pendingHideKeyboard) {
                pendingHideKeyboard = false;
                // Hide the keyboard once the focus change has been handled
                Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                // Posting to the main looper runs the hide after the current focus callback has
                // returned, not inside it.
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_model_attributes_layout);
        Intent intent = getIntent();
        // The list is edited in place and returned as a whole by onBackPressed.
        modelAttributes = intent.getParcelableArrayListExtra("ModelAttributes");
        // The reference designators are not touched here, only passed back in the result.
        referenceDesignators = intent.getStringArrayListExtra("ReferenceDesignator");
        populateTable();
        // Armed after the rows exist, so the first value field to gain focus afterwards dismisses
        // the keyboard.
        pendingHideKeyboard = true;
    }

    /**
     * Clears and rebuilds every row from modelAttributes, so it must run on the UI thread. The
     * group shown is the LEVEL attribute's value, or its default when the value is empty. If no
     * attribute's group equals that, group "1" is used. For example, LEVEL "3" with only groups
     * "1" and "2" shows group "1", and with no LEVEL attribute at all group "1" is shown.
     */
    public final void populateTable() {
        updatingRows = true;
        TableLayout table = (TableLayout) findViewById(R.id.edit_model_attributes_list);
        table.removeAllViews();
        Resources r = getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Widths are in sp, so they scale with the user's font size: 100 sp for the name, type and
        // default columns, 150 sp for the value column, and 2 dp of vertical row padding.
        int colWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 100, metrics));
        int _valueWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 150, metrics));
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics));
        String levelValue = "1";
        for (final ModelAttribute attribute : modelAttributes) {
            // If several attributes are named LEVEL, the last one in the list wins.
            if (attribute.name.equals("LEVEL")) {
                levelValue = attribute.value;
                if (levelValue.equals("")) {
                    levelValue = attribute.defaultValue;
                }
            }
        }
        boolean _matchedGroup = false;
        for (final ModelAttribute attribute : modelAttributes) {
            if (attribute.group.equals(levelValue)) {
                _matchedGroup = true;
            }
        }
        String group;
        if (_matchedGroup) {
            group = levelValue;
        } else {
            group = "1";
        }
        for (final ModelAttribute attribute : modelAttributes) {
            if (attribute.group.equals(group)) {
                TableRow row = new TableRow(this);
                row.setGravity(Gravity.CENTER);
                row.setPadding(0, padding, 0, padding);
                TextView name = new TextView(this);
                TableRow.LayoutParams params = new TableRow.LayoutParams(colWidth,
                        TableRow.LayoutParams.WRAP_CONTENT);
                name.setLayoutParams(params);
                name.setText(attribute.name);
                name.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                name.setTextSize(18);
                row.addView(name);
                TextView description = new TextView(this);
                params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                // Weight 1 lets the description column take whatever width the fixed-width columns
                // leave.
                params.weight = 1.0f;
                description.setLayoutParams(params);
                description.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                description.setGravity(Gravity.CENTER);
                description.setTextSize(18);
                description.setText(attribute.description);
                row.addView(description);
                TextView type = new TextView(this);
                params = new TableRow.LayoutParams(colWidth,
                        TableRow.LayoutParams.WRAP_CONTENT);
                type.setLayoutParams(params);
                type.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                type.setTextSize(18);
                type.setText(attribute.type);
                row.addView(type);
                boolean _isFlag = attribute.type.equals("flag");
                TextView defaultValueStr = new TextView(this);
                params = new TableRow.LayoutParams(colWidth,
                        TableRow.LayoutParams.WRAP_CONTENT);
                defaultValueStr.setLayoutParams(params);
                defaultValueStr.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                defaultValueStr.setTextSize(18);
                if (_isFlag) {
                    // The comparison string is "0 flag"; a flag whose default equals it shows "not
                    // set", and any other default shows "set".
                    String _setValueZero = "0 " + "flag".toLowerCase(Locale.ENGLISH);
                    defaultValueStr.setText(attribute.defaultValue.equals(_setValueZero) ? "not set" : "set");
                } else {
                    defaultValueStr.setText(attribute.defaultValue);
                }
                row.addView(defaultValueStr);
                if (_isFlag) {
                    CheckBox valueFlag = new AppCompatCheckBox(this, null);
                    LinearLayout.LayoutParams flagParams = new LinearLayout.LayoutParams(
                            TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.MATCH_PARENT);
                    valueFlag.setLayoutParams(flagParams);
                    // A non-empty value must parse as a number. Any non-zero number, such as "1"
                    // or "0.5", checks the box, while "" or "0" leaves it clear.
                    valueFlag.setChecked(!attribute.value.isEmpty()
                            && Double.parseDouble(attribute.value) != 0);
                    valueFlag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Unchecking stores the empty string rather than "0", which the check
                            // above also reads as off.
                            attribute.value = isChecked ? "1" : "";
                        }
                    });
                    LinearLayout gravity = new LinearLayout(this);
                    gravity.setGravity(Gravity.CENTER_HORIZONTAL);
                    params = new TableRow.LayoutParams(_valueWidth,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    gravity.setLayoutParams(params);
                    gravity.addView(valueFlag);
                    row.addView(gravity);
                } else {
                    final AppCompatEditText valueEdit = new AppCompatEditText(this, null);
                    valueEdit.setSingleLine();
                    valueEdit.setOnFocusChangeListener(focusChangeListener);
                    // Gives the single-line field a Done action on the keyboard.
                    valueEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    valueEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence _sequence, int _start,
                                                      int _count, int _after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence _sequence, int _start, int _before,
                                                  int _count) {
                        }

                        @Override
                        public void afterTextChanged(Editable _editable) {
                            // Skipped while populateTable is running, because the setText call
                            // below fires this callback for every row.
                            if (!updatingRows) {
                                String value = valueEdit.getText().toString();
                                // Every attribute with the same name gets the new value, not only
                                // the one this row was built from.
                                for (ModelAttribute attr : modelAttributes) {
                                    if (attr.name.equals(attribute.name)) {
                                        attr.value = value;
                                    }
                                }
                                // A new LEVEL may select a different group, so the table is
                                // rebuilt and keyboard hiding is armed again. The rebuild removes
                                // this very field, since every row is discarded.
                                if (attribute.name.equals("LEVEL")) {
                                    populateTable();
                                    pendingHideKeyboard = true;
                                }
                            }
                        }
                    });
                    params = new TableRow.LayoutParams(_valueWidth,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    valueEdit.setLayoutParams(params);
                    valueEdit.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                    valueEdit.setText(attribute.value);
                    // Focus is placed on the LEVEL field whenever it is in the shown group.
                    if (attribute.name.equals("LEVEL")) {
                        valueEdit.requestFocus();
                    }
                    row.addView(valueEdit);
                }
                table.addView(row);
            }
        }
        updatingRows = false;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The same keys as the launching intent are used, and the result is RESULT_OK whenever the
        // user backs out, so every edit is kept.
        intent.putParcelableArrayListExtra("ModelAttributes", modelAttributes);
        intent.putStringArrayListExtra("ReferenceDesignator", referenceDesignators);
        setResult(RESULT_OK, intent);
        finish();
    }
}
