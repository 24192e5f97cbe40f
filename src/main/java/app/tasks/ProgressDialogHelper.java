/*
 * Builds and drives a progress dialog. Callers may set the message and cancel flag at any time,
 * then call show with a style, then update max and progress, and finally dismiss. Message and
 * cancel flag live in fields and are applied to a live dialog or at show time. Max and progress
 * write straight to the bar that show creates, so they need show to have run first. Window errors
 * in show and dismiss are reported through the service when one exists, not thrown.
 */
package app.tasks;

import app.util.PreconditionUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldavan.circuitsafari.R;
import com.taldavan.circuitsafari.SimulatorService;

public class ProgressDialogHelper {

    /**
     * Kept so that a message set before show reaches the dialog.
     */
    public String message = "";

    /**
     * Never zero after setMax, which keeps the percentage division defined.
     */
    public int max = 100;
    /**
     * Set by show; when true, the text counters are not touched.
     */
    public boolean indeterminate;
    public boolean cancelable;
    public int progress;
    public Context context;
    public AlertDialog dialog;
    public ProgressBar progressBar;
    /**
     * Both text views exist only after show with style 1.
     */
    public TextView percentTextView;
    public TextView ratioTextView;

    public ProgressDialogHelper(Context context) {
        TextUtil.check(context != null);
        this.context = context;
    }

    /**
     * The percentage uses integer division: progress 37 of max 120 gives 3700 / 120 = 30%.
     */
    public final void updateProgressText() {
        if (!this.indeterminate) {
            this.ratioTextView.setText(this.progress + "/" + this.max);
            this.percentTextView.setText((this.progress * 100) / this.max + "%");
        }
    }

    public void dismiss() {
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            // An IllegalArgumentException from dismiss is caught and reported only when the
            // service exists; otherwise it is dropped.
            try {
                alertDialog.dismiss();
            } catch (IllegalArgumentException e) {
                if (SimulatorService.instance != null) {
                    SimulatorService.showError("IllegalArgumentException", e);
                }
            }
        }
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            alertDialog.setCancelable(cancelable);
        }
    }

    public void setMax(int max) {
        // Zero becomes 100, so the percentage never divides by zero.
        if (max == 0) {
            max = 100;
        }
        this.max = max;
        // Throws a NullPointerException if show has not run yet, because progressBar is unset.
        this.progressBar.setMax(max);
        updateProgressText();
    }

    public void setMessage(String message) {
        this.message = message;
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            alertDialog.setMessage(message);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Like setMax, this needs the bar created by show. With style 2 the bar is a spinner and
        // no text is updated.
        this.progressBar.setProgress(progress);
        updateProgressText();
    }

    /** Style 1 shows a determinate bar with counters, style 2 an indeterminate spinner. */
    public void show(int style) {
        AlertDialog.Builder builder;
        View view;
        if (style == 1) {
            this.indeterminate = false;
            view = View.inflate(this.context, R.layout.progress_bar_layout, new LinearLayout(this.context));
            this.progressBar = view.findViewById(R.id.progressBar);
            this.ratioTextView = view.findViewById(R.id.ratioTextView);
            this.percentTextView = view.findViewById(R.id.percentTextView);
            this.progressBar.setIndeterminate(false);
            // The counters are filled once here, showing "0/100" and "0%" with the defaults.
            updateProgressText();
        } else if (style == 2) {
            this.indeterminate = true;
            this.progressBar = new ProgressBar(this.context);
            view = this.progressBar;
            this.progressBar.setIndeterminate(true);
        } else {
            // Any style other than 1 or 2 is rejected.
            throw new AssertionError();
        }
        builder = new AlertDialog.Builder(this.context);
        builder.setView(view);
        this.dialog = builder.create();
        PreconditionUtils.check(this.dialog != null);
        // Applies the message and cancel flag stored before show.
        this.dialog.setMessage(this.message);
        this.dialog.setCancelable(this.cancelable);
        try {
            this.dialog.show();
        } catch (WindowManager.BadTokenException e) {
            if (SimulatorService.instance != null) {
                SimulatorService.showError("BadTokenException", e);
            }
        }
    }
}
