/*
 * Shows the simulator's in-memory log. It copies every line of the running service's log buffer
 * into one newline-joined string, puts it in a text view and then scrolls that view to its end.
 * The service instance must already exist when the activity is created.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import app.tasks.LogBuffer;
import app.util.PreconditionUtils;

public class LogActivity extends Activity {

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    PreconditionUtils.checkState(SimulatorService.instance != null);
    setContentView(R.layout.log_layout);

    TextView log_textView = findViewById(R.id.log_textView);

    LogBuffer logBuffer = SimulatorService.instance.logger;
    String allLines;
    // The copy is made while holding the buffer's monitor, and the text view is filled only after
    // the lock is released, so the lock is held just for the copy.
    synchronized (logBuffer) {
      // Copy the whole contents of the log and display them.
      StringBuilder allLinesBuilder = new StringBuilder();
      for (String line : logBuffer.lines) {
        allLinesBuilder.append(line);
        allLinesBuilder.append("\n");
      }
      allLines = allLinesBuilder.toString();
    }
    log_textView.setText(allLines);

    // The scroll is posted rather than done at once so that it runs after the view has been laid
    // out with the new text.
    final ScrollView scrollView = findViewById(R.id.log_scroll_view);
    // Scroll to the bottom of the log.
    scrollView.post(new Runnable() {
      public void run() {
        scrollView.fullScroll(View.FOCUS_DOWN);
      }
    });
  }
}
