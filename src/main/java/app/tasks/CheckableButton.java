/*
 * Checked text view whose background follows its checked state, light gray when checked and white
 * when not; the adapter argument is not stored.
 */
package app.tasks;

import android.content.Context;
import android.graphics.Color;

import androidx.appcompat.widget.AppCompatCheckedTextView;

public class CheckableButton extends AppCompatCheckedTextView {
  @Override
  public void setChecked(boolean checked) {
    super.setChecked(checked);
    this.setBackgroundColor(checked ? Color.LTGRAY : Color.WHITE);
  }

  public CheckableButton(SymbolPickerAdapter adapter, Context context) {
    super(context, null);
  }
}
