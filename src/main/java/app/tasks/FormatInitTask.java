/*
 * Singleton Runnable whose run only reads the Drive picker's static date format and discards it;
 * reading that static field initializes the picker class if it has not been initialized yet.
 */
package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

import java.text.SimpleDateFormat;

public final class FormatInitTask implements Runnable {
    public static final app.tasks.FormatInitTask INSTANCE =
        new app.tasks.FormatInitTask();

    public final void run() {
        SimpleDateFormat dateFormat = DriveFilePickerActivity.dateFormat;
    }
}
