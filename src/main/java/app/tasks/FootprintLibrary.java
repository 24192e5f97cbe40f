/*
 * Builds an index of KiCad footprints, keyed by "library:footprint", by scanning zip archives for
 * ".kicad_mod" entries. loadLibraries walks the given file references and either parses each
 * matching entry into a FootprintInfo through parseFootprintFile or only counts it in
 * skippedCount. With a callback it shows progress in the service's dialog, runs on a background
 * thread and posts the callback to the service handler when done; without one it runs
 * synchronously. The lookup methods fall back to loadDefaultLibrary, which loads only the
 * requested footprint from the bundled zip and extraLibraries.
 */
package app.tasks;

import app.util.PaintUtil;
import app.drawing.layout.KicadComponent;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;

public class FootprintLibrary {
    public Map<String, KicadComponent> parsedFootprints = new HashMap<>();
    public List<String> libraryNames = new ArrayList<>();
    /**
     * Maps "library:footprint" keys to the description, tags and optional source parsed from each
     * footprint file.
     */
    public Map<String, FootprintInfo> libraries = new HashMap<>();
    public Thread loaderThread;
    /**
     * Number of matching footprints counted while parseContent is false; a later call with a
     * callback uses it as the progress dialog's maximum.
     */
    public int skippedCount;
    /**
     * Must be non-null before loadDefaultLibrary runs, because it is passed to addAll.
     */
    public List<FileReference> extraLibraries;
    public SimulatorService app;
    public boolean needsLoading = true;

    public static class FootprintInfo {
        public String description;
        public String tags;
        /**
         * Full file text, kept only when parsing with keepSource; null means only the metadata is
         * indexed.
         */
        public String source;

        public FootprintInfo(String source) {
            this.source = source;
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and takes the second element of the top-level "(descr
     * …)" and "(tags …)" lists; tags are lowercased. When parsing fails, the error is logged and
     * shown, and the footprint is still stored with empty description and tags. The stored entry
     * always replaces any earlier one under the same key.
     */
    public static void parseFootprintFile(FootprintLibrary footprintLibrary, String libraryName, String footprintName, InputStream inputStream, boolean keepSource) {
        String fileContent = TextUtil.readText(inputStream, "UTF-8");
        String source = keepSource ? fileContent : null;
        FootprintInfo footprint = new FootprintInfo(source);
        footprint.description = "";
        footprint.tags = "";
        // Fallback value when parsing fails: it is not a ListExpression, so the scan below is
        // skipped.
        SExpression parsedExpression = new SExpression.SymbolExpression("nil");
        try {
            parsedExpression = new SExpression.SExprParser().parse(fileContent, 6);
        } catch (SExpression.SExprParseException e) {
            SimulatorService.instance.logger.error(e.getMessage(), e);
            SimulatorService.showError(e.getMessage());
        }
        SExpression.SymbolExpression descrSymbol = PaintUtil.symbol("descr");
        SExpression.SymbolExpression tagsSymbol = PaintUtil.symbol("tags");
        if (parsedExpression instanceof SExpression.ListExpression) {
            for (SExpression item : ((SExpression.ListExpression) parsedExpression).items) {
                if (item instanceof SExpression.ListExpression) {
                    SExpression[] items = ((SExpression.ListExpression) item).items;
                    if (items.length >= 2) {
                        // The symbols are compared by reference, so this matches only when the
                        // parser and PaintUtil.symbol return the same symbol instance.
                        if (items[0] == descrSymbol) {
                            footprint.description = items[1].toString();
                        } else if (items[0] == tagsSymbol) {
                            footprint.tags = items[1].toString().toLowerCase(Locale.ENGLISH);
                        }
                    }
                }
            }
        }
        String footprintKey = PaintUtil.concat(libraryName, ":", footprintName);
        FootprintInfo existingFootprint = footprintLibrary.libraries.get(footprintKey);
        // Both branches store the new entry. A redefinition is logged unless there was no entry
        // yet, or the new entry has source and replaces one without source.
        if (existingFootprint == null || (keepSource && existingFootprint.source == null)) {
            footprintLibrary.libraries.put(footprintKey, footprint);
        } else {
            SimulatorService.instance.logger.log(" : Redefinition of " + footprintKey);
            footprintLibrary.libraries.put(footprintKey, footprint);
        }
    }

    /**
     * libraryName is null to load every library, or a "library:footprint" key to load only that
     * library's entries. keepSource and parseContent are passed on to each entry, and runnable
     * selects background loading with progress.
     */
    public final void loadLibraries(List<FileReference> fileReferences, String libraryName, boolean keepSource, boolean parseContent, Runnable runnable) {
        new Exception().printStackTrace();
        if (runnable != null) {
            ProgressDialogHelper progressDialogHelper = this.app.progressDialog;
            if (progressDialogHelper != null) {
                progressDialogHelper.message = "Loading footprint libraries...";
                if (progressDialogHelper.dialog != null) {
                    progressDialogHelper.dialog.setMessage("Loading footprint libraries...");
                }
                // Type 1 is used while parsing and type 2 while only counting. The dialog is
                // reshown only when the type changes, and ProgressUpdateTask posts are made only
                // for type 1.
                int progressType = parseContent ? 1 : 2;
                if (progressType != SimulatorService.instance.progressType) {
                    this.app.progressType = progressType;
                    progressDialogHelper.dismiss();
                    progressDialogHelper.show(progressType);
                }
                progressDialogHelper.setMax(this.app.progressMax = this.skippedCount);
            }
        } else {
            // A call without a callback restarts the count, so a counting pass followed by a
            // parsing pass with a callback gives the dialog its maximum.
            this.skippedCount = 0;
        }
        this.loaderThread = new Thread() {

            @Override
            public void run() {
                // Priority 1 is Thread.MIN_PRIORITY, so background loading yields to the UI
                // thread.
                FootprintLibrary.this.loaderThread.setPriority(1);
                int footprintCount = 0;
                for (FileReference fileReference : fileReferences) {
                    ProgressDialogHelper progressDialogHelper2;
                    String actualLibraryName = libraryName;
                    FullscreenActivity.ZipFootprintReader zipReader;
                    try {
                        InputStream inputStream = fileReference.openStream(SimulatorService.instance);
                        if (!fileReference.name.toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
                            String actualName = libraryName;
                            if (actualName != null && !fileReference.name.startsWith(actualName)) {
                                inputStream.close();
                                continue;
                            }
                        }
                        // Only ".zip" references are read; every other reference is closed and
                        // skipped.
                        if (!fileReference.name.toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
                            inputStream.close();
                            continue;
                        }
                        // For a key such as "Lib:Part", only entries of library "Lib" are read;
                        // everything before the last colon is kept.
                        if (libraryName != null && libraryName.contains(":")) {
                            actualLibraryName = libraryName.substring(0, libraryName.lastIndexOf(':'));
                        }
                        zipReader = new FullscreenActivity.ZipFootprintReader(inputStream);
                    }
                    catch (FileNotFoundException e) {
                        FileNotFoundLogger missingLibraryLogger = new FileNotFoundLogger(fileReference, e);
                        SimulatorService.instance.handler.post(missingLibraryLogger);
                        // A file that cannot be opened still counts toward the progress counter,
                        // so the dialog keeps advancing in steps of 100.
                        if (runnable == null || (++footprintCount) % 100 != 0 || (progressDialogHelper2 = FootprintLibrary.this.app.progressDialog) == null) continue;
                        progressDialogHelper2.setProgress(footprintCount);
                        continue;
                    }
                    catch (IOException e) {
                        ReadErrorLogger readErrorLogger = new ReadErrorLogger(fileReference, e);
                        SimulatorService.instance.handler.post(readErrorLogger);
                        if (runnable == null || (++footprintCount) % 100 != 0 || (progressDialogHelper2 = FootprintLibrary.this.app.progressDialog) == null) continue;
                        progressDialogHelper2.setProgress(footprintCount);
                        continue;
                    }
                    try {
                        while (true) {
                            ZipEntry entry = zipReader.getNextEntry();
                            if (entry == null) {
                                break;
                            }
                            String entryName = entry.getName();
                            // For "a/Lib.pretty/Part.kicad_mod", libraryIndex is 2 and
                            // fileNameIndex is 13. The library segment "Lib.pretty" goes through
                            // stripExtension, and the footprint name below is substring(13, 17),
                            // which is "Part". With at most one slash the two indices are equal
                            // and the library name is "".
                            int fileNameIndex = entryName.lastIndexOf('/') + 1;
                            int libraryIndex = entryName.indexOf('/') + 1;
                            String libraryName2 = libraryIndex == fileNameIndex ? "" : TextUtil.stripExtension(entryName.substring(libraryIndex, fileNameIndex - 1));
                            if (entryName.toLowerCase(Locale.ENGLISH).endsWith(".kicad_mod") && (actualLibraryName == null || actualLibraryName.equals(libraryName2))) {
                                if (parseContent) {
                                    // The footprint name is the file name without ".kicad_mod" (10 characters)
                                    FootprintLibrary.parseFootprintFile(FootprintLibrary.this, libraryName2, entryName.substring(fileNameIndex, entryName.length() - 10), zipReader, keepSource);
                                } else {
                                    // While counting only, the entry's content is not read.
                                    FootprintLibrary.this.skippedCount++;
                                }
                                if (runnable != null) {
                                    footprintCount++;
                                    // Only every 100th footprint posts a progress update to the
                                    // handler, so the UI thread is not flooded with updates.
                                    if (footprintCount % 100 == 0) {
                                        progressDialogHelper2 = FootprintLibrary.this.app.progressDialog;
                                        if (progressDialogHelper2 != null) {
                                            SimulatorService service = SimulatorService.instance;
                                            if (service.progressType == 1) {
                                                ProgressUpdateTask progressUpdateTask = new ProgressUpdateTask(progressDialogHelper2, footprintCount);
                                                service.handler.post(progressUpdateTask);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        zipReader.closeStream();
                    }
                    catch (IOException e) {
                        // When a read fails partway through an archive, the entries already
                        // indexed stay in the map, and the reader is still closed.
                        ReadErrorLogger2 zipReadErrorLogger = new ReadErrorLogger2(fileReference, e);
                        SimulatorService.instance.handler.post(zipReadErrorLogger);
                        try {
                            zipReader.closeStream();
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Runs after every reference has been processed, including those that failed, so
                // the caller's callback always fires once.
                if (runnable != null) {
                    Runnable runnable3 = new Runnable() {

                        @Override
                        public void run() {
                            runnable.run();
                        }
                    };
                    SimulatorService.instance.handler.post(runnable3);
                }
            }
        };
        // Without a callback the libraries are loaded on the calling thread
        if (runnable == null) {
            this.loaderThread.run();
        } else {
            this.loaderThread.start();
        }
    }

    public FootprintLibrary(SimulatorService simulatorService) {
        this.app = simulatorService;
    }

    /**
     * Loads again when the entry is missing or has no source, so callers get the full text
     * whenever the bundled or extra libraries contain it.
     */
    public FootprintInfo findLibrary(String footprintName) {
        FootprintInfo info = this.libraries.get(footprintName);
        if (info == null || info.source == null) {
            this.loadDefaultLibrary(footprintName);
            info = this.libraries.get(footprintName);
        }
        return info;
    }

    /**
     * True both for unknown keys and for footprints indexed without their source.
     */
    public boolean isMissing(String footprintName) {
        FootprintInfo info = this.libraries.get(footprintName);
        return info == null || info.source == null;
    }

    /**
     * Unlike findLibrary, an entry without source is returned as it is, with no reload.
     */
    public FootprintInfo getLibrary(String footprintName) {
        FootprintInfo info = this.libraries.get(footprintName);
        if (info == null) {
            this.loadDefaultLibrary(footprintName);
            info = this.libraries.get(footprintName);
        }
        return info;
    }

    /**
     * Loads synchronously with source kept, restricted by the key to the footprint's library; the
     * bundled zip comes first, so an extra library that defines the same key replaces it.
     */
    public final void loadDefaultLibrary(String footprintName) {
        List<FileReference> fileReferences = new ArrayList<>(Arrays.asList(new FileReference(null, "local-kicad-footprints.zip")));
        fileReferences.addAll(this.extraLibraries);
        this.loadLibraries(fileReferences, footprintName, true, true, null);
    }

    /**
     * Clears all indexes and sets needsLoading to true.
     */
    public void reset() {
        this.parsedFootprints.clear();
        this.libraries.clear();
        this.libraryNames.clear();
        this.needsLoading = true;
    }
}
