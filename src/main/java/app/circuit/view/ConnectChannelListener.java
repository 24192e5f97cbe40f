/*
 * Click handler that jumps from a scope channel to the meter feeding it. The meter's circuit
 * becomes the current circuit, and the matching part, found by reference designator, becomes the
 * sole selection. An unassigned channel only shows a hint.
 */
package app.circuit.view;

import android.view.View;

import app.automaton.CircuitElement;
import app.circuit.editor.CircuitState;
import app.circuit.parts.ElementInterface;

import app.util.PaintUtil;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.Collections;

public class ConnectChannelListener implements View.OnClickListener {

    public final ChannelControlPanel panel;

    public ConnectChannelListener(ChannelControlPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        int channelIndex = panel.channelIndex;
        KnobModes.ChannelSlot channel = panel.scope.getChannels()[channelIndex];
        if (channel != null) {
            CircuitElement element = channel.meter;
            CircuitState circuitState = element.getValueType();
            SimulatorService.instance.setCircuit(circuitState);
            // If no part with this designator is found, the click ends with no selection change
            // and no message.
            ElementInterface part = circuitState.copyPart(element.getProperties().getReferenceDesignator());
            if (part != null) {
                panel.activity.selectedElements = new ArrayList<>(Collections.singleton(part));
                // The selection is a one-element list, so the selected element is that single
                // part.
                panel.activity.selectedElement = panel.activity.selectedElements.iterator().next();
                panel.activity.updateSelection(panel.activity.selectedElements, panel.activity.selectedElement, true);
                return;
            }
        } else {
            SimulatorService.showMessage(PaintUtil.newBuilder("Double tap on a meter and set its \"Scope Channel\" attribute to ").append(channelIndex + 1).append(" to connect it to this channel").toString());
        }
    }
}
