/*
 * Runs the logcat command once and reads its standard output line by line into one string. It
 * shows that string in a scrollable text view and scrolls to the end. The reader is closed and the
 * process destroyed in nested finally blocks, so the process is destroyed even if closing the
 * reader throws. On an IOException, whatever was read before the failure is still shown, along
 * with a short message.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import app.tasks.TextUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows the output of logcat.
 */
public class LogcatActivity extends Activity {
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.log_layout);

    TextView log_textView = findViewById(R.id.log_textView);

    TextUtil.check(SimulatorService.instance != null);

    StringBuilder logcatAsStringBuilder = new StringBuilder();

    try {
      // The -d flag makes logcat print its current buffer and exit, so readLine reaches end of
      // stream instead of waiting for new entries.
      Process process = Runtime.getRuntime().exec(
          new String[]{"logcat", "-d"});

      BufferedReader bufferedReader = new BufferedReader(
          new InputStreamReader(process.getInputStream()),
          4096);
      try {
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
          logcatAsStringBuilder.append(line);
          logcatAsStringBuilder.append("\n");
        }
      } finally {
        try {
          bufferedReader.close();
        } finally {
          process.destroy();
        }
      }
    } catch (IOException e) {
      SimulatorService.showMessage("IOException");
      e.printStackTrace();
    }
    log_textView.setText(logcatAsStringBuilder.toString());

    final ScrollView scrollView = findViewById(R.id.log_scroll_view);
    // Scroll to the bottom of the log.
    scrollView.post(new Runnable() {
      public void run() { scrollView.fullScroll(View.FOCUS_DOWN); }
    });
  }
}
