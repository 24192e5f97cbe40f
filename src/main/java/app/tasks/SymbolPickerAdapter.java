/*
 * Single-choice list adapter over a symbol picker's library names. createView builds each row as a
 * CheckableLayout holding one CheckableButton, and bindView writes the item string into that first
 * child. onItemSelected sets the activity's library filter, repopulates the symbols and redraws
 * the canvas.
 */
package app.tasks;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.taldavan.circuitsafari.SymbolPickerActivity;

import app.circuit.view.SingleChoiceAdapter;

public class SymbolPickerAdapter extends SingleChoiceAdapter {
    public final SymbolPickerActivity activity;

    @Override
    public void bindView(View view, Object item) {
        ((CheckedTextView) ((SymbolPickerActivity.CheckableLayout) view).getChildAt(0)).setText((String) item);
    }

    @Override
    public View createView() {
        // This is 3 dp in pixels, rounded, then split by integer division into top and bottom
        // padding. For example, 8 px gives 4 and 4, and 9 px also gives 4 and 4.
        int round = Math.round(this.activity.dpToPx(3.0f));
        SymbolPickerActivity.CheckableLayout checkableLayout = new SymbolPickerActivity.CheckableLayout(this.activity);
        CheckableButton checkableButton = new CheckableButton(this, this.activity);
        checkableLayout.setPadding(0, round / 2, 0, round / 2);
        // -12303292 is the ARGB int 0xFF444444, an opaque dark gray.
        checkableLayout.setBackgroundColor(-12303292);
        checkableButton.setTextSize(18.0f);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height fitted to the text.
        checkableButton.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        checkableLayout.addView(checkableButton);
        checkableLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return checkableLayout;
    }

    @Override
    public void onItemSelected(int index) {
        // An index of -1 means nothing is selected, so the filter and the symbol list stay as they
        // were.
        if (index != -1) {
            this.activity.libraryFilter = this.activity.libraryNames[index];
            // The symbol list is rebuilt from filteredSymbols after the filter changes, and the
            // canvas is then invalidated to redraw.
            this.activity.populateSymbols(this.activity.filteredSymbols);
            this.activity.canvasView.invalidate();
        }
    }

    public SymbolPickerAdapter(SymbolPickerActivity symbolPickerActivity, Context context, String[] strArr) {
        super(context, strArr);
        this.activity = symbolPickerActivity;
    }
}
