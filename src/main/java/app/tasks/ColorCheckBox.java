/*
 * Checked text view that shows its state through its background, which is opaque light gray when
 * checked and white when unchecked, each time setChecked runs.
 */
package app.tasks;

import android.content.Context;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import app.circuit.view.SingleChoiceAdapter;

public class ColorCheckBox extends AppCompatCheckedTextView
{
	public ColorCheckBox(SingleChoiceAdapter adapter, Context paramContext)
	{
		super(paramContext, null);
	}

	@Override
	public void setChecked(boolean checked)
	{
		super.setChecked(checked);
		setBackgroundColor(checked ? -3355444 : -1);
	}
}
