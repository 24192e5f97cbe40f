/*
 * Resize-touch handler that stores the circuit view's new width or height in the activity
 * settings. It then flags the view for a first draw again and re-applies match-parent layout
 * params so the view is laid out anew.
 */
package app.tasks;

import android.widget.LinearLayout;

import com.taldavan.circuitsafari.FullscreenActivity;

import app.circuit.view.ResizeTouchListener;

public class ViewSizeListener extends ResizeTouchListener
{
	public final FullscreenActivity activity;

	public ViewSizeListener(FullscreenActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onHeightChanged(int height)
	{
		activity.settings.viewHeight = height;
		// The first-draw flag is set before the new layout params, so the relayout they request
		// finds it set.
		activity.circuitView.setFirstDraw(true);
		activity.circuitView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onWidthChanged(int width)
	{
		activity.settings.viewWidth = width;
		// This mirrors the height case, with the width going to the settings instead.
		activity.circuitView.setFirstDraw(true);
		activity.circuitView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}
}
