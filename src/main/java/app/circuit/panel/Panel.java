package app.circuit.panel;

import android.view.View;

import com.taldavan.circuitsafari.FullscreenActivity;

/**
 * A panel of the main screen that shows one file, known by the file's name (the name that a
 * part's file property holds). FullscreenActivity.findPanel looks it up by that name.
 */
public class Panel {
    public final String name;
    public final View view;
    /** The panel has been opened and not closed since. */
    public boolean open;
    /** The panel is on the screen now. */
    public boolean visible;

    public Panel(String name, View view) {
        this.name = name;
        this.view = view;
    }

    /** Shows the file as it is now: the copy read before is dropped, and the file is read again. */
    public void refresh(FullscreenActivity activity) {
        activity.forgetFile(name);
        activity.findFile(name);
        if (view != null) {
            view.invalidate();
        }
    }
}
