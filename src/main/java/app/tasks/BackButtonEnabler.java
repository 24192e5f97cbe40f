package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.R;

public final class BackButtonEnabler implements Runnable {
    public final DriveFilePickerActivity.ActionHandler.ConfirmListener listener;

    public BackButtonEnabler(DriveFilePickerActivity.ActionHandler.ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // The file list is refreshed before the back button is enabled again.
        DriveFilePickerActivity.refreshFileList(this.listener.this$1.this$0);
        this.listener.this$1.this$0.findViewById(R.id.back_button).setEnabled(true);
    }
}
