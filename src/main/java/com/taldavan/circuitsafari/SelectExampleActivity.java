/*
 * Lets the user choose an example circuit from an assets directory and returns its file name and
 * that directory. Descriptions come from an assets CSV file; when that file is absent, they are
 * built by reading each .lcs file in two asset directories and written as a CSV into the app's
 * files directory. The directory listing is sorted case-insensitively and filtered by the
 * requested MIME types. filterFiles then rebuilds the list adapter from the search box text at
 * start-up and after every edit. OK returns selectedFileName as it stands, a field this class
 * reads but never assigns.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tasks.ExampleListAdapter;
import app.tasks.ExampleSelectionListener;
import app.tasks.TextUtil;
import app.circuit.view.SingleChoiceAdapter;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.ICSVParser;
import com.opencsv.RFC4180Parser;
import com.opencsv.RFC4180ParserBuilder;
import com.opencsv.enums.CSVReaderNullFieldIndicator;
import com.opencsv.exceptions.CsvValidationException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SelectExampleActivity extends Activity {
  /**
   * Replaced with a new list on each filterFiles call; it holds the files currently shown.
   */
  public List<String> filteredFiles;
  /** Relative path designating the directory containing examples. */
  public String directory;
  /** Names of example circuits physically located in this directory. */
  public String[] files;
  public String selectedFileName;
  public static final int DEFAULT_POSITION = 0;
  /**
   * Maps a file name to its description text; an empty string means the file has no description.
   */
  public Map<String, String> descriptions;
  public RecyclerView fileList;
  /**
   * A one-shot flag: it is cleared on the first focus gain, so the keyboard is hidden only that
   * first time.
   */
  public boolean hideKeyboardOnFocus;
  public View.OnFocusChangeListener searchFocusListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
      if (hasFocus) {
        if (hideKeyboardOnFocus) {
          hideKeyboardOnFocus = false;
          // The hide is posted to the main looper rather than called inline, so it runs after the
          // current focus dispatch has finished.
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              InputMethodManager imm =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
          });
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.select_example_layout);
    // Hide the keyboard the first time the search box gains focus.
    hideKeyboardOnFocus = true;
    findViewById(R.id.file_search_box).setOnFocusChangeListener(searchFocusListener);
    Intent intent = getIntent();
    List<String> mimeTypes = intent.getStringArrayListExtra("MimeTypes");
    directory = intent.getStringExtra("Directory");

    Map<String, String> descriptions = new HashMap<String, String>();
    // An RFC 4180 parser with double quotes and commas. NEITHER makes empty fields come back as
    // empty strings rather than null.
    RFC4180Parser settings = new RFC4180ParserBuilder()
      .withQuoteChar('"').withSeparator(',').withFieldAsNull(CSVReaderNullFieldIndicator.NEITHER).build();
    try {
      BufferedReader reader = new BufferedReader(
        new InputStreamReader(getAssets().open("example descriptions.csv"), "UTF-8"));
      Locale locale = Locale.getDefault();
      ICSVParser parser = settings;
      CSVReader csvReader = new CSVReaderBuilder(
        reader).withCSVParser(parser).withErrorLocale(locale).build();
      String[] descriptionParts = null;
      while ((descriptionParts = csvReader.readNext()) != null) {
        String description = "";
        // A one-field row such as "foo.lcs" maps to an empty description. With "foo.lcs,Blinks an
        // LED" the second field becomes the description, and any further fields are ignored.
        if (descriptionParts.length != 1) {
          description = descriptionParts[1];
        }
        descriptions.put(descriptionParts[0], description);
      }
      csvReader.close();
    } catch (FileNotFoundException exc) {
      // Only a missing assets CSV leads here. A name found in both directories keeps the
      // description from "example subcircuits", since the later put overwrites the earlier one.
      loadDescriptions("examples", descriptions);
      loadDescriptions("example subcircuits", descriptions);
      // Save the descriptions to the files directory.
      try {
        PrintStream out =
          new PrintStream(new FileOutputStream(getFilesDir() + "/example descriptions.csv"));
        for (Map.Entry<String, String> example : descriptions.entrySet()) {
          String line = "";
          String filename = example.getKey();
          // A field that contains a comma is wrapped in double quotes, so "a,b.lcs" is written as
          // "a,b.lcs" inside quotes and reads back as one field.
          if (filename.contains(",")) {
            filename = '"' + example.getKey() + '"';
          }
          line += filename + ",";
          String description = example.getValue();
          if (description.contains(",")) {
            description = '"' + example.getValue() + '"';
          }
          line += description;
          out.println(line);
        }
        out.close();
      } catch (IOException exc2) {
        // Failed to write the descriptions file.
        throw new AssertionError();
      }
    } catch (IOException exc) {
      throw new AssertionError();
    } catch (CsvValidationException e) {
      throw new AssertionError();
    }
    this.descriptions = descriptions;

    try {
      this.files = getAssets().list(directory);
    } catch (IOException exc) {
      throw new AssertionError();
    }
    // Both names are uppercased with the English locale before TextUtil.compareNatural, so letter
    // case never changes the order.
    Arrays.sort(files, new Comparator<Object>() {
      @Override
      public int compare(Object a, Object b) {
        String aName = ((String)a).toUpperCase(Locale.ENGLISH);
        String bName = ((String)b).toUpperCase(Locale.ENGLISH);
        return TextUtil.compareNatural(aName, bName);
      }
    });
    // MIME filter: .lcs files are kept only when the list is empty or contains
    // "application/vnd.taldavan.circuit+zip". Other files are kept only when the list is empty or
    // lacks that type. An empty list keeps everything.
    List<String> sortedFiles = new ArrayList<String>();
    for (String file : files) {
      if ((mimeTypes.isEmpty() || !mimeTypes.contains("application/vnd.taldavan.circuit+zip")) &&
          !file.toLowerCase(Locale.ENGLISH).endsWith(".lcs")) {
        // Files that pass the filter are added in sorted order, so files stays sorted once it is
        // replaced below.
        sortedFiles.add(file);
        continue;
      }
      if ((mimeTypes.isEmpty() || mimeTypes.contains("application/vnd.taldavan.circuit+zip")) &&
          file.toLowerCase(Locale.ENGLISH).endsWith(".lcs")) {
        sortedFiles.add(file);
      }
    }
    // From here on, files holds only the names that passed the MIME filter, and filterFiles
    // searches this reduced array.
    this.files = sortedFiles.toArray(new String[0]);
    // fileList must be set before the first filterFiles call, because that call installs the
    // adapter on it.
    fileList = (RecyclerView)findViewById(R.id.file_list);
    filterFiles();
    ((EditText)findViewById(R.id.file_search_box)).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void afterTextChanged(Editable s) {
        filterFiles();
      }
    });
    fileList = (RecyclerView)findViewById(R.id.file_list);
    findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        // The result is null when selectedFileName was never set.
        String filename = SelectExampleActivity.this.selectedFileName;
        Intent results = new Intent();
        results.putExtra("FileName", filename);
        results.putExtra("Directory", directory);
        setResult(RESULT_OK, results);
        finish();
      }
    });
    findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        Intent results = new Intent();
        // A cancel returns an empty intent along with RESULT_CANCELED.
        setResult(RESULT_CANCELED, results);
        finish();
      }
    });
  }

  /**
   * Every listed name gets an entry. Names not ending in ".lcs", including subdirectory names, map
   * to an empty string, while .lcs files get the text returned by SimulatorService.readFrameText.
   * Any read failure is turned into an AssertionError.
   */
  public final void loadDescriptions(String directory, Map<String, String> descriptions) {
    // Reads the description of each circuit in an assets directory into the map.
    try {
      for (String filename : getAssets().list(directory)) {
        String description = "";
        if (filename.toLowerCase(Locale.ENGLISH).endsWith(".lcs")) {
          String filePath = directory + "/" + filename;
          try {
            InputStream in = getAssets().open(filePath);
            description = SimulatorService.readFrameText(in);
          } catch (IOException exc) {
            throw new AssertionError();
          }
        }
        descriptions.put(filename, description);
      }
    } catch (IOException exc) {
      throw new AssertionError();
    }
  }

  public final void filterFiles() {
    filteredFiles = new ArrayList<String>();
    // The search text is lowercased and split on single spaces. An empty box yields the one
    // fragment "", which every string contains, so every file is shown.
    String[] fragments = ((TextView)findViewById(R.id.file_search_box))
      .getText().toString().toLowerCase(Locale.ENGLISH).split(" ");
    for (String file : files) {
      String lowerCaseFile = file.toLowerCase(Locale.ENGLISH);
      // A file without an entry in descriptions is matched by its name alone.
      String descriptionText = descriptions.get(file) == null ? "" : descriptions.get(file).toLowerCase(Locale.ENGLISH);
      boolean selected = true;
      // A file is kept only when every fragment appears in its name or in its description. With
      // "led blink", for example, both words must occur, though not necessarily in the same field.
      // Repeated spaces produce empty fragments, and these always match.
      for (String fragment : fragments) {
        if (!lowerCaseFile.contains(fragment) && !descriptionText.contains(fragment)) {
          selected = false;
        }
      }
      if (selected) {
        filteredFiles.add(file);
      }
    }
    // A new adapter with a new selection listener is built on every call from the current
    // filteredFiles.
    SingleChoiceAdapter adapter = new ExampleListAdapter(this, this, filteredFiles.toArray(new String[0]));
    adapter.callback = new ExampleSelectionListener(this);
    fileList.setAdapter(adapter);
    fileList.requestLayout();
  }
}
