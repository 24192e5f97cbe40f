/*
 * Focus-change listener that holds the fullscreen activity but does nothing on focus changes, so
 * attaching it leaves focus behavior unchanged.
 */
package app.tasks;

import android.view.View;

import com.taldavan.circuitsafari.FullscreenActivity;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class FocusListener implements View.OnFocusChangeListener
{
	public final FullscreenActivity activity;

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// Focus changes are ignored.
	}
}
