/*
 * Checked text view that shows its state as a background colour: light gray when checked and white
 * when not. The owner argument is not used.
 */
package app.circuit.view;

import android.content.Context;
import android.graphics.Color;

import androidx.appcompat.widget.AppCompatCheckedTextView;

public class ChannelCheckView extends AppCompatCheckedTextView {


    public ChannelCheckView(Object owner, Context context) {
        super(context, null);
    }

    @Override
    public void setChecked(boolean value) {
        setBackgroundColor(value ? Color.LTGRAY : Color.WHITE);
        super.setChecked(value);
    }
}
