/*
 * Click handler for one scope channel's on/off toggle. An unassigned channel shows a hint and
 * stays unchecked; an assigned one flips its shared visibility flag and redraws the scope.
 */
package app.circuit.view;

import android.view.View;
import android.widget.Checkable;

import app.util.PaintUtil;

import com.taldavan.circuitsafari.SimulatorService;

public class ChannelToggleListener implements View.OnClickListener {
    public final int channelIndex;
    public final ChannelControlPanel panel;

    public ChannelToggleListener(ChannelControlPanel panel, int channelIndex) {
        this.panel = panel;
        this.channelIndex = channelIndex;
    }

    @Override
    public void onClick(View v) {
        if (panel.scope.getChannels()[channelIndex] == null) {
            // channelIndex is zero-based but the hint shows it one-based, so index 0 reads as
            // channel 1.
            SimulatorService.showMessage(PaintUtil.newBuilder("Double tap on a meter and set its \"Scope Channel\" attribute to ").append(channelIndex + 1).append(" to turn this channel on").toString());
            ((Checkable) v).setChecked(false);
        } else {
            SimulatorService.instance.settings.channelVisible[this.channelIndex] ^= true;
            panel.scope.invalidate();
        }
    }
}
