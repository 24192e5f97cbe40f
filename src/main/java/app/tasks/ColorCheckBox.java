package app.tasks;

import android.content.Context;

import com.taldavan.circuitsafari.SymbolPickerActivity;

public class ColorCheckBox extends a.b.i.h
{
	public ColorCheckBox(SymbolPickerActivity.SymbolAdapter adapter, Context paramContext)
	{
		super(paramContext, null);
	}

	@Override
	public void setChecked(boolean checked)
	{
		super.setChecked(checked);
		// Repaints on every state change, so checked and unchecked items always differ in
		// background.
		setBackgroundColor(checked ? -3355444 : -1);
	}
}
