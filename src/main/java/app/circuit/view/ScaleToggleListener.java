/*
 * Swaps the last child of the panel's container: the control view goes in when the
 * scale-granularity checkbox is checked, the root view when not. That state is stored in
 * panel.visible.
 */
package app.circuit.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.taldavan.circuitsafari.R;

public class ScaleToggleListener implements View.OnClickListener {
    public final ChannelControlPanel panel;

    public ScaleToggleListener(ChannelControlPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        ViewGroup container = panel.container;
        // Expects the container's last child to be the view added by the previous click.
        container.removeViewAt(container.getChildCount() - 1);
        panel.visible = ((Checkable) panel.contentView.findViewById(R.id.channel_scale_granularity)).isChecked();
        View contentView;
        if (panel.visible) {
            contentView = panel.controlView;
        } else {
            contentView = panel.rootView;
        }
        panel.container.addView(contentView);
    }
}
