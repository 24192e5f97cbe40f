/*
 * Opens the model-attribute editor with six attributes split over two levels and checks three
 * things. The table shows only the rows of the level typed in the LEVEL field. A value typed under
 * one level survives a switch to another level. A back press returns the edited list and the
 * reference designator unchanged. The two helpers read the table by position: column 0 of each row
 * holds the name and column 4 the value field.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import circuit.element.ModelAttribute;
import circuit.element.SpiceSimulation.ParameterDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditModelAttributesActivityTest {
    @Test
    public void levelChoosesTheRowsAndValuesGoBack() {
        // Indices 0–2 are level 1's rows and 3–5 level 3's, so index 4 is level 3's VTO, which the
        // final check reads.
        ArrayList<ModelAttribute> attributes = new ArrayList<>(Arrays.asList(
                new ModelAttribute("LEVEL", new ParameterDefinition("1", "", "model level", 1), ""),
                new ModelAttribute("VTO", new ParameterDefinition("1", "V", "threshold voltage", 0), ""),
                new ModelAttribute("KP", new ParameterDefinition("1", "A/V²", "transconductance", 2e-5), ""),
                new ModelAttribute("LEVEL", new ParameterDefinition("3", "", "model level", 1), ""),
                new ModelAttribute("VTO", new ParameterDefinition("3", "V", "threshold voltage", 0), ""),
                new ModelAttribute("THETA", new ParameterDefinition("3", "1/V", "mobility modulation", 0), "")));
        Intent intent = new Intent().putParcelableArrayListExtra("ModelAttributes", attributes)
                .putStringArrayListExtra("ReferenceDesignator", new ArrayList<>(Arrays.asList("M1")));
        EditModelAttributesActivity activity = Robolectric.buildActivity(EditModelAttributesActivity.class, intent)
                .setup().get();
        // With every value empty, only level 1's three rows are shown, not all six.
        assertEquals(Arrays.asList("LEVEL", "VTO", "KP"), shownNames(activity));

        valueField(activity, "VTO").setText("0.7");
        // The table is expected to rebuild on setText alone, with no other event, and to keep the
        // VTO typed just before.
        valueField(activity, "LEVEL").setText("3");
        assertEquals(Arrays.asList("LEVEL", "VTO", "THETA"), shownNames(activity));
        assertEquals("0.7", valueField(activity, "VTO").getText().toString());
        // A level with no rows of its own shows level 1's.
        valueField(activity, "LEVEL").setText("7");
        assertEquals(Arrays.asList("LEVEL", "VTO", "KP"), shownNames(activity));
        valueField(activity, "LEVEL").setText("3");

        // Only the back press sends the values back; the result must carry level 3's entries too,
        // not just the rows on screen.
        activity.onBackPressed();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        List<ModelAttribute> result = shadow.getResultIntent().getParcelableArrayListExtra("ModelAttributes");
        // Index 0 is level 1's LEVEL yet holds "3", and index 4 is level 3's VTO yet holds the 0.7
        // typed while level 1 was shown, so a typed value is expected under each attribute of that
        // name.
        assertEquals("3", result.get(0).value);
        assertEquals("0.7", result.get(4).value);
        assertEquals(Arrays.asList("M1"), shadow.getResultIntent().getStringArrayListExtra("ReferenceDesignator"));
    }

    private static List<String> shownNames(EditModelAttributesActivity activity) {
        TableLayout table = activity.findViewById(R.id.edit_model_attributes_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            names.add(((TextView) ((TableRow) table.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return names;
    }

    private static EditText valueField(EditModelAttributesActivity activity, String name) {
        TableLayout table = activity.findViewById(R.id.edit_model_attributes_list);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(name)) {
                return (EditText) row.getChildAt(4);
            }
        }
        // A name not shown at present fails the test, with the name as its message.
        throw new AssertionError(name);
    }
}
