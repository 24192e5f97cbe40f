/*
 * Dialog OK handler that finds a part by name and centers the view on it. It walks the circuit's
 * layers in order and compares the upper-cased search text with each element's label and, for
 * AbstractSimulatedPart elements, with the subcircuit instance name. The first match switches to
 * that page, sets a fixed zoom and shifts the view onto the part; with no match, "Part not found"
 * is shown.
 */
package app.tasks;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.widget.EditText;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Iterator;
import java.util.Locale;

import app.circuit.parts.AbstractSimulatedPart;
import app.circuit.parts.ElementInterface;
import circuit.element.SubcircuitElement;
import app.util.PaintUtil;

public class PartSearchListener implements DialogInterface.OnClickListener
{
    public final FullscreenActivity activity;

    public final EditText searchField;

    public PartSearchListener(FullscreenActivity paramFullscreenActivity, EditText paramEditText)
    {
        activity = paramFullscreenActivity;
        searchField = paramEditText;
    }

    public void onClick(DialogInterface paramDialogInterface, int paramInt)
    {

        ElementInterface foundPart;
        String label = searchField.getText().toString();
        int page=0;
        foundPart=null;

        // Search every page for a part whose label or instance name matches
        search:
        for (int i = 0; i < activity.simulatorService.circuit.getLayerCount(); i++) {

            Iterator localIterator = PaintUtil.iteratorAt(activity.simulatorService.circuit,i);
            while (localIterator.hasNext()) {
                ElementInterface part = (ElementInterface) localIterator.next();
                String locallabel = part.getLabel();
                Locale localLocale = Locale.ENGLISH;
                // Only the search text is upper-cased, with Locale.ENGLISH. Typing "r1" matches a
                // label "R1" but not a label stored as "r1".
                if ((locallabel.equals(label.toUpperCase(localLocale))) || (((part instanceof AbstractSimulatedPart)) && (((SubcircuitElement) part.getNode()).instanceName.equals(label.toUpperCase(localLocale))))) {

                    page=i;
                    foundPart=part;
                    // The labeled break leaves both loops, so the first match on the lowest layer
                    // index wins.
                    break search;
                }
            }
        }

        if (foundPart == null) {
            SimulatorService.instance.showMessage("Part not found");
        }
        else {

            activity.simulatorService.editor.clearSelection();
            activity.simulatorService.editor.setPage(page);
            PointF point = foundPart.getPosition();
            // The scale is 0.8 times the display density, e.g. 2.4 at density 3.0.
            float scale = 2.0F * (0.4F * activity.density);
            activity.circuitView.setScale(scale);
            // The part's position times -4, plus half the screen width divided by the scale.
            // widthPixels / 2 is integer division. Example: x = 100, width 1080, scale 2.4 gives
            // -400 + 225 = -175.
            activity.circuitView.setTranslationX(point.x * -4.0F + activity.getResources().getDisplayMetrics().widthPixels / 2 / scale);
            activity.circuitView.setTranslationY(point.y * -4.0F + activity.getResources().getDisplayMetrics().heightPixels / 2 / scale);
        }
    }
}
