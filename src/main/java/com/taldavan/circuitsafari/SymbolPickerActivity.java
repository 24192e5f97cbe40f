/*
 * Activity for browsing schematic symbols or PCB footprints in the libraries held by
 * SimulatorService and returning the chosen name. It offers a search box, a list of libraries, a
 * list of the parts in the chosen library and a canvas preview that can be panned and zoomed.
 * onCreate sizes the lists for the current orientation and reads the intent extras. It then either
 * shows or starts the footprint library load, or calls loadSymbol directly. loadSymbol records the
 * datasheet link and posts UpdateDataSheetTask. While fitPending is set, the canvas rebuilds the
 * part through loadFootprint on its next draw. filterSymbols builds filteredSymbols and
 * libraryNames and then posts the list adapters, with populateSymbols narrowing the entries to
 * libraryFilter. viewStore holds the label, scale and translation shared by drawing, the gestures,
 * the saved state and the OK result.
 */
package com.taldavan.circuitsafari;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.preference.PreferenceManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tasks.CheckedBackgroundView;
import app.tasks.ColorCheckBox;
import app.tasks.FileReference;
import app.tasks.FootprintLibrary;
import app.tasks.ListRefreshTask;
import app.tasks.ProgressDialogHelper;
import app.tasks.RefreshSymbolListTask;
import app.tasks.RescaleSymbolsTask;
import app.tasks.SExpression;
import app.tasks.ShowSymbolPickerTask;
import app.tasks.SortKeysTask;
import app.tasks.SymbolLibraryLoader;
import app.tasks.SymbolNumberFormatter;
import app.tasks.SymbolPickerAdapter;
import app.tasks.TextUtil;
import app.tasks.UpdateDataSheetTask;
import app.drawing.layout.ComponentCanvas;
import app.drawing.layout.KicadComponent;
import app.drawing.layout.PcbLayer;
import app.expr.ParseException;
import app.circuit.view.SingleChoiceAdapter;
import app.circuit.view.TransformState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class SymbolPickerActivity extends AppCompatActivity {
	/** The component currently shown, or null. */
	public KicadComponent footprint;

	/** Renderer for {@link #footprint}. */
	public ComponentCanvas footprintRenderer;

	/** Current view.  <code>scale</code> multiplies the default scale given by {@link #density}. */
	public TransformState viewStore;

	public static final int RESERVED = 0;

	/** Density of pixels. */
	public float density;

	/** User feedback to show while loading a selected symbol. */
	public ProgressDialogHelper progressDialog;

  /**
   * Comes from the "ReferenceDesignator" intent extra and is passed back unchanged in the OK
   * result.
   */
  public ArrayList<String> referenceDesignators = new ArrayList<String>();
	/**
	 * Set by loadSymbol, and overwritten by populateSymbols for each entry it keeps, so afterwards
	 * it holds the last entry's info.
	 */
	public FootprintLibrary.FootprintInfo selectedSymbolInfo;
  public SymbolLibraryLoader.SymbolInfo selectedLibrary;
  /**
   * An empty string means no link; the data sheet button then does nothing.
   */
  public String datasheetUrl = "";
  /**
   * Entries matching the search words across every library; populateSymbols keeps only those of
   * libraryFilter.
   */
  public List<SymbolEntry> filteredSymbols;
  public LinearLayout symbolDetailContainer;
  public View canvasView;
  /**
   * When true, the next onDraw rebuilds the part with loadFootprint, refits the zoom if
   * viewStore.enabled is set, and then clears this flag.
   */
  public boolean fitPending;
  public boolean isFootprint;
  /**
   * Reference size in drawing units used for the default scale and the fit: 500 for symbols or
   * 1000 for footprints before API 28, 100000 from API 28 on.
   */
  public int screenSize;
  /**
   * Library whose parts are listed; while it is null, populateSymbols lists nothing.
   */
  public String libraryFilter;
  public RecyclerView libraryList;
  public RecyclerView symbolList;
  public Thread loadThread;
  /**
   * Sorted, distinct library names of the entries that passed the last search.
   */
  public String[] libraryNames;
  /**
   * Cleared in onDestroy so that late calls to loadSymbol do nothing.
   */
  public boolean isAlive;
  /**
   * Part unit from the "Unit" extra (default 1); it selects the bounds in getBounds and the
   * renderer's activeMode.
   */
  public int unit;
  /**
   * Chooses the footprint grid spacing; persisted as "IsMetric" in the default shared preferences.
   */
  public boolean isMetric;

  /**
   * Stores the datasheet link for symbolName, then posts UpdateDataSheetTask with onLoaded to the
   * service handler. A background thread is started only when the footprint library still lacks
   * the name; otherwise the same run() executes synchronously on the calling thread.
   */
  public final void loadSymbol(final String symbolName, final Runnable onLoaded) {
    if (!isAlive)
      return;
    // True only for a footprint that the library reports as missing; this decides both the
    // progress dialog and whether a real thread is started.
    boolean waitingForFootprints = isFootprint && SimulatorService.instance.footprintLibrary.isMissing(symbolName);
    progressDialog = waitingForFootprints ? new ProgressDialogHelper(this) : null;
    Thread thread = loadThread = new LoaderThread() {
      @Override public void run() {
        loadThread.setPriority(Thread.MIN_PRIORITY);
        // The label is set before any lookup, so loadFootprint and the OK button see the new name
        // even if no info is found.
        viewStore.label = symbolName;
        String datasheetLink = "";
        if (isFootprint) {
          selectedSymbolInfo = SimulatorService.instance.footprintLibrary.findLibrary(symbolName);
          FootprintLibrary.FootprintInfo info = selectedSymbolInfo;
          if (info != null) {
            int startIdx = info.description.toLowerCase(Locale.ENGLISH).indexOf("http://");
            if (startIdx == -1) {
              startIdx = info.description.toLowerCase(Locale.ENGLISH).indexOf("https://");
            }
            if (startIdx != -1) {
              int spaceIdx = info.description.indexOf(" ", startIdx);
              int closeParenIdx = info.description.indexOf(")", startIdx);
              int quoteIdx = info.description.indexOf("\"", startIdx);
              int commaIdx = info.description.indexOf(",", startIdx);
              // An absent delimiter counts as the end of the text, so the minimum picks the
              // nearest one present. For example, with a space at 40, ')' at 35 and no quote or
              // comma, the link ends at 35.
              if (spaceIdx == -1)
                spaceIdx = info.description.length();
              if (closeParenIdx == -1)
                closeParenIdx = info.description.length();
              if (quoteIdx == -1)
                quoteIdx = info.description.length();
              if (commaIdx == -1)
                commaIdx = info.description.length();
              int endIdx = Math.min(Math.min(spaceIdx, closeParenIdx), Math.min(quoteIdx, commaIdx));
              datasheetLink = info.description.substring(startIdx, endIdx);
            }
          }
        } else {
          // For symbols no parsing is done: the link is the info's footprint field as it stands.
          selectedLibrary = SimulatorService.instance.symbolLibrary.symbolInfos.get(symbolName);
          SymbolLibraryLoader.SymbolInfo info = selectedLibrary;
          if (info != null)
            datasheetLink = info.footprint;
        }
        datasheetUrl = datasheetLink;
        // Posted rather than called directly so that the follow-up runs on the handler's thread
        // even when this body runs on loadThread.
        SimulatorService.instance.handler.post(new UpdateDataSheetTask(this, onLoaded));
      }};
    if (waitingForFootprints) {
      // The message is kept on the helper as well as on any dialog that already exists.
      progressDialog.message = "Loading footprint library...";
      AlertDialog dialog = progressDialog.dialog;
      if (dialog != null)
        dialog.setMessage("Loading footprint library...");
      progressDialog.show(2);
      progressDialog.dialog.show();
      loadThread.start();
    } else {
      // run(), not start(): the lookup finishes before loadSymbol returns.
      thread.run();
    }
  }

  /**
   * Puts the part named by viewStore.label into footprint, builds a fresh renderer and draws the
   * part into it at the default scale. footprint stays null when the footprint is still missing,
   * when the label is unknown, or, for footprints, while library.needsLoading is set.
   */
  public static void loadFootprint(SymbolPickerActivity o) {
    KicadComponent component = null;
    // For a footprint still missing from the library, no lookup is made and footprint becomes
    // null.
    if (!o.isFootprint || !SimulatorService.instance.footprintLibrary.isMissing(o.viewStore.label)) {
      if (o.isFootprint) {
        FootprintLibrary library = SimulatorService.instance.footprintLibrary;
        String label = o.viewStore.label;
        if (!library.needsLoading) {
          // Parsed footprints are cached by full label, so each footprint's source is parsed once.
          KicadComponent cached = library.parsedFootprints.get(label);
          if (cached == null) {
            FootprintLibrary.FootprintInfo info = library.findLibrary(label);
            if (info != null) {
              String source = info.source;
              if (source != null) {
                component = new KicadComponent();
                try {
                  component.load(new SExpression.SExprParser().parse(source, Integer.MAX_VALUE));
                } catch (SExpression.SExprParseException | ParseException e) {
                  // The error is reported and execution continues, so the component object is
                  // still cached below.
                  SimulatorService.showError(e.getMessage(), e);
                }
                // Cache the parsed footprint for later lookups.
                library.parsedFootprints.put(label, component);
              }
            }
          } else {
            component = cached;
          }
        }
      } else {
        // Symbols are taken from findPart on every call, without the footprint cache.
        component = SimulatorService.instance.symbolLibrary.findPart(o.viewStore.label);
      }
    }
    o.footprint = component;
    // Each call builds a fresh renderer, discarding the previous drawing; a stroke width of 0
    // draws hairlines in Android.
    Paint paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(0);
    ComponentCanvas renderer = new ComponentCanvas(paint);
    o.footprintRenderer = renderer;
    renderer.strokeWidth = 0;
    renderer.beginStroke();
    // viewStore.rotation holds the default drawing scale that is passed to draw and also sizes the
    // grid in onDraw; it stays 1 when there is no part.
    o.viewStore.rotation = 1.0f;
    if (o.footprint != null) {
      RectF r = o.getBounds();
      // Half of screenSize is divided by the largest absolute bound. For example, with screenSize
      // 500 and a largest bound of 50, the scale is 250 / 50 = 5. The cap is screenSize / 50 in
      // integer arithmetic (10 for 500). All-zero bounds give infinity, which the cap then reduces
      // to 10.
      o.viewStore.rotation = o.screenSize / 2 / Math.max(Math.max(Math.abs(r.left), Math.abs(r.right)), Math.max(Math.abs(r.top), Math.abs(r.bottom)));
      if (o.viewStore.rotation > o.screenSize / 50)
        o.viewStore.rotation = o.screenSize / 50;
      String name = o.viewStore.label;
      // Drops the library prefix, so "lib:R" gives "R"; a label without a colon is used whole.
      int colonIdx = name.lastIndexOf(':');
      if (colonIdx != -1)
        name = o.viewStore.label.substring(colonIdx + 1);
      o.footprint.name = name;
      o.footprintRenderer.activeMode = o.unit;
      o.footprintRenderer.rotated = true;
      o.footprintRenderer.reversed = true;
      Matrix m = new Matrix();
      // Flips the y axis; the copy is made before postRotate, so matrix stays a plain flip.
      m.setScale(1.0f, -1.0f);
      o.footprintRenderer.matrix = new Matrix(m);
      // baseMatrix receives the flip only when the renderer is enabled.
      if (o.footprintRenderer.enabled) o.footprintRenderer.baseMatrix.preConcat(m);
      // A y flip followed by a 180 degree turn gives a net mirror in x for rotatedMatrix.
      m.postRotate(180);
      o.footprintRenderer.rotatedMatrix = m;
      o.footprintRenderer.anchorStart = o.footprint.drawPinNumbers;
      o.footprintRenderer.drawSecondary = o.footprint.drawPinNames;
      // The reference plus "?" (for example "R?") is drawn as the designator, with
      // viewStore.rotation as the scale.
      o.footprint.draw(o.footprintRenderer, o.footprint.reference + "?", o.footprint.name, o.viewStore.rotation, new SymbolNumberFormatter(o));
    }
  }

  /**
   * Keeps the entries of libraryFilter, fills the footprint descriptions and tags, sorts the
   * entries and installs an adapter whose choice loads the symbol.
   */
  public final void populateSymbols(List<SymbolEntry> entries) {
    ArrayList<SymbolEntry> symbols = new ArrayList<SymbolEntry>();
    for (SymbolEntry e : entries) {
      // A null filter matches nothing, so the list shows empty until a library is chosen.
      if (libraryFilter == null || !libraryFilter.equals(e.libraryName))
        continue;
      if (isFootprint) {
        selectedSymbolInfo = SimulatorService.instance.footprintLibrary.getLibrary(e.libraryName + ":" + e.symbolName);
        FootprintLibrary.FootprintInfo info = selectedSymbolInfo;
        e.title = info == null ? "" : info.description;
        e.summary = info == null ? "" : info.tags;
      }
      symbols.add(e);
    }
    // Names are upper-cased before TextUtil.compareNatural so that case does not affect the order.
    // Library names are all equal after the filter, so the symbol name decides.
    Collections.sort(symbols, new Comparator<SymbolEntry>() {
      @Override public int compare(SymbolEntry o1, SymbolEntry o2) {
        int result = TextUtil.compareNatural(o1.libraryName.toUpperCase(Locale.ENGLISH), o2.libraryName.toUpperCase(Locale.ENGLISH));
        if (result != 0)
          return result;
        return TextUtil.compareNatural(o1.symbolName.toUpperCase(Locale.ENGLISH), o2.symbolName.toUpperCase(Locale.ENGLISH));
      }
    });
    // onItemSelected captures this sorted array, so adapter positions map to the sorted order.
    final SymbolEntry[] symbolNames = symbols.toArray(new SymbolEntry[0]);
    symbolList.setAdapter(new ZoomChangeListener(this, symbolNames) {
      @Override public View createView() {
        CheckableLayout checkable = new CheckableLayout(SymbolPickerActivity.this);
        // Three dp of padding are split evenly between the top and bottom of each row.
        int padding = Math.round(dpToPx(3));
        checkable.setPadding(0, padding / 2, 0, padding / 2);
        checkable.setBackgroundColor(Color.DKGRAY);
        checkable.setOrientation(LinearLayout.VERTICAL);
        CheckedTextView nameItem = new CheckedBackgroundView(this, SymbolPickerActivity.this);
        nameItem.setTypeface(Typeface.DEFAULT_BOLD);
        CheckedTextView detailItem = new ColorCheckBox(this, SymbolPickerActivity.this);
        nameItem.setTextSize(18);
        detailItem.setTextSize(18);
        detailItem.setPadding(padding * 3, 0, 0, 0);
        checkable.addView(nameItem);
        checkable.addView(detailItem);
        checkable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return checkable;
      }
      // The first child shows "name: summary" and the second shows the title, matching the order
      // in which createView added them.
      @Override public void bindView(View v, Object item) {
        CheckableLayout checkable = (CheckableLayout) v;
        SymbolEntry e = (SymbolEntry) item;
        ((CheckedTextView) checkable.getChildAt(0)).setText(e.symbolName + ": " + e.summary);
        ((CheckedTextView) checkable.getChildAt(1)).setText(e.title);
      }
      @Override public void onItemSelected(int position) {
        // Position -1 means no choice; otherwise the full "library:name" is loaded.
        if (position != -1)
          loadSymbol(symbolNames[position].libraryName + ":" + symbolNames[position].symbolName, new RescaleSymbolsTask(this));
      }
    });
    symbolList.requestLayout();
  }

  /** The thread of loadSymbol, which looks up the datasheet link; UpdateDataSheetTask finishes on the UI thread. */
  public class LoaderThread extends Thread {
    public final SymbolPickerActivity activity = SymbolPickerActivity.this;
  }

  /** The list of symbols: a choice loads the symbol, and RescaleSymbolsTask keeps the view steady. */
  public abstract class ZoomChangeListener extends SingleChoiceAdapter {
    public final SymbolPickerActivity activity = SymbolPickerActivity.this;

    public ZoomChangeListener(Context context, Object[] items) {
      super(context, items);
    }
  }

  /** Runs once the footprint libraries are loaded: shows the symbol again (ShowSymbolPickerTask). */
  public abstract class RefreshRunnable implements Runnable {
    public final SymbolPickerActivity activity = SymbolPickerActivity.this;
  }

  public static class SymbolEntry {
    public String libraryName;
    public String symbolName;
    public String title;
    public String summary;
    public SymbolEntry(String libraryName, String symbolName, String title, String summary) {
      this.libraryName = libraryName;
      this.symbolName = symbolName;
      this.title = title;
      this.summary = summary;
    }
  }

  /**
   * Row view whose checked state is pushed to every child; each child must implement Checkable, or
   * setChecked throws a ClassCastException.
   */
  public static class CheckableLayout extends LinearLayout implements Checkable {
    public boolean checked;
    public CheckableLayout(Context context) {
      super(context);
    }
    @Override public boolean isChecked() {
      return checked;
    }
    @Override public void setChecked(boolean checked) {
      this.checked = checked;
      for (int i = 0; i < getChildCount(); ++i)
        ((Checkable) getChildAt(i)).setChecked(checked);
    }
    @Override public void toggle() {
      // The field is flipped first, and the new value is then passed to setChecked for the
      // children.
      setChecked(checked = ! checked);
    }
  }

  public final void filterSymbols(final Runnable onLoaded) {
    filteredSymbols = new ArrayList<>();
    // The search text is lower-cased and split on single spaces. An empty box yields one empty
    // word, which every string contains, so all names pass.
    String filter = ((TextView) findViewById(R.id.symbol_search_box)).getText().toString().toLowerCase(Locale.ENGLISH);
    String[] filterWords = filter.split(" ");
    Paint textPaint = new Paint();
    textPaint.setTextSize(dpToPx(18));
    HashSet<String> libraryNames = new HashSet<>();
    List<String> symbolNames = isFootprint ? SimulatorService.instance.footprintLibrary.libraryNames : SimulatorService.instance.symbolLibrary.names;
    // A library with no name list is treated as empty.
    if (symbolNames == null)
      symbolNames = new ArrayList<>();
    for (String name : symbolNames) {
      int split = name.lastIndexOf(':');
      // Every name must have the form "library:part"; a name without a colon throws.
      if (split == -1)
        throw new AssertionError();
      // The split is at the last colon, so "a:b:c" gives library "a:b" and part "c".
      String library = name.substring(0, split);
      String shortName = name.substring(split + 1);
      String title;
      String summary;
      if (isFootprint) {
        FootprintLibrary.FootprintInfo footprintInfo = SimulatorService.instance.footprintLibrary.getLibrary(name);
        title = footprintInfo == null ? "" : footprintInfo.description;
        summary = footprintInfo == null ? "" : footprintInfo.tags;
      } else {
        SymbolLibraryLoader.SymbolInfo libraryInfo = SimulatorService.instance.symbolLibrary.symbolInfos.get(name);
        title = libraryInfo == null ? "" : libraryInfo.description;
        summary = libraryInfo == null ? "" : libraryInfo.keywords;
      }
      String title2 = title.toLowerCase(Locale.ENGLISH);
      String shortName2 = shortName.toLowerCase(Locale.ENGLISH);
      boolean pass = true;
      // Each word must appear in the short name, title or summary. For example, "op amp" needs
      // both "op" and "amp". The name and title are matched lower-cased, while the summary is
      // matched as stored.
      for (String word : filterWords)
        pass &= shortName2.contains(word) || title2.contains(word) || summary.contains(word);
      if (! pass)
        continue;
      libraryNames.add(library);
      filteredSymbols.add(new SymbolEntry(library, shortName, title, summary));
    }
    // The HashSet removes duplicate library names before sorting.
    this.libraryNames = libraryNames.toArray(new String[0]);
    Arrays.sort(this.libraryNames, new Comparator<String>() {
      @Override public int compare(String o1, String o2) {
        return TextUtil.compareNatural(o1.toUpperCase(Locale.ENGLISH), o2.toUpperCase(Locale.ENGLISH));
      }
    });
    // The list changes are posted to the service handler, with onLoaded running before the
    // adapters are replaced.
    SimulatorService.instance.handler.post(new Runnable() { @Override public void run() {
      onLoaded.run();
      libraryList.setAdapter(new SymbolPickerAdapter(SymbolPickerActivity.this, SymbolPickerActivity.this, SymbolPickerActivity.this.libraryNames));
      populateSymbols(filteredSymbols);
      libraryList.requestLayout();
    }});
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isAlive = true;
    Intent intent = getIntent();
    // A restored viewStore keeps the label, scale and translation across recreation, such as after
    // rotation.
    if (savedInstanceState != null) {
      viewStore = savedInstanceState.getParcelable("SymbolPickerViewStore");
    } else {
      viewStore = new TransformState();
      viewStore.label = intent.getStringExtra("SelectedSymbol");
    }
    int height = FullscreenActivity.getScreenHeight(this);
    int width = FullscreenActivity.getScreenWidth(this);
    density = getResources().getDisplayMetrics().density;
    int orientation = getResources().getConfiguration().orientation;
    // 41 dp are reserved and taken from the width shared by the lists and the canvas.
    int largeSpace = Math.round(dpToPx(41));
    switch (orientation) { case Configuration.ORIENTATION_PORTRAIT:
      setContentView(R.layout.portrait_symbol_picker_layout);
      libraryList = (RecyclerView) findViewById(R.id.library_list);
      symbolList = (RecyclerView) findViewById(R.id.symbol_list);
      View recyclers = findViewById(R.id.recyclers);
      symbolDetailContainer = (LinearLayout) findViewById(R.id.symbol_detail_container);
      // Portrait example: a width of 1080 with largeSpace 108 gives 972, split into 292 for
      // libraries and 680 for symbols; the lists take 40% of the screen height.
      double available = width - largeSpace;
      int libraryListWidth = (int) Math.round(0.3 * available);
      int symbolListWidth = (int) Math.round(available * 0.7);
      int recyclerHeight = (int) Math.round(height * 0.4);
      recyclers.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, recyclerHeight));
      libraryList.setLayoutParams(new LinearLayout.LayoutParams(libraryListWidth, LinearLayout.LayoutParams.MATCH_PARENT));
      symbolList.setLayoutParams(new LinearLayout.LayoutParams(symbolListWidth, LinearLayout.LayoutParams.MATCH_PARENT));
      break;
    case Configuration.ORIENTATION_LANDSCAPE:
      setContentView(R.layout.landscape_symbol_picker_layout);
      libraryList = (RecyclerView) findViewById(R.id.library_list);
      symbolList = (RecyclerView) findViewById(R.id.symbol_list);
      symbolDetailContainer = (LinearLayout) findViewById(R.id.symbol_detail_container);
      // Landscape: libraries get 20% of the width and symbols 40%, and the canvas gets the rest
      // minus largeSpace. For example, with width 2000 and largeSpace 108 the split is 400, 800
      // and 692.
      libraryListWidth = (int) Math.round(0.2 * width);
      symbolListWidth = (int) Math.round(width * 0.4);
      libraryList.setLayoutParams(new LinearLayout.LayoutParams(libraryListWidth, LinearLayout.LayoutParams.MATCH_PARENT));
      symbolList.setLayoutParams(new LinearLayout.LayoutParams(symbolListWidth, LinearLayout.LayoutParams.MATCH_PARENT));
      symbolDetailContainer.setLayoutParams(new LinearLayout.LayoutParams(width - libraryListWidth - symbolListWidth - largeSpace, LinearLayout.LayoutParams.MATCH_PARENT));
      break;
    // Orientations other than portrait and landscape throw.
    default: throw new AssertionError();
    }
    isFootprint = intent.getBooleanExtra("IsFootprint", false);
    screenSize = Build.VERSION.SDK_INT < 28 ? (isFootprint ? 1000 : 500) : 100000;
    referenceDesignators = intent.getStringArrayListExtra("ReferenceDesignator");
    unit = intent.getIntExtra("Unit", 1);
    // Makes the first draw load the part and fit it to the view.
    fitPending = true;
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    isMetric = sharedPref.getBoolean("IsMetric", false);
    if (isFootprint) {
      ((Button) findViewById(R.id.metric_button)).setText(isMetric ? "METRIC" : "ENGLISH");
      findViewById(R.id.metric_button).setVisibility(isFootprint ? View.VISIBLE : View.INVISIBLE);
      isMetric = sharedPref.getBoolean("IsMetric", false);
      ((Button) findViewById(R.id.metric_button)).setText(isMetric ? "METRIC" : "ENGLISH");
    }
    // Toggling redraws the grid and saves the choice synchronously with commit.
    findViewById(R.id.metric_button).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      isMetric = ! isMetric;
      ((Button) v).setText(isMetric ? "METRIC" : "ENGLISH");
      canvasView.invalidate();
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SymbolPickerActivity.this).edit();
      editor.putBoolean("IsMetric", isMetric);
      editor.commit();
    }});
    findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      Intent intent = new Intent();
      setResult(RESULT_CANCELED, intent);
      finish();
    }});
    findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      // No symbol selected yet.
      if (viewStore.label == null)
        return;
      // Returns the designators unchanged together with the full "library:name" label.
      Intent intent = new Intent();
      intent.putStringArrayListExtra("ReferenceDesignator", referenceDesignators);
      intent.putExtra("SymbolName", viewStore.label);
      setResult(RESULT_OK, intent);
      finish();
    }});
    findViewById(R.id.data_sheet_button).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      if (! datasheetUrl.isEmpty()) {
        String doc = datasheetUrl;
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(doc));
        startActivity(web);
      }
    }});
    ((EditText) findViewById(R.id.symbol_search_box)).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      // Every edit refilters the lists; the callback passed has nothing to do.
      @Override public void afterTextChanged(Editable s) {
        filterSymbols(new Runnable() { @Override public void run() {} });
      }
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    });
    canvasView = new View(this) {
      @Override public void onDraw(Canvas canvas) {
        // Only the first draw after fitPending is set rebuilds the part; later draws reuse
        // footprintRenderer.
        if (fitPending) {
          SymbolPickerActivity.loadFootprint(SymbolPickerActivity.this);
          if (viewStore.enabled) {
            float factor;
            if (footprint != null) {
              RectF bounds = getBounds();
              float boundsWidth = Math.max(Math.abs(bounds.right), Math.abs(bounds.left)) * 2;
              float boundsHeight = Math.max(Math.abs(bounds.top), Math.abs(bounds.bottom)) * 2;
              // Fit the larger relative dimension of the symbol to the view.
              factor = (float) (boundsWidth / canvasView.getWidth() > boundsHeight / canvasView.getHeight()
                  ? canvasView.getWidth() : canvasView.getHeight()) / screenSize;
            } else {
              factor = 1;
            }
            // 90% of the fit leaves a margin; the translation puts the drawing origin at the
            // view's center.
            final float zoom = factor * 0.9f;
            setZoom(zoom);
            viewStore.translationX = canvasView.getWidth() / zoom / 2;
            viewStore.translationY = canvasView.getHeight() / zoom / 2;
            // Clearing enabled means later reloads keep the user's pan and zoom.
            viewStore.enabled = false;
          }
          fitPending = false;
        }
        // Scaling first makes the translation apply in drawing units.
        canvas.scale(getScale(), getScale());
        canvas.translate(viewStore.translationX, viewStore.translationY);
        Paint majorPaint = new Paint();
        majorPaint.setAntiAlias(true);
        majorPaint.setStyle(Paint.Style.STROKE);
        majorPaint.setStrokeWidth(4);
        majorPaint.setColor(isFootprint ? Color.DKGRAY : Color.LTGRAY);
        Paint minorPaint = majorPaint;
        // This works out to 1.5 / viewStore.scale drawing units, which is 1.5 dp on screen at any
        // zoom; major lines are 1.75 times that, about 2.6 dp.
        float minLineWidth = minorPaint.getStrokeWidth() * 0.75f / 4.0f / getScale() * density * 2.0f;
        float majorLineWidth = minLineWidth * 1.75f;
        // The visible rectangle expressed in drawing units.
        float left = -viewStore.translationX;
        float right = canvasView.getWidth() / getScale() - viewStore.translationX;
        float top = -viewStore.translationY;
        float bottom = canvasView.getHeight() / getScale() - viewStore.translationY;
        // For example, rotation 10 gives 200; footprints use 40 in metric or 50.8 otherwise.
        float gridSize = viewStore.rotation * 20;
        if (isFootprint)
          gridSize *= isMetric ? 0.2 : 0.254;
        // Every tenth grid line is drawn thicker.
        for (float x = (float) Math.ceil(left / gridSize) * gridSize; x <= right; x += gridSize) {
          float half = gridSize / 2;
          // (|x| + g/2) mod 10g − g/2 is near zero only when x is a multiple of 10g, and the g/4
          // tolerance absorbs float drift. With g = 10, x = 100 gives 0, a major line, while x =
          // 30 gives 30, a minor line.
          minorPaint.setStrokeWidth(Math.abs((Math.abs(x) + half) % (10 * gridSize) - half) < gridSize / 4 ? majorLineWidth : minLineWidth);
          canvas.drawLine(x, top, x, bottom, minorPaint);
        }
        for (float y = (float) Math.ceil(top / gridSize) * gridSize; y <= bottom; y += gridSize) {
          float half = gridSize / 2;
          minorPaint.setStrokeWidth(Math.abs((Math.abs(y) + half) % (gridSize * 10) - half) < gridSize / 4 ? majorLineWidth : minLineWidth);
          canvas.drawLine(left, y, right, y, minorPaint);
        }
        if (isFootprint) {
          // Layers are painted in this order, so later ones (copper, drill, part) appear on top of
          // earlier ones.
          footprintRenderer.drawLayer(canvas, PcbLayer.B_CrtYd, Color.GRAY, 0.2f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.B_SilkS, Color.rgb(0x80, 0x00, 0x80), 0.2f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.B_Fab, Color.BLUE, 0.4f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.F_CrtYd, Color.WHITE, 0.2f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.F_SilkS, Color.rgb(0x00, 0x80, 0x80), 0.4f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.Cmts_User, Color.BLUE, 0.4f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.Dwgs_User, Color.WHITE, 0.4f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.F_Fab, Color.GRAY, 0.2f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.Edge_Cuts, Color.YELLOW, 0.2f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.B_Mask, Color.YELLOW, 0.2f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.B_Cu, Color.GREEN, 0.2f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.F_Mask, Color.rgb(0x80, 0x00, 0x80), 0.2f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.SMD_PAD, Color.RED, 0.2f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.F_Cu, Color.rgb(0xff, 0xd7, 0x00), 0.2f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.drill, Color.BLACK, 0.2f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.F_Adhes, Color.rgb(0x80, 0x00, 0x80), 0.2f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.PART_LAYER, Color.WHITE, 0.2f, false);
        } else {
          // For symbols, the stroke width grows with the default scale.
          footprintRenderer.drawLayer(canvas, PcbLayer.PART_LAYER, Color.BLACK, viewStore.rotation * 4f, false);
          footprintRenderer.drawLayer(canvas, PcbLayer.SIMULATION_LAYER, Color.BLACK, viewStore.rotation * 4f, false);
        }
    }};
    canvasView.setOnTouchListener(new View.OnTouchListener() {
      public GestureDetectorCompat gestureDetector = new GestureDetectorCompat(SymbolPickerActivity.this, new GestureDetector.OnGestureListener() {
        @Override public boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent, float distanceX, float distanceY) {
          PointF prev = new PointF(downEvent.getX() / getScale() - viewStore.translationX, downEvent.getY() / getScale() - viewStore.translationY);
          PointF p = new PointF(currentEvent.getX() / getScale() - viewStore.translationX, currentEvent.getY() / getScale() - viewStore.translationY);
          // Screen pixels are divided by the scale to give drawing units; subtracting them makes
          // the content follow the finger.
          float deltaX = distanceX / getScale();
          float deltaY = distanceY / getScale();
          viewStore.translationX -= deltaX;
          viewStore.translationY -= deltaY;
          canvasView.invalidate();
          return true;
        }

        @Override public boolean onDown(MotionEvent event) {
          return false;
        }

        @Override public boolean onFling(MotionEvent downEvent, MotionEvent currentEvent, float velocityX, float velocityY) {
          return false;
        }

        @Override public void onLongPress(MotionEvent event) {}

        @Override public void onShowPress(MotionEvent event) {}

        @Override public boolean onSingleTapUp(MotionEvent event) {
          return false;
        }
      });
      public ScaleGestureDetector scaleDetector = new ScaleGestureDetector(SymbolPickerActivity.this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
          // Pinch zoom keeps the gesture focus fixed on screen.
          SymbolPickerActivity.zoomAt(SymbolPickerActivity.this, detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
          return true;
        }
      });
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        // Both detectors see every event, and returning true keeps the gesture stream coming to
        // this view.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

        return true;
      }
    });
    canvasView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
      @Override public boolean onGenericMotion(View v, MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
          if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            float amount = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            // A wheel step of 1 multiplies the scale by e^0.1 ≈ 1.105 and a step of −1 by ≈ 0.905,
            // so equal up and down steps cancel.
            SymbolPickerActivity.zoomAt(SymbolPickerActivity.this, event.getX(), event.getY(), (float) Math.exp(amount / 10f));
            return true;
          }
        }
        return false;
      }
    });
    if (isFootprint)
      canvasView.setBackgroundColor(Color.BLACK);
    canvasView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    symbolDetailContainer.addView(canvasView);
    app.util.PreconditionUtils.checkArgument(SimulatorService.instance != null);
    SimulatorService service = SimulatorService.instance;
    // If a load is already running, this dialog mirrors the service's progress type and maximum
    // and is registered so that the load can update and dismiss it.
    if (service.loadingLibraries) {
      ProgressDialogHelper libraryDialog = new ProgressDialogHelper(this);
      libraryDialog.message = "Loading footprint libraries...";
      AlertDialog dialog = libraryDialog.dialog;
      if (dialog != null)
        dialog.setMessage("Loading footprint libraries...");
      libraryDialog.show(SimulatorService.instance.progressType);
      libraryDialog.setMax(SimulatorService.instance.progressMax);
      SimulatorService.instance.progressDialog = libraryDialog;
      libraryDialog.dialog.show();
    } else if (isFootprint && service.footprintLibrary.needsLoading) {
      // The flag is set before the load starts, so another picker opened meanwhile takes the first
      // branch instead of starting a second load.
      service.loadingLibraries = true;
      ProgressDialogHelper libraryDialog = new ProgressDialogHelper(this);
      libraryDialog.message = "Loading footprint libraries...";
      AlertDialog dialog = libraryDialog.dialog;
      if (dialog != null)
        dialog.setMessage("Loading footprint libraries...");
      SimulatorService.instance.progressType = 2;
      libraryDialog.show(2);
      SimulatorService.instance.progressDialog = libraryDialog;
      libraryDialog.dialog.show();
      FootprintLibrary fl = SimulatorService.instance.footprintLibrary;
      // Runs when loading ends: it dismisses whichever dialog is registered, clears the flag and
      // reloads the current label with ShowSymbolPickerTask.
      Runnable finishRunnable = new RefreshRunnable() {
        @Override
        public void run() {
          ProgressDialogHelper shownDialog = SimulatorService.instance.progressDialog;
          if (shownDialog != null) {
            shownDialog.dismiss();
            SimulatorService.instance.progressDialog = null;
          }
          SimulatorService.instance.loadingLibraries = false;
          SymbolPickerActivity.this.loadSymbol(SymbolPickerActivity.this.viewStore.label, new ShowSymbolPickerTask(this));
        }};
      if (fl.needsLoading) {
        // The bundled zip and any extra libraries are loaded. The callback is a ListRefreshTask
        // that is given a SortKeysTask, which in turn is given finishRunnable.
        ArrayList<FileReference> libraryFileReferences = new ArrayList<FileReference>(Arrays.asList(new FileReference[]{new FileReference(null, "local-kicad-footprints.zip")}));
        Runnable updateHeavysItems = new SortKeysTask(fl, finishRunnable);
        ArrayList<FileReference> finalLibraryFileReferences = new ArrayList<FileReference>(libraryFileReferences);
        finalLibraryFileReferences.addAll(fl.extraLibraries);
        fl.loadLibraries(finalLibraryFileReferences, null, false, false, new ListRefreshTask(fl, finalLibraryFileReferences, updateHeavysItems));
      } else {
        finishRunnable.run();
      }
    } else {
      // With the libraries ready, the symbol is loaded at once and RefreshSymbolListTask follows.
      loadSymbol(viewStore.label, new RefreshSymbolListTask(SymbolPickerActivity.this));
    }
  }

  /** Zooms the current scale by the given amount and projects coordinates (inputX, inputY) to same position on the new scale. */
  public static void zoomAt(SymbolPickerActivity o, final float inputX, final float inputY, float add) {
    // The old scale is read before setZoom changes it.
    final float scale = o.getScale();
    o.setZoom(o.getScale() * add);
    // Solves for the translation that keeps the world point under the cursor fixed. With scale 2
    // going to 4, x = 100 and t = 0: t' = 25 − 50 = −25, and the world point is 50 both before and
    // after.
    final float dx = inputX / o.getScale() + o.viewStore.translationX - inputX / scale;
    final float dy = inputY / o.getScale() + o.viewStore.translationY - inputY / scale;
    o.viewStore.translationX = dx;
    o.viewStore.translationY = dy;
    o.canvasView.invalidate();
  }

  @Override public void onStop() {
    super.onStop();
    SimulatorService service = SimulatorService.instance;
    // Both the shared service dialog and this activity's own dialog are dismissed, and the
    // references are cleared so that finishRunnable does not dismiss them again.
    if (service != null && service.progressDialog != null) {
      service.progressDialog.dismiss();
      service.progressDialog = null;
    }
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /** Effective drawing scale, including the screen density. */
  public float getScale() {
    // viewStore.scale excludes density, so the saved zoom is density-independent; setZoom divides
    // density back out.
    return viewStore.scale * density;
  }

  /** Bounds of the current unit, with the y axis pointing down, in drawing units. */
  public final RectF getBounds() {
    // Requires a non-null footprint and footprintRenderer.
    RectF r = footprint.getUnitBounds(unit);
    // When the part's y axis points up, the rectangle is flipped. For example, (−5, 10, 5, −10)
    // becomes (−5, −10, 5, 10) and is then doubled to (−10, −20, 10, 20).
    if (r.top > r.bottom)
      r = new RectF(r.left, -r.top, r.right, -r.bottom);
    RectF scaled = new RectF(r.left * 4.0f * 0.5f, r.top * 4.0f * 0.5f,
        r.right * 4.0f * 0.5f, r.bottom * 4.0f * 0.5f);
    for (RectF r2 : footprintRenderer.labelBounds) {
    }
    return scaled;
  }

  public void setZoom(float newScale) {
    // The inverse of getScale: for example, newScale 3 at density 1.5 stores 2.
    viewStore.scale = newScale / density;
  }

  @Override
  public void onDestroy() {
    // Cleared before teardown so that a pending finishRunnable or list choice no longer loads
    // anything.
    isAlive = false;
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores viewStore under the key that onCreate reads back.
    outState.putParcelable("SymbolPickerViewStore", viewStore);
  }

  /**
   * Converts dp to pixels using the screen density; for example, 18 dp at density 2 gives 36 px.
   */
  public final float dpToPx(float dp) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
            getResources().getDisplayMetrics());
  }
}
