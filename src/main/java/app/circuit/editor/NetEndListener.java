/*
 * Closes a net by appending the parser's current pin set to the page's connection list. The set is
 * added as is, and NetStartListener gives the next net a new one.
 */
package app.circuit.editor;

import android.sax.EndElementListener;

import java.util.ArrayList;
import java.util.Set;

public class NetEndListener implements EndElementListener {
    public final PageStartListener owner;
    public NetEndListener(PageStartListener pageStartListener) {
        this.owner = pageStartListener;
    }

    @Override public void end() {
        ArrayList arrayList = this.owner.connectionSets;
        Set set = this.owner.parser.pins;

        arrayList.add(set);
    }
}
