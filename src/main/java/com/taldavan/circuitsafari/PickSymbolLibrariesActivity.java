/*
 * Lets the user edit an ordered list of symbol library file references passed in the launching
 * intent. The user can select one, delete it, move it up or down, or pick a new file, and OK
 * returns the list. selectedIndex is shared by the buttons and the list. It may equal the list
 * size, which means no row is checked. refreshList rebuilds every row from libraries and rechecks
 * that index. Picking a file opens the system document picker with request code 1, and its result
 * is handed to a background task while a progress dialog is shown.
 */
package com.taldavan.circuitsafari;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckedTextView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.tasks.FileReference;
import app.tasks.PersistUriTask;
import app.tasks.ProgressDialogHelper;
import app.tasks.TaskRunner;
import app.util.PreconditionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PickSymbolLibrariesActivity extends AppCompatActivity {
  /**
   * Index of the highlighted row. Any value at or past libraries.size() leaves no row checked.
   */
  public int selectedIndex;
  public ArrayList<FileReference> libraries;

  /**
   * Lowest row index. Move up is refused here because there is no row above it.
   */
  public static final int FIRST_INDEX;

  static {
    FIRST_INDEX = 0;
  }

  public static void launchFilePicker(PickSymbolLibrariesActivity activity) {
    ArrayList<String> allExtensions = new ArrayList<String>();
    allExtensions.addAll(Arrays.asList(FullscreenActivity.symbolLibraryExtensions));
    allExtensions.addAll(Arrays.asList(FullscreenActivity.extraSymbolLibraryExtensions));
    // The picker accepts any MIME type, and request code 1 is the one onActivityResult matches.
    Intent intent = PreconditionUtils.createOpenIntent("*/*");
    activity.startActivityForResult(intent, 1);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    Uri uri;
    switch (requestCode) {
      case 1:
        if (resultCode == Activity.RESULT_OK) {
          uri = resultData.getData();
          PickSymbolLibrariesActivity activity = this;
          // Reading the chosen file's metadata happens off the main thread. TaskRunner runs the
          // task on a new thread together with the progress dialog, which is made non-cancelable
          // before it is shown.
          PersistUriTask getFileReferenceTask = new PersistUriTask(
              activity, uri, resultData);
          ProgressDialogHelper progressDialogHelper =
              new ProgressDialogHelper(activity);
          progressDialogHelper.setMessage("Reading metada of chosen file...");
          progressDialogHelper.show(2);
          progressDialogHelper.setCancelable(false);
          progressDialogHelper.dialog.show();
          new Thread(new TaskRunner(
            activity, getFileReferenceTask,
            progressDialogHelper)).start();
        } else if (resultCode == Activity.RESULT_CANCELED) {
          SimulatorService.showMessage("Pick KiCad library canceled");
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, resultData);
  } // onActivityResult.

  public final void refreshList() {
    List<FileReference> libraryReferences = libraries;
    ListView librariesList = findViewById(R.id.libraries_list);
    // Rows are built fresh on each refresh and kept in this list. The adapter returns them by
    // position instead of recycling, so each row holds its own checked state and background.
    ArrayList<AppCompatCheckedTextView> views =
      new ArrayList<AppCompatCheckedTextView>();
    for (FileReference library : libraryReferences) {
      AppCompatCheckedTextView newView =
          new AppCompatCheckedTextView(this, null) {
            @Override
            public void setChecked(boolean checked) {
              super.setChecked(checked);
              // Highlight the checked item.
              setBackgroundColor(
                  checked ? Color.LTGRAY : Color.WHITE);
            }
          };
      newView.setText(library.name);
      newView.setTextSize(24f);
      newView.setLayoutParams(new AbsListView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      views.add(newView);
    }
    // This guard covers the no-selection case, where the index equals or exceeds the row count.
    if (selectedIndex < views.size()) {
      views.get(selectedIndex).setChecked(true);
    }
    librariesList.setAdapter(
        new ArrayAdapter<FileReference>(this, android.R.layout.simple_list_item_1,
            libraryReferences) {
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            return views.get(position);
          }
        });
    librariesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The previous row is unchecked before the tapped one is checked, so at most one row stays
        // highlighted.
        if (selectedIndex < views.size()) {
          views.get(selectedIndex).setChecked(false);
        }
        selectedIndex = position;
        views.get(position).setChecked(true);
      }
    });
    librariesList.requestLayout();
  }

  public PickSymbolLibrariesActivity() {
    Looper.getMainLooper().getThread();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.pick_symbol_libraries_layout);

    Intent intent = getIntent();
    // The list arrives as parcelable FileReferences under SymbolLibraries. It is edited in place
    // and returned under the same key.
    libraries = intent.getParcelableArrayListExtra("SymbolLibraries");
    String directoryDriveId = (String) (Object) intent.getParcelableExtra("DirectoryDriveId");

    refreshList();

    findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Add moves the selection past the last row before picking, while insert keeps the current
        // selection.
        selectedIndex = libraries.size();
        launchFilePicker(PickSymbolLibrariesActivity.this);
      }
    });
    findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Delete does nothing when no row is selected. Afterwards the index is unchanged, so the
        // row that moved up into that slot becomes selected, or nothing is selected if the last
        // row was removed.
        if (selectedIndex < libraries.size()) {
          libraries.remove(selectedIndex);
          refreshList();
        }
      }
    });
    findViewById(R.id.insert_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        launchFilePicker(PickSymbolLibrariesActivity.this);
      }
    });
    findViewById(R.id.move_up_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // selectedIndex <= libraries.size().
        if (selectedIndex < libraries.size() && selectedIndex > FIRST_INDEX) {
          // Example: with index 2, the item is removed and reinserted at 1, and the index follows
          // it to 1.
          libraries.add(selectedIndex - 1, libraries.remove(selectedIndex));
          selectedIndex--;
          refreshList();
        }
      }
    });
    // Not the same as "move to end"
    findViewById(R.id.move_down_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // This bound stops the last row, and it also fails when nothing is selected or the list is
        // empty. Example: with 3 items, index 1 moves to 2, while index 2 does nothing.
        if (selectedIndex < libraries.size() - 1) {
          libraries.add(selectedIndex + 1, libraries.remove(selectedIndex));
          selectedIndex++;
          refreshList();
        }
      }
    });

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
        // OK returns the edited list under the same key used for the input.
        resultIntent.putParcelableArrayListExtra("SymbolLibraries", libraries);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
      }
    });
  }
}
