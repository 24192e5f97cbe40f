/*
 * Opens a net by giving the parser a new empty pin set, which PinEndListener fills until
 * NetEndListener stores it.
 */
package app.circuit.editor;

import android.sax.StartElementListener;

import java.util.HashSet;

import org.xml.sax.Attributes;

public class NetStartListener implements StartElementListener {
    public final PageStartListener owner;
    public NetStartListener(PageStartListener pageStartListener) {
        this.owner = pageStartListener;
    }

    @Override public void start(Attributes attributes) {
        this.owner.parser.pins = new HashSet();
    }
}
