/*
 * Checkable layout for symbol picker items whose setChecked ignores every call, so checking this
 * item has no effect here.
 */
package app.tasks;

import android.content.Context;

import com.taldavan.circuitsafari.SymbolPickerActivity;

public class NoCheckSymbolItem extends SymbolPickerActivity.CheckableLayout {
    public NoCheckSymbolItem(FileListAdapter fileListAdapter, Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
    }
}
