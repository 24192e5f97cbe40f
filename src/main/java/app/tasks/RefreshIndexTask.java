/*
 * Rebuilds a symbol library loader's data on a background thread. run starts a LoadThread, which
 * loads each file reference into new definition and info maps and reports failures per file
 * without stopping. It then installs those maps on the loader, has the loader build its index from
 * the extra names, and replaces the loader's cache with a copy of the existing index. Last, the
 * completion callback is posted through the service handler.
 */
package app.tasks;

import app.drawing.layout.KicadComponent;
import app.util.PreconditionUtils;

import com.taldavan.circuitsafari.FullscreenActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RefreshIndexTask implements Runnable
{
    /**
     * File references to load, read in list order.
     */
    public final List entries;
    /**
     * Its entries are copied into the loader's new cache after loading.
     */
    public final Map existingIndex;
    public final List extraNames;
    public final SymbolLibraryLoader owner;
    /**
     * Run through the service handler after the rebuild finishes.
     */
    public final Runnable onComplete;

    public void run()
    {
        // Returns at once; all loading happens on the new thread.
        new LoadThread().start();
    }

    /** Loads the sources and rebuilds the index. */
    public class LoadThread extends Thread
    {
        public final RefreshIndexTask outer = RefreshIndexTask.this;

            public void run()
            {
                HashMap<String, KicadComponent> components = new HashMap();
                HashMap<String, SymbolLibraryLoader.SymbolDef> symbolDefs = new HashMap();
                HashMap<String, SymbolLibraryLoader.SymbolInfo> symbolInfos = new HashMap();
                Iterator<FileReference> iterator=entries.iterator();
                while(iterator.hasNext())
                {
                    FileReference m = iterator.next();
                    try
                    {
                        // Each source adds its entries into the shared symbolDefs and symbolInfos
                        // maps built by this run.
                        owner.loadSource(m, null, false, symbolDefs, symbolInfos);
                    }
                    catch (FileNotFoundException e)
                    {
                        // FileNotFoundException is caught before IOException, its superclass, so a
                        // missing file gets its own report. In both cases the loop moves on to the
                        // next file.
                        owner.service.handler.post(new FileNotFoundReporter(this, m, e));
                    }
                    catch (IOException e)
                    {
                        owner.service.handler.post(new IoErrorReporter(this, m, e));
                    }
                }

                // The new maps replace the loader's maps only after every source has been tried,
                // and before makeIndex is called.
                RefreshIndexTask.this.owner.symbolInfos = symbolInfos;
                RefreshIndexTask.this.owner.symbolDefs = symbolDefs;
                // components starts empty, so the new cache holds exactly the entries of
                // existingIndex.
                components.putAll(RefreshIndexTask.this.existingIndex);
                RefreshIndexTask.this.owner.makeIndex(RefreshIndexTask.this.extraNames);
                RefreshIndexTask.this.owner.cache = components;
                RefreshIndexTask.this.owner.service.handler.post(new Runnable()
                {
                    public void run()
                    {
                        // Runs on the handler's thread; FullscreenActivity.instance is checked for
                        // null before onComplete runs.
                        PreconditionUtils.checkArgument(FullscreenActivity.instance != null);
                        RefreshIndexTask.this.onComplete.run();
                    }
                });

            }

    }

    public RefreshIndexTask(SymbolLibraryLoader loader, List entries, Map existingIndex, List extraNames, Runnable onComplete)
    {
        owner = loader;
        this.entries = entries;
        this.existingIndex = existingIndex;
        this.extraNames = extraNames;
        this.onComplete = onComplete;
    }
}
