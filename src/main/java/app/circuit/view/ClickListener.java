/*
 * A click listener that ignores its ChannelControlPanel argument and takes no action on click.
 */
package app.circuit.view;

import android.view.View;

public class ClickListener implements View.OnClickListener {

    public ClickListener(ChannelControlPanel channelControlPanel) {
    }

    @Override
    public void onClick(View v) {

    }
}
