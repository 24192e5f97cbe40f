/*
 * Loads symbol library files into two maps keyed "library:NAME": symbol definitions, with or
 * without their full text, and documentation entries. loadSource opens a single file or a zip of
 * libraries and passes each matching library to parseLibrary. loadLibrary runs loadSource over
 * every source with text kept. findPart parses a definition's text into a component when it is
 * first asked for and caches it, loading the text first when only the name was indexed. Problems
 * in a file are posted through the service's handler rather than thrown.
 */
package app.tasks;

import java.util.Collections;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import app.circuit.parts.ElementInterface;
import app.circuit.parts.SubcircuitElement;
import app.drawing.layout.KicadComponent;
import app.drawing.layout.RecordingCanvas;
import app.expr.ParseException;
import app.util.PreconditionUtils;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;

public class SymbolLibraryLoader {

  /**
   * Documentation for one symbol, filled from D, K and F lines; each field stays empty when its
   * line is missing.
   */
  public static class SymbolInfo {
    public String description = "";
    public String keywords = "";
    public String footprint = "";
  }

  /**
   * One symbol definition: the library it came from and its text from DEF to ENDDEF, which is null
   * when the library was scanned without keeping text.
   */
  public static class SymbolDef {
    public SymbolDef(String library, String text) {
      this.library = library;
      this.text = text;
    }
    public String library;
    public String text;
  }

  public SimulatorService service;

  /**
   * Sorted definition keys followed by any extra names, replaced as a whole by makeIndex.
   */
  public List<String> names;
  public List<FileReference> sources;
  /**
   * Parsed components by key; while it is null, findPart returns null for every name.
   */
  public Map<String, KicadComponent> cache;
  public Map<String, SymbolDef> symbolDefs = new HashMap<>();
  public Map<String, SymbolInfo> symbolInfos = new HashMap<>();
  public Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Parses one library stream, with its first line choosing the format: a symbol library, or a
   * documentation library only when keepText is false. Any other header leaves both maps unchanged
   * and posts nothing. When a known format stops on anything other than end of input or an empty
   * line, the library is reported as unrecognized. The readers and the given stream are closed at
   * the end.
   */
  public static void parseLibrary(String library, InputStream in,
      boolean keepText, Map<String, SymbolDef> symDefs,
      Map<String, SymbolInfo> symInfos) {
    boolean didParse = false;
    boolean good = false;
    InputStreamReader isr = new InputStreamReader(in);
    BufferedReader r = new BufferedReader(isr);
    try {
      String line = r.readLine();
      if (line != null) {
        if (line.startsWith("EESchema-LIBRARY")) {
          // Symbol library: a sequence of DEF ... ENDDEF blocks
          didParse = true;
          // Errors leave through this label: a DEF line without a name also leads to the
          // unrecognized report, because line is still set, but input that ends inside a block
          // does not, because line is then null.
          did_parse: {
            do {
              line = r.readLine();
            } while(line != null && line.startsWith("#"));
            while(line != null && line.startsWith("DEF ")) {
              // The symbol name is the second field of the DEF line
              String parts[] = line.split(" +");
              // The DEF line is split on runs of spaces, so "DEF R R 0 0" gives parts[1] = "R".
              if (parts.length <= 1) {
                SimulatorService.instance.handler.post(new SymbolLibraryError(library));
                break did_parse;
              }
              ArrayList<String> names = new ArrayList<String>();
              names.add(parts[1].toUpperCase(Locale.ENGLISH).trim());
              StringBuilder buffer = null;
              if (keepText) {
                buffer = new StringBuilder();
                buffer.append(line);
                buffer.append('\n');
              }
              // Reading continues until the exact line "ENDDEF"; the DEF line is already buffered,
              // and each ALIAS line adds names that share the same SymbolDef.
              while(!"ENDDEF".equals(line)) {
                line = r.readLine();
                if (line == null) {
                  SimulatorService.instance.handler.post(new SymbolLibraryError(library));
                  break did_parse;
                }
                if (line.startsWith("ALIAS ")) {
                  String extraNames[] = line.substring(6).split(" +");
                  names.addAll(Arrays.asList(extraNames));
                }
                if (keepText) {
                  buffer.append(line);
                  buffer.append('\n');
                  while (line != null && line.startsWith("#")) {
                    line = r.readLine();
                  }
                }
              }
              SymbolDef def = new SymbolDef(library, keepText ? buffer.toString() : null);
              for (String name : names) {
                // Library and upper-cased name are joined, so library "device" with alias
                // "r_small" gives the key "device:R_SMALL".
                String key = library + ":" + name.toUpperCase(Locale.ENGLISH);

                SymbolDef dup = symDefs.get(key);
                // When text is kept, a repeated key is logged only if the earlier entry already
                // had text, so filling in text for a library first indexed without it happens
                // silently; the later definition always replaces the earlier one.
                if (dup != null && (!keepText || dup.text != null)) {
                  SimulatorService.instance.logger.addLine(" : Redefinition of " + name + " in " + def.library +
                    ", first defined in " + dup.library);
                }
                symDefs.put(key, def);
              }
              do {
                line = r.readLine();
              } while (line != null && line.startsWith("#"));
            }
          }
          // Parsing counts as good when the block loop stopped at end of input or on an empty
          // line; any other line, such as a stray header, is treated as unrecognized content.
          good = line == null || line.isEmpty();
        } else if (line.startsWith("EESchema-DOCLIB") && !keepText) {
          // Documentation library: $CMP ... $ENDCMP blocks
          didParse = true;
          do {
            line = r.readLine();
          } while (line != null && line.startsWith("#"));
          while (line != null && line.startsWith("$CMP ")) {
            // The component name is everything after "$CMP ", trimmed.
            String name = line.substring(5).trim();
            SymbolInfo info = new SymbolInfo();
            // The first two characters pick the field, so "D Resistor" sets the description to
            // "Resistor"; keywords are lower-cased and the footprint is kept as written.
            while (!line.startsWith("$ENDCMP")) {
              line = r.readLine();
              if (line == null) {
                SimulatorService.instance.handler.post(new SymbolLibraryError(library));
                break;
              }
              String cmd = line.length() < 2 ? "" : line.substring(0, 2);
              switch (cmd) {
                case "D ": info.description = line.substring(2).trim(); break;
                case "K ": info.keywords = line.substring(2).toLowerCase(Locale.ENGLISH); break;
                case "F ": info.footprint = line.substring(2); break;
              }
            }
            symInfos.put(library + ":" + name.toUpperCase(Locale.ENGLISH).trim(), info);
            do {
              line = r.readLine();
            } while (line != null && line.startsWith("#"));
          }
          good = line == null || line.isEmpty();
        }
      }
    } catch (IOException e) {
      throw new AssertionError();
    }
    if (didParse && !good) {
      SimulatorService.instance.handler.post(new UnrecognizedLibraryReporter(library));
    }
    try {
      r.close();
      isr.close();
      in.close();
    } catch (IOException e) {
      throw new AssertionError();
    }
  }

  /**
   * Reads one source and parses the libraries in it that match library, or every library when
   * library is null. A zip entry's library name is the text after its first slash passed through
   * stripExtension; for an entry with no slash, indexOf gives -1 and the whole name is used. A
   * plain file must match its stripped name exactly, and a file that does not match is closed
   * unread.
   */
  public final void loadSource(FileReference ref, String library, boolean keepText,
      Map<String, SymbolDef> symDefs, Map<String, SymbolInfo> symInfos) throws IOException {
    InputStream inStream = ref.openStream(SimulatorService.instance);
    String name = ref.name;

    if (!(name.toLowerCase(Locale.ENGLISH).endsWith(".zip"))) {
      // This prefix test only prefilters non-zip files; the exact name match is checked after
      // stripping. The stream is closed before this returns.
      if (!(library == null || name.startsWith(library))) {
        inStream.close();
        return;
      }
    }
    if (name.toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
      FullscreenActivity.ZipFootprintReader zip = new FullscreenActivity.ZipFootprintReader(inStream);
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        String entryName = entry.getName();
        String lib = TextUtil.stripExtension(entryName.substring(entryName.indexOf('/') + 1));
        if (library == null || library.equals(lib)) {
          parseLibrary(lib, zip, keepText, symDefs, symInfos);
        }
      }
      zip.closeStream();
    } else {
      name = TextUtil.stripExtension(name);
      if (library == null || library.equals(name)) {
        parseLibrary(name, inStream, keepText, symDefs, symInfos);
      } else {
        inStream.close();
      }
    }
  }

  /**
   * Builds a component by drawing a copy of the part into a RecordingCanvas. The first unit's
   * bounds are set to the copy's bounding box, and the name and reference come from the part's
   * type name and the copy's reference designator. The component is registered under a fixed
   * prefix plus the upper-cased type name. Every SubcircuitElement uses the same key, so a later
   * one replaces the map entry and names receives that key again. Part and map must not be null.
   */
  public final void addCircuit(ElementInterface part, Map<String, KicadComponent> map, Collection<String> names) {
    PreconditionUtils.checkArgument(part != null);
    PreconditionUtils.checkCondition(map != null);
    KicadComponent comp = new KicadComponent();
    ElementInterface copy = part.duplicate();
    copy.draw(new RecordingCanvas(comp));
    RectF bounds = copy.getBoundingBox();
    float left = bounds.left;
    float top = bounds.top;
    float right = bounds.right;
    float bottom = bounds.bottom;
    // The first unit bounds entry must already exist; its fields are overwritten in place.
    RectF dest = comp.unitBounds.get(0);
    dest.left = left;
    dest.top = top;
    dest.right = right;
    dest.bottom = bottom;
    comp.name = part.getTypeName();
    comp.reference = copy.getNode().getReferenceDesignator();
    String name = "";
    if (part instanceof SubcircuitElement) {
      name = "CircuitSafari:SUBCIRCUIT";
    } else {
      name = "CircuitSafari:" + part.getTypeName().toUpperCase(Locale.ENGLISH);
    }

    names.add(name);
    map.put(name, comp);
  }

  /**
   * Returns the cached component for a key, or builds it on first use. When the definition has no
   * text, its library is loaded again with text kept and the definition is read again. A library
   * that is missing or cannot be read is logged and gives null. On a parse error the message is
   * shown, but the partly filled component is still cached and returned, so the error is shown
   * only once per key.
   */
  public KicadComponent findPart(String name) {
    if (cache == null) return null;
    KicadComponent part = cache.get(name);
    if (part == null) {
      SymbolDef def = symbolDefs.get(name);
      if (def == null) return null;
      if (def.text == null) {
        try {
          loadLibrary(def.library);
        } catch (FileNotFoundException e) {
          SimulatorService.instance.logger.error(def.library + " not found", e);
          return null;
        } catch (IOException e) {
          SimulatorService.instance.logger.error("IOException loading " + def.library, e);
          return null;
        }
        if ((def = symbolDefs.get(name)).text == null) return null;
      }
      String text = def.text;
      ByteArrayInputStream tin = new ByteArrayInputStream(text.getBytes());
      InputStreamReader isr = new InputStreamReader(tin);
      BufferedReader reader = new BufferedReader(isr);
      part = new KicadComponent();
      try {
        // The buffered text starts with the DEF line, which is read here and passed separately
        // from the reader that holds the rest.
        part.parseComponent(reader, reader.readLine());
      } catch (ParseException e) {
        SimulatorService.showError(e.getMessage(), e);
      } catch (InputMismatchException e) {
        SimulatorService.showError("InputMismatchException", e);
      } catch (IOException e) {
        SimulatorService.showError("IOException", e);
      }
      cache.put(name, part);
    }
    return part;
  }

  /**
   * Rescans every configured source plus one extra local file reference with text kept, so this
   * library's definitions gain their text; documentation files are skipped because keepText is
   * true.
   */
  public final void loadLibrary(String library) throws IOException {
    List<FileReference> fileRefs = Arrays.asList(
      new FileReference(null, "local-kicad.sym")
    );

    List<FileReference> all = new ArrayList<>(sources);
    all.addAll(fileRefs);

    for (FileReference source : all) {
      loadSource(source, library, true, symbolDefs, symbolInfos);
    }
  }

  /**
   * Rebuilds the list of symbol names: every symbol of the libraries in sorted order, then the
   * extra names (the program's own parts).
   */
  public final void makeIndex(List<String> extraNames) {
    // Only keys of symbolDefs are indexed, so entries that exist only in symbolInfos do not
    // appear.
    ArrayList<String> index = new ArrayList<>(symbolDefs.keySet());
    Collections.sort(index);
    if (extraNames != null) {
      index.addAll(extraNames);
    }
    names = index;
  }

  public SymbolLibraryLoader(SimulatorService service) {
    this.service = service;
  }
}
