/*
 * Runnable that reaches the Drive picker activity through the listener's navigator, resets the
 * picker's selection there and then re-enables the back button.
 */
package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.R;

public final class BackButtonEnabler implements Runnable {
    /**
     * The activity is reached only through this listener's navigator.
     */
    public final DriveFilePickerActivity.Navigator.CreateFolderClickListener listener;

    public BackButtonEnabler(DriveFilePickerActivity.Navigator.CreateFolderClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        DriveFilePickerActivity.resetSelection(this.listener.navigator.activity);
        this.listener.navigator.activity.findViewById(R.id.back_button).setEnabled(true);
    }
}
