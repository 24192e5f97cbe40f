/*
 * Shows the archive file names from the intent as a checkable list sorted without regard to case,
 * and returns the names the user keeps. selectedFiles starts with every name. Each row tap toggles
 * both the row's check mark and that name's membership in the set. OK sends the set back as a list
 * in the set's iteration order, and Cancel returns no list.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SelectArchiveFilesActivity extends Activity {
  public LinearLayout archiveFilesLayout;

  public Set<String> selectedFiles;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.select_archive_files_layout);

    Intent intent = getIntent();
    archiveFilesLayout = findViewById(R.id.archive_files_list);
    ArrayList<String> archiveFiles = intent.getStringArrayListExtra("FileNameList");
    String circuitFileName = intent.getStringExtra("FileName");

    // All archive files are initially selected.
    selectedFiles = new HashSet<>(archiveFiles);
    // Going through the set drops duplicate names before sorting.
    String[] localFiles = selectedFiles.toArray(new String[0]);

    // Sorting in a case-independent manner.
    Arrays.sort(localFiles, new Comparator() {
      public int compare(Object a, Object b) {
        // Comparing upper-cased copies under English rules gives the same order whatever the
        // device locale. For example, "b.txt" sorts after "A.txt".
        return ((String)a).toUpperCase(Locale.ENGLISH)
            .compareTo(((String)b).toUpperCase(Locale.ENGLISH));
      }
    });

    ArrayAdapter<String> adapter = new ArrayAdapter<>(
        this, R.layout.list_item_checked, localFiles);
    for (int i = 0; i < adapter.getCount(); ++i) {
      // Rows are taken straight from the adapter and added to a LinearLayout, so the adapter only
      // builds views and nothing recycles them.
      View row = adapter.getView(i, null, null);
      // A fresh copy to capture the value of row in the anonymous class
      final View rowCopy = row;
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          CheckedTextView checkedTextView = (CheckedTextView)rowCopy;
          String text = checkedTextView.getText().toString();
          // The set follows the row's new checked state, using the row's displayed text as the
          // file name.
          checkedTextView.setChecked(!checkedTextView.isChecked());
          if (checkedTextView.isChecked()) {
            selectedFiles.add(text);
          } else {
            selectedFiles.remove(text);
          }
        }
      });
      archiveFilesLayout.addView(row);
    }

    TextView headingTextView = findViewById(R.id.heading);
    headingTextView.setText(
        "The checked files will be included"
        + " with \"" + circuitFileName + "\" in the archive");

    findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, resultIntent);
        finish();
      }
    });
    findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent resultIntent = new Intent();
        resultIntent.putStringArrayListExtra("FileNameList",
            new ArrayList<String>(selectedFiles));
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
      }
    });
  }
}
