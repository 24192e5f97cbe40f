package app.tasks;

import android.content.Context;

import com.taldavan.circuitsafari.SymbolPickerActivity;

/**
 * A checkable row whose background color shows its checked state.
 */
public class CheckedBackgroundView extends a.b.i.h {

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The background is set after super.setChecked, so it always matches the new state.
        setBackgroundColor(checked ? -3355444 : -1);
    }

    public CheckedBackgroundView(SymbolPickerActivity.SymbolListAdapter adapter, Context context) {
        super(context, null);
    }
}
