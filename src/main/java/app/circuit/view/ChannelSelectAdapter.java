/*
 * Single-choice list of channel names for a ChannelControlPanel. Each bound row's view is recorded
 * in checkedViews by position. A selection can then uncheck the previous row and check the new one
 * directly, before pushing the chosen name, its choices and its knob back into the panel.
 */
package app.circuit.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import java.util.List;

public class ChannelSelectAdapter extends SingleChoiceAdapter {

    public final ChannelControlPanel panel;
    public final List checkedViews;

    public ChannelSelectAdapter(ChannelControlPanel panel, Context context, String[] items, List checkedViews) {
        super(context, items);

        this.panel = panel;
        this.checkedViews = checkedViews;
    }

    @Override
    public void bindItem(SingleChoiceAdapter.ViewHolder holder, int selectedItem) {
        // checkedViews must already hold a slot for every position, because set replaces an entry
        // rather than adding one.
        checkedViews.set(selectedItem, (CheckedTextView) holder.view);
        super.bindItem(holder, selectedItem);
    }

    @Override
    public void bindView(View view, Object item) {
        CheckedTextView checkedTextView = (CheckedTextView) view;
        String findItem = (String) item;
        checkedTextView.setText(findItem);
        checkedTextView.setWidth(Math.round(panel.recyclerView.getWidth()));
        checkedTextView.setChecked(findItem.equals(panel.controlNames[panel.selectedControl]));
    }

    @Override
    public View createView() {
        return new GridCheckView(this, panel.activity);
    }

    @Override
    public void onItemSelected(int checkedItem) {

        // -1 means no item is selected, so nothing changes.
        if (checkedItem == -1) return;

        ((CheckedTextView) checkedViews.get(panel.selectedControl)).setChecked(false);

        panel.selectedControl = checkedItem;

        ((CheckedTextView) checkedViews.get(checkedItem)).setChecked(true);

        panel.setChannelName(panel.controlNames[panel.selectedControl]);
        panel.controlNames[panel.selectedControl].hashCode();

        // The panel's selected control is updated before these calls, so they see the new control.
        panel.populateChoices();
        panel.bindKnob();
    }
}
