/*
 * Checked text view whose background color follows its checked state, so a checked row stands out
 * from unchecked ones.
 */
package app.tasks;

import android.content.Context;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import app.circuit.view.SingleChoiceAdapter;

public class CheckedBackgroundView extends AppCompatCheckedTextView {

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // As ARGB ints, -1 is opaque white and -3355444 is 0xFFCCCCCC, a light gray.
        setBackgroundColor(checked ? -3355444 : -1);
    }

    /**
     * The adapter is not kept, and a null attribute set is passed up.
     */
    public CheckedBackgroundView(SingleChoiceAdapter adapter, Context context) {
        super(context, null);
    }
}
